package com.almelin.android;

import android.app.Application;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.SharedPrefManager;
import com.almelin.android.view.SinhaSlidingMenu;
import com.amap.api.location.AMapLocationClient;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * The application: app-wide state reached through static fields. The handlers exist from the
 * start so that pushes and logouts can post to them before the pages replace them.
 */
public class SinhaApplication extends Application {

	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	public static SinhaApplication APP;
	public static String packageName;
	public static SharedPrefManager sharedPrefManager;
	public static SinhaSlidingMenu slidingMenu;
	public static Handler menuHandler;
	public static Handler homeHandler;
	public static Handler myChatroomHandler;
	public static IWeiboShareAPI weiboShareAPI;
	public static IWXAPI wechatAPI;
	public static AMapLocationClient locationClient;
	/** random_id of the messages this device sent, so their echo is not shown twice */
	public static Set<String> processingMessages = new HashSet<String>();
	/** ids of the messages already shown */
	public static Set<String> processingAllMessages = new HashSet<String>();
	/** ids of the cinemas added to the favourites in this run */
	public static Set<String> favourCinemas = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		APP = this;
		packageName = getPackageName();
		sharedPrefManager = new SharedPrefManager(this);
		menuHandler = new Handler();
		homeHandler = new Handler();
		myChatroomHandler = new Handler();
		locationClient = new AMapLocationClient(this);

		APIManager.imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		JPushInterface.init(this);

		wechatAPI = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
		wechatAPI.registerApp(WECHAT_APP_ID);
	}
}
