/*
 * Stand-in for Cordova 2.x, which no registry serves: reads res/xml/config.xml for the start page
 * and the plugins' classes.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
	static final Map<String, String> plugins = new LinkedHashMap<String, String>();
	private static String startUrl;

	public static void init(Activity activity) {
		int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
		XmlResourceParser xml = activity.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlResourceParser.START_TAG) {
					continue;
				}
				if (xml.getName().equals("content")) {
					startUrl = "file:///android_asset/www/" + xml.getAttributeValue(null, "src");
				} else if (xml.getName().equals("plugin")) {
					plugins.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("config.xml unreadable", e);
		}
	}

	/**
	 * Gives null when config.xml has no content tag in this stub, unlike Cordova 2.x, which falls
	 * back to index.html.
	 */
	public static String getStartUrl() {
		return startUrl;
	}
}
