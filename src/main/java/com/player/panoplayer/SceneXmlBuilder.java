/*
 * Turns a media URL, raw XML text or an XML URL into ManagerData and hands it to a callback. Each
 * Set* method fills one of three format templates and stores the result in xmlstring, so the last
 * call wins. The three %s slots take, in order, the escaped preview URL, the image type and the
 * escaped image URL. ParserManagerData then parses either that string or, when an XML URL is set,
 * the text loaded from it, giving the parser basePath.
 */
package com.player.panoplayer;

import android.text.TextUtils;

import com.player.parser.ManagerDataParser;
import com.player.data.ManagerData;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.Preview;
import com.player.media.ContentLoader;

public class SceneXmlBuilder {

	/**
	 * Empty means there is no remote XML; any non-empty value makes ParserManagerData ignore
	 * xmlstring.
	 */
	private String xmlurl="";
	private String xmltemplate = "";
	private String PanoPlayer_360 = "";
	private String PanoPlayer_360Wangle = "";
	/**
	 * Null until a Set* method or setXmlContent runs; ParserManagerData reads it only while xmlurl
	 * is empty.
	 */
	private String xmlstring;
	public String basePath;
	
	public void setBasePath(String basePath){
		this.basePath = basePath;
	}

	public SceneXmlBuilder() {
		xmltemplate += "<DetuVr>";
		xmltemplate += "   <settings init=\"pano1\" initmode=\"default\"  enablevr=\"false\"  title=\"\"/>";
		xmltemplate += "   <scenes>";
		xmltemplate += "   \t<scene name=\"pano1\"  title=\"\"   thumburl=\"\"   >";
		xmltemplate += "        <preview url=\"%s\" type=\"CUBESTRIP\" />";
		xmltemplate += "        <image type=\"%s\" url=\"%s\" >";
		xmltemplate += "        </image> ";
		xmltemplate += "   \t</scene>";
		xmltemplate += "   </scenes>";
		xmltemplate += "</DetuVr>";// 设置模式和用哪副画面，在下面<image>中的url找
		// The second template adds fixed attributes to the image element and a view element with
		// fixed look-at and field-of-view bounds; Set360VideoUrl and Set360ImageUrl use it.
		PanoPlayer_360 += "<DetuVr> <settings init=\"pano1\" initmode=\"default\"" +
				" enablevr=\"false\"  title=\"\" />";
		PanoPlayer_360 += "<scenes>" + "\t<scene name=\"pano1\"  title=\"\"" +
				" thumburl=\"\"   >";
		PanoPlayer_360 += "<preview url=\"%s\" type=\"CUBESTRIP\" />";
		PanoPlayer_360 += "<image type=\"%s\" url=\"%s\" rz=\"-90\" ry=\"-90\" device=\"360\" />";
		PanoPlayer_360 += "<view hlookat=\"-90\" hlookatmin=\"-170\" hlookatmax=\"-10\" vlookat=\"0\" vlookatmin=\"-50\" vlookatmax=\"50\" fov=\"65\" fovmin=\"20\" defovmax=\"95\" gyroEnable=\"false\" viewmode=\"fisheye\" />";
		PanoPlayer_360 += " </scene>";
		PanoPlayer_360 += "</scenes>";
		PanoPlayer_360 += "</DetuVr>";

		// The third template has an empty preview type and four fixed image parameters;
		// SetWImageUrl and SetWVideoUrl use it with an empty preview URL.
		PanoPlayer_360Wangle += "<DetuVr> <settings init=\"pano1\" " +
				"initmode=\"default\" enablevr=\"false\"  title=\"\"/>";
		PanoPlayer_360Wangle += "<scenes>" + "<scene name=\"pano1\"  title=\"\" " +
				"   thumburl=\"\"   >";
		PanoPlayer_360Wangle += "<preview url=\"%s\" type=\"\" />";
		PanoPlayer_360Wangle += "<image type=\"%s\" url=\"%s\" a=\"0.0250\" b = \"0.0\" c = \"-0.195\" d = \"1.1\" >";
		PanoPlayer_360Wangle += "</image>";
		PanoPlayer_360Wangle += " </scene>";
		PanoPlayer_360Wangle += "</scenes>";
		PanoPlayer_360Wangle += "</DetuVr>";

	}

