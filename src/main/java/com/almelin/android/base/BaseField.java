package com.almelin.android.base;

import java.io.Serializable;

/**
 * The envelope of every API answer: code 0 is success, CODE_LOGIN asks for a new login, anything
 * else is a failure described by message. Serializable so fields can travel in a Bundle.
 */
public class BaseField implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int CODE_SUCCESS = 0;
	public static final int CODE_LOGIN = 401;

	public int code;
	public String message;
}
