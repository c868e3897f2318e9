/*
 * Turns chat text into styled spans. Topics between '#' marks and web links become underlined
 * clickable spans, and emoticon tags or emoji characters become inline images read from assets.
 * The tag tables come from two plist assets parsed by one shared SAX handler. createPattern builds
 * the regex that finds the tags, createTagsMap maps each match to an image name, and callers pass
 * both into formateString. Tapping a link opens BrowserPage, while tapping a topic only sets a
 * flag.
 */
package com.almelin.android.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.page.BrowserPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class EmotUtils {
	
	private static AssetManager assets = SinhaApplication.APP.getAssets();
	private static String emotsPlistPath = "emots.plist";
	private static String emojisPlistPath = "emojis.plist";
	/**
	 * One handler instance serves every parse, so what getMapResult returns after a parse depends
	 * on how that handler keeps state between calls.
	 */
	private static ParsesPlistUtils plistParser = new ParsesPlistUtils();
	private static SAXParserFactory factorys = SAXParserFactory.newInstance();
	
	/**
	 * 获取表情包资源列表
	 */
	public static HashMap<String, Object> getEmotsResource() {
		try {
			SAXParser saxParser = factorys.newSAXParser();
			InputStream inputStream = assets.open(emotsPlistPath);
			saxParser.parse(inputStream, plistParser);
			inputStream.close();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Errors are only printed, so a failed open or parse still returns whatever the handler
		// holds.
		return plistParser.getMapResult();
	}
	
	/**
	 * 获取emoji资源列表
	 */
	public static HashMap<String, Object> getEmojisResource() {
		try {
			SAXParser saxParser = factorys.newSAXParser();
			InputStream inputStream = assets.open(emojisPlistPath);
			saxParser.parse(inputStream, plistParser);
			inputStream.close();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return plistParser.getMapResult();
	}
	
	/**
	 * 创建标签与表情资源一一对应的哈希表
	 */
	public static HashMap<String, String> createTagsMap() {
		HashMap<String, String> tagMap = new HashMap<String, String>();
		HashMap<String, Object> emotsResource = getEmotsResource();
		Iterator<Map.Entry<String, Object>> it = emotsResource.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Object> entry = it.next();
			// Emots entries hold the image name as key and the tag as value, so this inverts them;
			// an entry smile=[smile] becomes [smile]→smile.
			tagMap.put((String) entry.getValue(), entry.getKey());
		}
		HashMap<String, Object> emojisResource = getEmojisResource();
		it = emojisResource.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Object> entry = it.next();
			// Each emoji key gets the same image as the emot tag its value names; emojis whose
			// value is not a known tag are left out.
			if(tagMap.containsKey(entry.getValue())) {
				String emojiValue = tagMap.get(entry.getValue());
				tagMap.put(entry.getKey(), emojiValue);
			}
		}
		return tagMap;
	}
	
	/**
	 * 创建匹配符
	 */
	public static String createPattern() {
		HashMap<String, Object> emotsResource = getEmotsResource();
		HashMap<String, Object> emojisResource = getEmojisResource();
		String pattern = "";
		for (Object emotTag : emotsResource.values()) {
			// Brackets are escaped and each tag is wrapped in a group, so [smile] becomes
			// (\[smile\]).
			pattern += ((String) emotTag).replace("[", "(\\[").replace("]", "\\])") + "|";
		}
		for (Object emojiTag : emojisResource.keySet()) {
			// Emoji keys enter the pattern as written, each in its own group.
			pattern += "(" + emojiTag + ")" + "|";
		}
		// Drops the trailing '|'; if both maps are empty, the string is empty and substring(0, -1)
		// throws.
		return pattern.substring(0, pattern.length() - 1);
	}
	
	/**
	 * 创建对应表情包名称
	 * @param emotPath 表情名称
	 */
	public static String createEmotImage(String emotPath) {
		return "emots/" + emotPath + "@2x.png";
	}
	
	/**
	 * 表情符号转换为表情图像
	 * @param content 待处理字符
	 * @param pattern 正则匹配符
	 * @param emotsTagMap 表情资源一一对应的哈希表
	 * @param isMe 是否是本人发送
	 */
	public static SpannableStringBuilder formateString(final String content, String pattern, HashMap<String, String> emotsTagMap, boolean isMe) {
		if (!TextUtils.isEmpty(content)) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(content);
			// #话题#处理
			Pattern p = Pattern.compile("#[^#]*#");
			// The shortest run from one '#' to the next is taken, so '#a# and #b#' gives two
			// topics.
			Matcher m = p.matcher(content);
			while (m.find()) {
				int start = m.start();
				int end = m.end();
				LineStyleClickSpan clickSpan = new LineStyleClickSpan(isMe) {
					@Override
					public void onClick(View widget) {
						isClick = true;
					}
				};
				ssb.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// http://链接处理
			p = Pattern.compile("(http://|https://|www\\.).+?(?=(\\s|$))");
			// A link runs from its prefix up to the next whitespace or the end of the text, so
			// trailing punctuation stays in the URL.
			m = p.matcher(content);
			while (m.find()) {
				final String link = m.group();
				int start = m.start();
				int end = m.end();
				LineStyleClickSpan clickSpan = new LineStyleClickSpan(isMe) {
					@Override
					public void onClick(View widget) {
						isClick = true;
						Bundle bundle = new Bundle();
						bundle.putString("url", link);
						Intent intent = new Intent(SinhaApplication.APP, BrowserPage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						SinhaApplication.APP.startActivity(intent);
					}
				};
				ssb.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// emots/emojis处理
			p = Pattern.compile(pattern);
			// This pass also scans the original text, so an image can cover a range that already
			// carries a topic or link span.
			m = p.matcher(content);
			while (m.find()) {
				String group = m.group();
				// Matches missing from the map, or mapped to an empty name, keep their text.
				String emotPath = emotsTagMap.get(group);
				if (!TextUtils.isEmpty(emotPath)) {
					emotPath = createEmotImage(emotPath);
					int start = m.start();
					int end = m.end();
					try {
						InputStream inputStream = assets.open(emotPath);
						Drawable drawable = Drawable.createFromStream(inputStream, emotPath);
						inputStream.close();
						int size = Utils.dip2px(18);
						// Every image is drawn as a square of Utils.dip2px(18) pixels, whatever
						// the asset's own size.
						drawable.setBounds(0, 0, size, size);
						ImageSpan imageSpan = new ImageSpan(drawable);
						ssb.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return ssb;
		} else {
			// Null or empty content gives an empty builder, not null.
			return new SpannableStringBuilder();
		}
	}
	
	public abstract static class LineStyleClickSpan extends ClickableSpan {
		
		public boolean isClick;
		public boolean isMe;
		
		public LineStyleClickSpan(boolean isMe) {
			this.isMe = isMe;
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			// Own messages draw span text white and others black, both underlined.
			ds.setColor(SinhaApplication.APP.getResources().getColor(isMe ? R.color.text_white : R.color.text_black));
			ds.setUnderlineText(true);
		}
		
		@Override
		public abstract void onClick(View widget);
		
	}
	
}
