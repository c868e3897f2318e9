package com.almelin.android;

import java.util.Calendar;

/**
 * App-wide constants, and the one server setting: the API address and the chat host and port come
 * from system properties and default to the addresses the app names.
 */
public class Consts {

	public static final int FIRST_DAY_OF_WEEK = Calendar.MONDAY;

	public static String getApiUrl() {
		return System.getProperty("almelin.api.url", "http://203.0.113.10/api/");
	}

	public static String getChatHost() {
		return System.getProperty("almelin.chat.host", "203.0.113.10");
	}

	public static int getChatPort() {
		return Integer.getInteger("almelin.chat.port", 4392);
	}
}
