package com.player.parser;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.player.data.ManagerData;
import com.player.data.panoramas.BackMusic;
import com.player.data.panoramas.Hotspot;
import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;
import com.player.data.panoramas.PanoramaData;
import com.player.panoplayer.PanoPlayerUrl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;

/**
 * 解析场景xml (svp): &lt;DetuVr&gt; with &lt;settings&gt;, an optional tour &lt;backmp3&gt; and
 * &lt;scenes&gt;; each &lt;scene&gt; holds &lt;preview&gt;, &lt;image&gt;, &lt;view&gt;, &lt;backmp3&gt;
 * and &lt;hotspot&gt; elements. An attribute fills the public field of the same name.
 */
public class ManagerDataParser {
	private static final String TAG = "ManagerDataParser";

	/**
	 * The wide-angle distortion terms on &lt;image&gt;, read into one LenParam.
	 */
	private static final String[] LEN_ATTRIBUTES = {"a", "b", "c", "d"};

	private String basePath;

	public ManagerDataParser() {
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public ManagerData parse(String xml) {
		return parse(xml, basePath);
	}

	/**
	 * Android's pull parser is used because it also reads attributes that no blank separates.
	 *
	 * @return null for empty or malformed XML
	 */
	public ManagerData parse(String xml, String basePath) {
		// Null or zero-length input returns null without parsing.
		if (TextUtils.isEmpty(xml)) {
			return null;
		}
		ManagerData managerData = new ManagerData();
		managerData.basePath = basePath;
		PanoramaData scene = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Checked before the START_TAG filter, which would otherwise skip it. Without it,
				// elements after </scene> would attach to the last scene.
				if (event == XmlPullParser.END_TAG && "scene".equals(parser.getName())) {
					scene = null;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				// A later <settings> replaces an earlier one.
				if ("settings".equals(tag)) {
					managerData.settings = new ManagerData.Settings();
					String init = parser.getAttributeValue(null, "init");
					if (init != null) {
						managerData.settings.panoinit = init;
					}
				} else if ("scene".equals(tag)) {
					scene = new PanoramaData();
					scene.name = parser.getAttributeValue(null, "name");
					scene.image = new Image();
					// A scene joins the list as soon as it opens, so even an empty one is kept.
					managerData.scenes.panoramalist.add(scene);
				} else if ("backmp3".equals(tag)) {
					BackMusic music = new BackMusic();
					fill(parser, music);
					music.url = filterUrl(music.url, basePath);
					// Outside a scene it is the tour music. A later one in the same place replaces
					// the earlier one.
					if (scene == null) {
						managerData.backmp3 = music;
					} else {
						scene.backmp3 = music;
					}
				} else if (scene == null) {
					// Reached only for tags other than settings, scene and backmp3, which are
					// handled above; outside a scene these are skipped.
					continue;
				} else if ("preview".equals(tag)) {
					fill(parser, scene.preview);
					scene.preview.url = filterUrl(scene.preview.url, basePath);
				} else if ("image".equals(tag)) {
					fill(parser, scene.image);
					scene.image.url = filterUrl(scene.image.url, basePath);
					// Each <image> appends one more LenParam while its other attributes overwrite
					// the same fields, so two <image> elements give two lens entries.
					readLenParam(parser, scene.image);
				} else if ("view".equals(tag)) {
					fill(parser, scene.imageViewData);
				} else if ("hotspot".equals(tag)) {
					Hotspot hotspot = new Hotspot();
					fill(parser, hotspot);
					// A hotspot without a name gets the text "null", which the hotspot manager skips.
					hotspot.name = String.valueOf(parser.getAttributeValue(null, "name"));
					hotspot.copyhidden = hotspot.hidden;
					scene.hotspotList.add(hotspot);
				}
			}
		} catch (XmlPullParserException e) {
			// Any parse error drops everything read so far.
			Log.e(TAG, "xml 解析失败", e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "xml 解析失败", e);
			return null;
		}
		return managerData;
	}

	/**
	 * 广角: a, b and c (and d) give the lens the wide-angle renderer reads as lenParam.get(0).
	 */
	private void readLenParam(XmlPullParser parser, Image image) {
		LenParam lenParam = new LenParam();
		boolean found = false;
		for (String name : LEN_ATTRIBUTES) {
			String value = parser.getAttributeValue(null, name);
			if (value != null && setField(lenParam, name, value)) {
				found = true;
			}
		}
		if (found) {
			image.lenParam.add(lenParam);
		}
	}

	private void fill(XmlPullParser parser, Object target) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// A bad attribute is skipped without stopping the others.
			setField(target, parser.getAttributeName(i), parser.getAttributeValue(i));
		}
	}

	/**
	 * An attribute with no public field of its name, or a value that does not parse, is left out.
	 */
	private boolean setField(Object target, String name, String value) {
		try {
			// getField finds public fields only, inherited ones included.
			Field field = target.getClass().getField(name);
			Class<?> type = field.getType();
			if (type == String.class) {
				field.set(target, value);
			} else if (type == float.class) {
				field.setFloat(target, Float.parseFloat(value.trim()));
			} else if (type == int.class) {
				// A value such as "1.5" fails to parse, so the int field keeps its old value.
				field.setInt(target, Integer.parseInt(value.trim()));
			} else if (type == boolean.class) {
				// parseBoolean never throws. Anything but "true" in any letter case gives false,
				// e.g. "1".
				field.setBoolean(target, Boolean.parseBoolean(value.trim()));
			} else {
				return false;
			}
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A path starting with / or \ is taken relative to basePath.
	 */
	private String filterUrl(String url, String basePath) {
		// With no basePath the URL is kept as written.
		if (url == null || basePath == null) {
			return url;
		}
		return PanoPlayerUrl.filterUrl(url, basePath);
	}
}
