/*
 * Wraps each server call of the app in one method that names the path, builds the parameter map
 * and picks the field class to parse into. The private get and post helpers put Consts.getApiUrl()
 * in front of the path, add the access-token header and hand a ResponseCallBack to the single
 * ProtocolManager. That callback turns the raw answer into the field and routes it by its code.
 * The shared image loader and its two sets of display options also live here, for the adapters and
 * viewers.
 */
package com.almelin.android.manager;

import com.alibaba.fastjson.JSON;
import com.almelin.android.Consts;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseField;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.AllInfoChatroomField;
import com.almelin.android.field.AvatarField;
import com.almelin.android.field.ChatersField;
import com.almelin.android.field.ChatroomHistoryField;
import com.almelin.android.field.ChatroomsField;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.CinemasField;
import com.almelin.android.field.CitiesField;
import com.almelin.android.field.FirstScreenField;
import com.almelin.android.field.GetTicketByChatroomField;
import com.almelin.android.field.JoinChatroomField;
import com.almelin.android.field.MovieField;
import com.almelin.android.field.RegisterField;
import com.almelin.android.field.ResetPasswordField;
import com.almelin.android.field.RetailersField;
import com.almelin.android.field.SchedulesField;
import com.almelin.android.field.SettingsField;
import com.almelin.android.field.VerfyCodeField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.ProtocolManager.ProtocolCallback;
import com.almelin.android.utils.LogUtil;
import com.almelin.android.utils.Utils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One method per server call: sends the request through ProtocolManager, parses the answer into
 * the field type the caller casts to, and reports onStart, then onSuccess, onFailure or goLogin.
 */
