/*
 * Produces the scene-description XML that the player parses into ManagerData, or points the parser
 * at XML, a URL or ready data. Each Set* method fills one of three format strings with a preview
 * URL, a type word and an image URL, and stores the result in xmlstring, so the last such call
 * wins. ParserManagerData then picks its source in a fixed order: xmlstring, then xmlurl, then a
 * preset ManagerData, then null. The parser receives basePath in both parsing branches. The static
 * filterUrl overloads prefix relative paths with a base path.
 */
package com.player.panoplayer;

import android.text.TextUtils;

import com.player.parser.ManagerDataParser;
import com.player.data.ManagerData;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.Preview;
import com.player.ijkplane.TextLoader;

public class PanoPlayerUrl {

	private String basePath;

	/**
	 * 导入xml 地址
	 */
	private String xmlurl;
	/**
	 * xml 模板
	 */
	private String xmltemplate;
	/**
	 * xml 字符串内容
	 */
	private String xmlstring;

	private ManagerData managerData;

	/**
	 * Builds three format strings, each with three %s slots filled in the order preview URL, image
	 * type, image URL. The 360 template adds rotation, device and view attributes, and the wangle
	 * template adds the a to d parameters with an empty preview type.
	 */
	public PanoPlayerUrl() {
		xmlurl = "";
		xmltemplate = "";

		xmltemplate += "<DetuVr>";
		xmltemplate += "   <settings init=\"pano1\" initmode=\"default\"  enablevr=\"false\"  title=\"\"/>";
		xmltemplate += "   <scenes>";
		xmltemplate += "   \t<scene name=\"pano1\"  title=\"\"   thumburl=\"\"   >";
		xmltemplate += "        <preview url=\"%s\" type=\"CUBESTRIP\" />";
		xmltemplate += "        <image type=\"%s\" url=\"%s\" >";
		xmltemplate += "        </image> ";
		xmltemplate += "   \t</scene>";
		xmltemplate += "   </scenes>";
		xmltemplate += "</DetuVr>";

		PanoPlayer_360 = "<DetuVr> <settings init=\"pano1\" initmode=\"default\" " +
				"enablevr=\"false\"  title=\"\" /><scenes>" +
				"\t<scene name=\"pano1\"  title=\"\" " +
				"thumburl=\"\"   ><preview url=\"%s\" type=\"CUBESTRIP\" /><image type=\"%s\" url=\"%s\" rz=\"-90\" ry=\"-90\" device=\"360\" /><view hlookat=\"-90\" hlookatmin=\"-170\" hlookatmax=\"-10\" vlookat=\"0\" vlookatmin=\"-50\" vlookatmax=\"50\" fov=\"65\" fovmin=\"20\" defovmax=\"95\" gyroEnable=\"false\" viewmode=\"fisheye\" />" +
				" </scene>" +
				"</scenes></DetuVr>";

		PanoPlayer_360Wangle = "<DetuVr> <settings init=\"pano1\" initmode=\"default\" enablevr=\"false\"  title=\"\"/>" +
				"<scenes>" +
				"<scene name=\"pano1\"  title=\"\"" +
				"    thumburl=\"\"   ><preview url=\"%s\" type=\"\" />" +
				"<image type=\"%s\" url=\"%s\" a=\"0.0250\" b = \"0.0\" c = \"-0.195\" d = \"1.1\" ></image> " +
				"</scene>" +
				"</scenes></DetuVr>";
	}

	
	public void setBasePath(String path){
		basePath = path;
	}
	
	/**
	 * The cube, sphere and video setters share buildTemplateXml and differ only in the type word
	 * written into the image element.
	 */
	public void SetCubeUrlImage(final String imageUrl,String previewUrl){
		Image image = new Image();
		image.url = imageUrl;
		image.type = "cube";
		Preview preview = new Preview();
		preview.url = previewUrl;
		buildTemplateXml(image, preview);
	}
	public void SetSphereUrlImage(final String imageUrl,String previewUrl){
		Image image = new Image();
		image.url = imageUrl;
		image.type = "sphere";
		Preview preview = new Preview();
		preview.url = previewUrl;
		buildTemplateXml(image, preview);

	}
	
	/**
	 * The wangle setters have no preview image, so the preview slot gets an empty string.
	 */
	public void SetWImageUrl(final String imageUrl){
		Image image = new Image();
		image.url = imageUrl;
		image.type = "wangle";
		Preview preview = new Preview();
		preview.url = "";
		buildWangleXml(image, preview);
	}
	