	public void SetCubeUrlImage(final String url, String pre) {
		Image image = new Image();
		image.url = url;
		image.type = "cube";
		Preview preview = new Preview();
		preview.url = pre;
		buildCubeXml(image, preview);
	}

	public void SetSphereUrlImage(String url, String pre) {
		Image image = new Image();
		image.url = url;
		image.type = "sphere";
		Preview preview = new Preview();
		preview.url = pre;
		buildCubeXml(image, preview);
	}

	public void SetWImageUrl(String url) {
		Image image = new Image();
		image.url = url;
		image.type = "wangle";
		Preview preview = new Preview();
		preview.url = "";
		buildWangleXml(image, preview);
	}

	public void SetWVideoUrl(String url) {
		Image image = new Image();
		image.url = url;
		image.type = "wvideo";
		Preview preview = new Preview();
		preview.url = "";
		buildWangleXml(image, preview);
	}

	public void SetVideoUrlImage(String url, String pre) {
		Image image = new Image();
		image.url = url;
		image.type = "video";
		Preview preview = new Preview();
		preview.url = pre;
		buildCubeXml(image, preview);
	}

	/**
	 * Uses the same "video" type as SetVideoUrlImage, but with the second template and no preview.
	 */
	public void Set360VideoUrl(String url) {
		Image image = new Image();
		image.url = url;
		image.type = "video";

		Preview preview = new Preview();
		preview.url = "";
		build360Xml(image, preview);
	}

	public void Set360ImageUrl(String url) {
		Image image = new Image();
		image.url = url;
		image.type = "sphere";

		Preview preview = new Preview();
		preview.url = "";
		build360Xml(image, preview);
	}

	private void build360Xml(Image image, Preview preview) {
		// Only the two URLs go through TextUtils.htmlEncode, so characters such as & or quotes in
		// a URL stay valid inside the attribute; the type is inserted unchanged.
		xmlstring = String.format(PanoPlayer_360, TextUtils.htmlEncode(preview.url), image.type,
				TextUtils.htmlEncode(image.url));
	}

	private void buildCubeXml(Image image, Preview preview) {
		// String.valueOf turns a null preview URL into the text "null" before escaping.
		xmlstring = String.format(xmltemplate, TextUtils.htmlEncode(String.valueOf(preview.url)), image.type,
				TextUtils.htmlEncode(image.url));
	}

	private void buildWangleXml(Image image, Preview preview) {
		xmlstring = String.format(PanoPlayer_360Wangle, TextUtils.htmlEncode(preview.url),
				image.type, TextUtils.htmlEncode(image.url));
	}

	public void setXmlContent(String xmlstr) {
		xmlstring = xmlstr;
	}

	public void setXmlUrl(String url) {
		this.xmlurl = url;
	}

	/**
	 * With no XML URL, parsing and the callback run synchronously on the caller's thread;
	 * otherwise both run later, inside ContentLoader's Success callback.
	 */
	public void ParserManagerData(final PanoPlayerParserCallBack callback) {
		if (xmlurl.equals("")) {
			ManagerDataParser parser = new ManagerDataParser();
			parser.setBasePath(basePath);
			ManagerData Maindata = parser.parse(xmlstring);
			callback.Success(Maindata);
		} else {
			ContentLoader.loadText(xmlurl, new ContentLoader.LoadCallback() {
				@Override
				public void Success(String data) {
					ManagerDataParser parser = new ManagerDataParser();
					parser.setBasePath(basePath);
					ManagerData Maindata = parser.parse(data);
					callback.Success(Maindata);
				}
			});
		}
	}

	/**
	 * Success does nothing here, so a caller subclasses this class and overrides Success to
	 * receive the parsed data.
	 */
	public static class PanoPlayerParserCallBack {
		public void Success(ManagerData managerData) {

		}

	}
}