public class APIManager {
	/**
	 * Initialized with a default configuration in SinhaApplication.onCreate, which has to run
	 * before any image is displayed.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	public static DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.img_not_available).cacheInMemory(true).cacheOnDisk(true).build();
	/**
	 * Avatars show the default avatar while loading, for an empty URL and on failure, so an avatar
	 * view never stays blank.
	 */
	public static DisplayImageOptions avatarLoaderOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default)
			.showImageOnFail(R.drawable.avatar_default).cacheInMemory(true).cacheOnDisk(true).build();

	private static APIManager instance;
	/**
	 * One ProtocolManager carries every request made through this class.
	 */
	private ProtocolManager protocolManager = new ProtocolManager();

	/**
	 * Created lazily on first use; every caller shares the one instance and its ProtocolManager.
	 */
	public static APIManager getInstance() {
		if (instance == null) {
			instance = new APIManager();
		}
		return instance;
	}

	/**
	 * Each endpoint method has the same shape: a path relative to the API address, params given as
	 * key, value pairs, and the BaseField subclass that the caller may cast the onSuccess argument
	 * to.
	 */
	public void getFirstScreen(String lat, String lng, String city, ProtocolCallback callback) {
		get("first_screen", params("lat", lat, "lng", lng, "city", city), FirstScreenField.class, callback);
	}

	public void getChatroomsUpdate(String since, ProtocolCallback callback) {
		get("chatrooms/update", params("since", since), ChatroomsField.class, callback);
	}

	/**
	 * Calls without parameters pass null instead of an empty map.
	 */
	public void getRetailers(ProtocolCallback callback) {
		get("retailers", null, RetailersField.class, callback);
	}

	public void getCinemas(String city, ProtocolCallback callback) {
		get("cinemas", params("city", city), CinemasField.class, callback);
	}

	public void getCities(ProtocolCallback callback) {
		get("cities", null, CitiesField.class, callback);
	}

	public void getSchedules(String cinemaId, String date, ProtocolCallback callback) {
		get("schedules", params("cinema_id", cinemaId, "date", date), SchedulesField.class, callback);
	}

	/**
	 * Endpoints whose answer needs nothing beyond code and message parse into BaseField itself.
	 */
	public void favourCinema(String cinemaId, ProtocolCallback callback) {
		post("favourites/add", params("cinema_id", cinemaId), BaseField.class, callback);
	}

	public void removeFavouriteCinemas(String cinemaId, ProtocolCallback callback) {
		post("favourites/remove", params("cinema_id", cinemaId), BaseField.class, callback);
	}

	public void getFavouriteCinemas(ProtocolCallback callback) {
		get("favourites", null, CinemaField.class, callback);
	}

	public void allInfoChatroom(String chatroomId, ProtocolCallback callback) {
		get("chatroom", params("chatroom_id", chatroomId), AllInfoChatroomField.class, callback);
	}

	public void getChatsHistory(String chatroomId, String lastMessageId, String perCount, ProtocolCallback callback) {
		get("chatroom/history", params("chatroom_id", chatroomId, "last_message_id", lastMessageId, "per_count", perCount),
				ChatroomHistoryField.class, callback);
	}

	public void joinChatroom(String chatroomId, ProtocolCallback callback) {
		post("chatroom/join", params("chatroom_id", chatroomId), JoinChatroomField.class, callback);
	}

	public void getTicketByChatroom(String chatroomId, ProtocolCallback callback) {
		get("chatroom/ticket", params("chatroom_id", chatroomId), GetTicketByChatroomField.class, callback);
	}

	public void getChaters(String chatroomId, ProtocolCallback callback) {
		get("chatroom/chaters", params("chatroom_id", chatroomId), ChatersField.class, callback);
	}

	public void getMovieInfo(String movieId, ProtocolCallback callback) {
		get("movie", params("movie_id", movieId), MovieField.class, callback);
	}

	public void updateTicket(String ticketId, String seats, String price, String fee, String retailerId,
			ProtocolCallback callback) {
		// The answer parses into the same type as getTicketByChatroom's answer.
		post("ticket/update", params("ticket_id", ticketId, "seats", seats, "price", price, "fee", fee,
				"retailer_id", retailerId), GetTicketByChatroomField.class, callback);
	}

	public void deleteTicket(String ticketId, ProtocolCallback callback) {
		post("ticket/delete", params("ticket_id", ticketId), BaseField.class, callback);
	}

	public void getMyChatrooms(ProtocolCallback callback) {
		get("my/chatrooms", null, ChatroomsField.class, callback);
	}

	public void processLogin(String mobile, String password, ProtocolCallback callback) {
		post("account/login", params("mobile", mobile, "password", password), TokenField.class, callback);
	}

	/**
	 * type is "register" or "resetpassword".
	 */
	public void sendVerfyCode(String mobile, String type, ProtocolCallback callback) {
		post("account/verfy_code", params("mobile", mobile, "type", type), VerfyCodeField.class, callback);
	}

	public void processRegister(String mobile, String password, String code, ProtocolCallback callback) {
		post("account/register", params("mobile", mobile, "password", password, "code", code), RegisterField.class,
				callback);
	}

	public void processResetPassword(String mobile, String password, String code, ProtocolCallback callback) {
		post("account/reset_password", params("mobile", mobile, "password", password, "code", code),
				ResetPasswordField.class, callback);
	}

	public void processChangePassword(String phone, String oldPassword, String newPassword, ProtocolCallback callback) {
		post("account/change_password", params("phone", phone, "old_password", oldPassword, "new_password", newPassword),
				BaseField.class, callback);
	}

	/**
	 * gender is a GenderCode name (M, F, U), or "" to keep the current one.
	 */
	public void submitProfile(String nickname, String gender, String favloc, ProtocolCallback callback) {
		post("account/profile", params("nickname", nickname, "gender", gender, "favloc", favloc), AccountField.class,
				callback);
	}

	public void uploadAvatar(File file, ProtocolCallback callback) {
		// Skips the post helper so it can pass the file: there is no params map, and the file goes
		// as the name, value pair avatar and file in an Object array.
		protocolManager.post(Consts.getApiUrl() + "account/avatar", headers(), null, new Object[] { "avatar", file },
				new ResponseCallBack(AvatarField.class, callback));
	}

	public void submitReport(String content, ProtocolCallback callback) {
		post("report", params("content", content), BaseField.class, callback);
	}

	public void getSettings(ProtocolCallback callback) {
		get("settings", null, SettingsField.class, callback);
	}

	/**
	 * Each value is "1" (on) or "0" (off).
	 */
	public void submitSettings(String specialEvent, String atMe, String show, String discussAfterShow,
			ProtocolCallback callback) {
		post("settings", params("noti_special_event", specialEvent, "noti_at_me", atMe, "noti_show", show,
				"noti_discuss_after_show", discussAfterShow), SettingsField.class, callback);
	}

	private void get(String path, Map<String, String> params, Class<? extends BaseField> type, ProtocolCallback callback) {
		// The full URL is the configured API address plus the path, for example getApiUrl()
		// followed by chatroom/history. Headers are rebuilt for every call, so a new login or
		// logout takes effect on the next request.
		protocolManager.get(Consts.getApiUrl() + path, headers(), params, new ResponseCallBack(type, callback));
	}

	private void post(String path, Map<String, String> params, Class<? extends BaseField> type, ProtocolCallback callback) {
		protocolManager.post(Consts.getApiUrl() + path, headers(), params, new ResponseCallBack(type, callback));
	}

	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		// Walks the arguments two at a time, so they must come as key, value pairs. A null value
		// is sent as an empty string, and a repeated key keeps its last value; for example,
		// params("city", null) gives {city=""}.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
		}
		return params;
	}

	/**
	 * The access token of the logged-in account, if any.
	 */
	private static Map<String, String> headers() {
		Map<String, String> headers = new HashMap<String, String>();
		TokenField token = SinhaApplication.sharedPrefManager.accountToken;
		// Both the login flag and a stored token are needed; otherwise the map stays empty and the
		// request goes without Authorization.
		if (SinhaApplication.sharedPrefManager.getLogin() && token != null) {
			headers.put("Authorization", "Bearer " + token.access_token);
		}
		return headers;
	}

	private static class ResponseCallBack extends RequestCallBack<String> {
		/**
		 * The class the answer is parsed into; the caller receives it as a BaseField and casts it
		 * back.
		 */
		private Class<? extends BaseField> type;
		private ProtocolCallback callback;

		ResponseCallBack(Class<? extends BaseField> type, ProtocolCallback callback) {
			this.type = type;
			this.callback = callback;
		}

		@Override
		public void onStart() {
			// Forwarded before either result, so the caller can show progress.
			callback.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			BaseField field = null;
			try {
				// Any parse error is logged and then treated like an empty answer.
				field = JSON.parseObject(responseInfo.result, type);
			} catch (Exception e) {
				LogUtil.e("parse " + type.getSimpleName() + ": " + e);
			}
			// Routes by code. For example, {"code":401} calls goLogin, and
			// {"code":5,"message":"m"} calls onFailure with m. An answer that does not parse
			// reports the generic network error string.
			if (field == null) {
				callback.onFailure(SinhaApplication.APP.getString(R.string.dialog_network_error_getdata));
			} else if (field.code == BaseField.CODE_SUCCESS) {
				callback.onSuccess(field);
			} else if (field.code == BaseField.CODE_LOGIN) {
				callback.goLogin();
			} else {
				callback.onFailure(field.message);
			}
		}

		/**
		 * Offline, ProtocolManager already gives the message to show; otherwise the request or
		 * the server failed.
		 */
		@Override
		public void onFailure(HttpException error, String msg) {
			callback.onFailure(Utils.CheckNetwork() ? SinhaApplication.APP.getString(R.string.dialog_network_error_getdata) : msg);
		}
	}
}