	public void SetWVideoUrl(final String url){
		Image image = new Image();
		image.url = url;
		image.type = "wvideo";
		Preview preview = new Preview();
		preview.url = "";
		buildWangleXml(image, preview);
	}
	
	public void SetVideoUrlImage(final String imageUrl,String previewUrl){
		Image image = new Image();
		image.url = imageUrl;
		image.type = "video";
		Preview preview = new Preview();
		preview.url = previewUrl;
		buildTemplateXml(image, preview);
	}

	/**
	 * Writes type "video" into the 360 template; Set360ImageUrl writes "sphere" into the same
	 * template.
	 */
	public void Set360VideoUrl(final String url){
		Image image = new Image();
		image.url = url;
		image.type = "video";
		Preview preview = new Preview();
		preview.url = "";
		build360Xml(image, preview);
	}

	public void Set360ImageUrl(final String url){
		Image image = new Image();
		image.url = url;
		image.type = "sphere";
		Preview preview = new Preview();
		preview.url = "";
		build360Xml(image, preview);
	}

	private String PanoPlayer_360 ;
	/**
	 * The URLs are escaped for the XML attributes they go into.
	 */
	private void build360Xml(Image image,Preview preview){
		xmlstring =String.format(PanoPlayer_360, TextUtils.htmlEncode(preview.url),image.type,TextUtils.htmlEncode(image.url));
	}


	/**
	 * String.valueOf turns a null preview URL into the text "null" before encoding; the other two
	 * builders pass preview.url directly.
	 */
	private void buildTemplateXml(Image image,Preview preview){
		xmlstring =String.format(xmltemplate,TextUtils.htmlEncode(String.valueOf(preview.url)),image.type,TextUtils.htmlEncode(image.url));
	}

	private String PanoPlayer_360Wangle ;
	private void buildWangleXml(Image image,Preview preview){
		xmlstring =String.format(PanoPlayer_360Wangle, TextUtils.htmlEncode(preview.url),image.type,TextUtils.htmlEncode(image.url));
	}
	
	/**
	 * xmlstring is checked first in ParserManagerData, so XML set here or built by a Set* method
	 * takes priority over any URL from setXmlUrl.
	 */
	public void setXmlContent(String xmlstr) {
		xmlstring = xmlstr;
	}
	public void setXmlUrl(String url) {
		xmlurl = url;
	}
	
	public void setManagerData(ManagerData data) {
		managerData = data;
	}
	
	/**
	 * The XML-string, preset-data and empty cases call callback.Success on the calling thread
	 * before returning. The URL case reports only from inside TextLoader's Success callback, so
	 * its timing and thread depend on TextLoader.
	 */
	public void ParserManagerData(final PanoPlayerParserCallBack callback) {
		if(!TextUtils.isEmpty(xmlstring)){
			ManagerDataParser manager = new ManagerDataParser();
			ManagerData data = manager.parse(xmlstring,basePath);
			callback.Success(data);
		}else if (!TextUtils.isEmpty(xmlurl)) {
			TextLoader.loadText(xmlurl ,  new TextLoader.TextCallback() {
				@Override
				public void Success(String data) {
					ManagerDataParser manager = new ManagerDataParser();
					ManagerData dataobj = manager.parse(data,basePath);
					callback.Success(dataobj);
				}
			});
		}else if (managerData != null) {
			callback.Success(managerData);
		}else {
			callback.Success(null);
		}
	}
	
	/**
	 * A class with an empty Success rather than an interface; callers subclass it and override
	 * Success, which may receive null.
	 */
	public static class PanoPlayerParserCallBack
	{
		public  void Success(ManagerData data)
		{
		}
	}
	
	public static final String filterUrl(String urlOrg,String basePath) {
		if(urlOrg.startsWith("/") ||  urlOrg.startsWith("\\"))
		{
			return basePath +urlOrg;
			
		}
		return urlOrg;
	}
	/**
	 * Unlike the other overload, this one prefixes the data's basePath whenever it is non-empty,
	 * whatever the URL starts with.
	 */
	public static final String filterUrl(ManagerData managerData,String filterUrl) {
		if(managerData != null && !TextUtils.isEmpty(managerData.basePath))
		{
			return managerData.basePath+ filterUrl;
		}
		return filterUrl;
	}
}
