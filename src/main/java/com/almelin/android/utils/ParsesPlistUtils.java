/*
 * Collects the key and string pairs of a plist into a map as a SAX parser feeds it events; read
 * getMapResult after parsing.
 */
package com.almelin.android.utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;

/**
 * SAX handler for a plist dict of key/string pairs; each parse starts a new map.
 */
public class ParsesPlistUtils extends DefaultHandler {
	private HashMap<String, Object> mapResult = new HashMap<String, Object>();
	private StringBuilder text = new StringBuilder();
	private String key;

	public HashMap<String, Object> getMapResult() {
		return mapResult;
	}

	@Override
	public void startDocument() {
		mapResult = new HashMap<String, Object>();
		key = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// localName is empty when the parser is not namespace-aware, and qName is used then.
		String name = localName.length() > 0 ? localName : qName;
		if ("key".equals(name)) {
			key = text.toString();
		} else if ("string".equals(name) && key != null) {
			// For example, <key>a</key><string>b</string> stores a→b. A key followed by another
			// value type stays pending until the next key replaces it.
			mapResult.put(key, text.toString());
			key = null;
		}
	}
}
