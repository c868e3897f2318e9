/*
 * Builds the side menu. It shows the signed-in account's avatar, nickname and residence, and sends
 * menu buttons to pages inside CommonPage. It also drives a full-screen share overlay that sends a
 * promotion to WeChat, Weibo, QQ, Douban or the clipboard. initView attaches the overlay to the
 * host activity, and findViewById must run after it because the share buttons are looked up inside
 * that overlay. Every click goes through the single onClick. Other code can refresh the account
 * block or show the chatroom bubble by posting to the Handler that setListener stores in
 * SinhaApplication.menuHandler, and Weibo share results arrive through onResponse.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.utils.WeiboAccessTokenKeeper;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.wxapi.WXEntryActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 菜单
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener, IWeiboHandler.Response {
	/**
	 * Tapping this account block opens the profile page when signed in, the same target as the
	 * profile button.
	 */
	private LinearLayout layoutAccountSwitcher;

	private ImageView imageAvatar;
	private TextView textAccountName;
	private TextView textResidence;

	private Button buttonChatroom;
	/**
	 * Notification bubble on the chatroom entry: displayAt shows it, and tapping the chatroom
	 * button sets it INVISIBLE again.
	 */
	private Button buttonChatroomJPush;
	private Button buttonFavouriteCinemas;
	private Button buttonProfile;
	private Button buttonSettings;
	private Button buttonShareto;
	private Button buttonFeedback;

	// 分享
	private RelativeLayout layoutShareto;
	/**
	 * Tapping the cancel text or the overlay background toggles the overlay shut through onClick.
	 */
	private TextView buttonCancelShareto;
	private Button buttonShareToWechatMate;
	private Button buttonShareToWechatCircle;
	private Button buttonShareToWeibo;
	private Button buttonShareToQQ;
	private Button buttonShareToDouban;
	private Button buttonCopyLink;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		// The share overlay is added straight to the host activity's content at full width and
		// height, so it can cover the whole screen rather than only this fragment; onClick toggles
		// its visibility.
		layoutShareto = (RelativeLayout) inflater.inflate(R.layout.menu_shareto, null);
		parent.addContentView(layoutShareto, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Only the menu layout is returned as the fragment's view; the overlay was attached to the
		// activity above.
		View view = inflater.inflate(R.layout.menu, null);
		return view;
	}

	@Override
	protected void findViewById(View view) {
		layoutAccountSwitcher = (LinearLayout) view.findViewById(R.id.menu_account_switcher_layout);

		imageAvatar = (ImageView) view.findViewById(R.id.menu_avatar_image);
		textAccountName = (TextView) view.findViewById(R.id.menu_account_name_text);
		textResidence = (TextView) view.findViewById(R.id.menu_residence_text);

		buttonChatroom = (Button) view.findViewById(R.id.menu_chatroom_button);
		buttonChatroomJPush = (Button) view.findViewById(R.id.menu_chatroom_jpush_button);
		buttonFavouriteCinemas = (Button) view.findViewById(R.id.menu_favourite_cinemas_button);
		buttonProfile = (Button) view.findViewById(R.id.menu_profile_button);
		buttonSettings = (Button) view.findViewById(R.id.menu_settings_button);
		buttonShareto = (Button) view.findViewById(R.id.menu_share_to_button);
		buttonFeedback = (Button) view.findViewById(R.id.menu_feedback_button);

		// Share controls are searched in layoutShareto, so initView must already have inflated it.
		buttonShareToWechatMate = (Button) layoutShareto.findViewById(R.id.shareto_wechat_button);
		buttonShareToWechatCircle = (Button) layoutShareto.findViewById(R.id.shareto_circle_button);
		buttonShareToWeibo = (Button) layoutShareto.findViewById(R.id.shareto_weibo_button);
		buttonShareToQQ = (Button) layoutShareto.findViewById(R.id.shareto_qq_button);
		buttonShareToDouban = (Button) layoutShareto.findViewById(R.id.shareto_douban_button);
		buttonCopyLink = (Button) layoutShareto.findViewById(R.id.shareto_link_button);
		buttonCancelShareto = (TextView) layoutShareto.findViewById(R.id.shareto_cancel_text);
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void setListener() {
		// Every listener is this fragment, so onClick tells the sources apart by comparing view
		// identity.
		layoutAccountSwitcher.setOnClickListener(this);

		buttonChatroom.setOnClickListener(this);
		buttonFavouriteCinemas.setOnClickListener(this);
		buttonProfile.setOnClickListener(this);
		buttonSettings.setOnClickListener(this);
		buttonShareto.setOnClickListener(this);
		buttonFeedback.setOnClickListener(this);

		layoutShareto.setOnClickListener(this);
		buttonShareToWechatMate.setOnClickListener(this);
		buttonShareToWechatCircle.setOnClickListener(this);
		buttonShareToWeibo.setOnClickListener(this);
		buttonShareToQQ.setOnClickListener(this);
		buttonShareToDouban.setOnClickListener(this);
		buttonCopyLink.setOnClickListener(this);
		buttonCancelShareto.setOnClickListener(this);

		// 实例handler
		SinhaApplication.menuHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A Handler built with no Looper argument binds to the thread that runs
				// setListener. Message 1 reloads the account block, message 2 shows the chatroom
				// bubble, and any other what value is ignored.
				switch (msg.what) {
					case 1:// 显示帐号信息
						displayAccountInfo();
						break;
					case 2:// 显示@
						displayAt();
						break;
				}
			}
		};
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// 实例分享到微博接口
		SinhaApplication.weiboShareAPI = WeiboShareSDK.createWeiboAPI(parent, "YOUR_WEIBO_APP_KEY");
		SinhaApplication.weiboShareAPI.registerApp();
		// 获取分享的返回
		if (savedInstanceState != null) {
			// The host activity's intent is checked for a Weibo share result only when the
			// fragment is recreated from saved state; handleWeiboResponse delivers any result to
			// onResponse here.
			SinhaApplication.weiboShareAPI.handleWeiboResponse(parent.getIntent(), this);
		}

		// Fills the account block once at start; later refreshes come through menuHandler message
		// 1.
		displayAccountInfo();
	}

	/**
	 * Opens the route at target index 0.
	 */
	private void goPage(ArrayList<Object> route) {
		goPage(route, 0);
	}

	/**
	 * The route list and target index travel to CommonPage in a Bundle under transaction_route and
	 * transaction_target. For the menu route, onClick uses 0 for chatroom, 1 for favourite
	 * cinemas, 2 for profile, 3 for settings and 4 for feedback.
	 */
	private void goPage(ArrayList<Object> route, int page) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("transaction_route", route);
		bundle.putSerializable("transaction_target", page);
		pageManager.goActivity(CommonPage.class, bundle);
	}

	/**
	 * 显示头像，昵称，常驻区域
	 */
	private void displayAccountInfo() {
		// Account data comes from the shared preferences manager. The signed-in branch needs both
		// the login flag and a non-null account; otherwise the block is reset to the placeholder
		// avatar with both texts hidden.
		AccountField accountField = SinhaApplication.sharedPrefManager.accountConfig;

		if (SinhaApplication.sharedPrefManager.getLogin() && accountField != null) {
			// 显示头像
			APIManager.imageLoader.displayImage(accountField.avatar, imageAvatar, APIManager.avatarLoaderOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Only a loaded bitmap is swapped for its rounded version; the start, failure
					// and cancel callbacks do nothing here.
					if (loadedImage != null) {
						Bitmap bitmap = Utils.makeRoundedBitmap(loadedImage);
						((ImageView) view).setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
			// 昵称
			textAccountName.setText(accountField.nickname);
			textAccountName.setVisibility(View.VISIBLE);
			// 常驻地区
			if (!TextUtils.isEmpty(accountField.favloc)) {
				textResidence.setText(accountField.favloc);
				textResidence.setVisibility(View.VISIBLE);
			} else {
				// A null or empty residence is cleared and set GONE, so it takes no layout space.
				textResidence.setText("");
				textResidence.setVisibility(View.GONE);
			}
		} else {
			// 头像
			imageAvatar.setImageResource(R.drawable.avatar_null);
			// 昵称
			textAccountName.setText("");
			// In the signed-out state the nickname is emptied and set GONE, like the residence
			// below.
			textAccountName.setVisibility(View.GONE);
			// 常驻地区
			textResidence.setText("");
			textResidence.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示通知气泡
	 */
	private void displayAt() {
		// Called for menuHandler message 2; the bubble stays visible until the chatroom button is
		// tapped.
		buttonChatroomJPush.setVisibility(View.VISIBLE);
	}

	/**
	 * 微博分享返回
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// The response object is not inspected, so any Weibo response delivered here shows the
		// success toast.
		Toast.makeText(parent, getString(R.string.toast_shareto_success), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sources are checked in separate if blocks rather than else-if. Each share-target block first
	 * calls layoutShareto.performClick. That call runs this method again synchronously and toggles
	 * the overlay, which is visible while its buttons can be tapped, to GONE before the share
	 * starts.
	 */
	@Override
	public void onClick(View v) {
		// 帐号相关
		if (v == layoutAccountSwitcher ||
				v == buttonChatroom ||
				v == buttonFavouriteCinemas ||
				v == buttonProfile ||
				v == buttonSettings) {
			// The four account-related destinations need a signed-in user; without one, each of
			// them opens the account route instead.
			if (SinhaApplication.sharedPrefManager.getLogin()) {
				// 我的聊天室
				if (v == buttonChatroom) {
					// 清除加入聊天室按键气泡
					buttonChatroomJPush.setVisibility(View.INVISIBLE);
					// The chatroom page is target 0 of the menu route. The bubble above was set
					// INVISIBLE, which keeps its layout space, unlike GONE.
					goPage(TransactionManager.ROUTES.menu);
				}
				// 我的收藏影院
				if (v == buttonFavouriteCinemas) {
					goPage(TransactionManager.ROUTES.menu, 1);
				}
				// 个人信息
				if (v == buttonProfile || v == layoutAccountSwitcher) {
					// The profile button and the account block both open target 2.
					goPage(TransactionManager.ROUTES.menu, 2);
				}
				// 设置
				if (v == buttonSettings) {
					goPage(TransactionManager.ROUTES.menu, 3);
				}
			} else {// 未登录时自动跳转到登录界面
				goPage(TransactionManager.ROUTES.account);
			}
		}

		// 分享
		if (v == buttonShareto || v == layoutShareto || v == buttonCancelShareto) {
			// The share button, the overlay background and the cancel text share this branch, and
			// each flips the overlay between VISIBLE and GONE.
			if (layoutShareto.getVisibility() == View.VISIBLE) {
				layoutShareto.setVisibility(View.GONE);
			} else {
				layoutShareto.setVisibility(View.VISIBLE);
			}
		}

		// 意见反馈
		if (v == buttonFeedback) {
			// Feedback needs no sign-in, unlike the account group above.
			goPage(TransactionManager.ROUTES.menu, 4);
		}

		// 分享到微信
		if (v == buttonShareToWechatMate || v == buttonShareToWechatCircle) {
			// Collapses the overlay through the toggle branch of this same method before sharing.
			layoutShareto.performClick();// 收起分享页面

			// 微信未安装则提示
			if (SinhaApplication.wechatAPI.isWXAppInstalled()) {
				// WXEntryActivity receives action shareto, the app name as content, and
				// shareto_where set to 1 for the circle button or 0 for the friend button.
				Bundle bundle = new Bundle();
				bundle.putString("action", "shareto");
				bundle.putString("shareto_content", parent.getString(R.string.app_name));// 分享内容
				bundle.putString("shareto_where", v == buttonShareToWechatCircle ? "1" : "0");// 分享到朋友圈或好友

				// 跳转到微信项目
				Intent intent = new Intent(parent, WXEntryActivity.class);
				intent.putExtras(bundle);
				this.startActivity(intent);
			} else {
				// Without the WeChat app only a tip dialog appears and nothing is sent.
				new SinhaDialog(parent, getString(R.string.dialog_tip), getString(R.string.dialog_not_install_content)).show();
			}
		}

		// 分享到微博
		if (v == buttonShareToWeibo) {
			layoutShareto.performClick();// 收起分享页面

			// 微博未安装则提示
			if (SinhaApplication.weiboShareAPI.isWeiboAppInstalled()) {
				// The thumbnail is the app icon, decoded again on each share.
				Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);

				// 用于微博分享的网页数据
				WebpageObject mediaObj = new WebpageObject();
				// A new GUID identifies the web page object on each share.
				mediaObj.identify = Utility.generateGUID();
				mediaObj.title = parent.getString(R.string.shareto_content_1);
				mediaObj.description = parent.getString(R.string.shareto_content_2);
				mediaObj.setThumbImage(thumb);
				mediaObj.actionUrl = parent.getString(R.string.shareto_link);
				mediaObj.defaultText = parent.getString(R.string.shareto_content_3);

				// 用于微博分享的文字数据
				TextObject textObject = new TextObject();
				textObject.text = parent.getString(R.string.shareto_content_4);

				// 信息集合
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				weiboMessage.textObject = textObject;
				weiboMessage.mediaObject = mediaObj;

				// 实例分享请求
				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				// The transaction id is a fixed prefix plus the current milliseconds, so shares
				// made in different milliseconds get different ids.
				request.transaction = "almelin" + System.currentTimeMillis();
				request.multiMessage = weiboMessage;

				// 分享的验证
				AuthInfo authInfo = new AuthInfo(parent, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				// A stored token is reused when present; with none, the request is sent with an
				// empty token string.
				Oauth2AccessToken accessToken = WeiboAccessTokenKeeper.readAccessToken(parent);
				String token = "";
				if (accessToken != null) {
					token = accessToken.getToken();
				}

				// 发送请求
				SinhaApplication.weiboShareAPI.sendRequest(parent, request, authInfo, token, new WeiboAuthListener() {

					// Weibo exceptions and cancels are ignored here.
					@Override
					public void onWeiboException(WeiboException arg0) {
					}

					@Override
					public void onComplete(Bundle bundle) {
						// A token returned on completion is parsed and stored, so the next share
						// reads it through readAccessToken above.
						Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
						WeiboAccessTokenKeeper.writeAccessToken(parent, newToken);
					}

					@Override
					public void onCancel() {
					}
				});
			} else {
				new SinhaDialog(parent, getString(R.string.dialog_tip), getString(R.string.dialog_not_install_content)).show();
			}
		}

		// 分享到QQ
		if (v == buttonShareToQQ) {
			layoutShareto.performClick();// 收起分享页面

			// QQ未安装则提示
			Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", SinhaApplication.APP);
			if (mTencent.isReady()) {
				Bundle bundle = new Bundle();
				// Title and summary reuse shareto_content_1 and shareto_content_4, as the Weibo
				// message does; the target and image URLs are fixed strings.
				bundle.putInt("req_type", 1);// 分享类型
				bundle.putString("title", parent.getString(R.string.shareto_content_1));// 分享标题
				bundle.putString("summary", parent.getString(R.string.shareto_content_4));// 分享摘要
				bundle.putString("targetUrl", "http://www.film-share.example/");// 分享到的url
				bundle.putString("imageUrl", "http://www.film-share.example/images/app-logo.jpg");// 分享图片的url
				bundle.putString("appName", parent.getString(R.string.app_name));// 标识该消息的来源应用

				// 发送给QQ
				mTencent.shareToQQ(parent, bundle, new IUiListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(Object arg0) {
						// Completion and error each show a dialog, while cancel shows nothing.
						new SinhaDialog(parent, getString(R.string.dialog_tip), getString(R.string.toast_shareto_success)).show();
					}

					@Override
					public void onError(UiError arg0) {
						new SinhaDialog(parent, getString(R.string.dialog_tip), getString(R.string.toast_shareto_failure)).show();
					}
				});
			} else {
				new SinhaDialog(parent, getString(R.string.dialog_tip), getString(R.string.dialog_not_install_content)).show();
			}
		}

		// 分享到豆瓣
		if (v == buttonShareToDouban) {
			layoutShareto.performClick();// 收起分享页面

			// No install check is made for Douban; this branch only opens ShareToDoubanPage.
			pageManager.goActivity(ShareToDoubanPage.class);
		}

		// 复制链接到剪贴板
		if (v == buttonCopyLink) {
			layoutShareto.performClick();// 收起分享页面

			ClipboardManager cmb = (ClipboardManager) parent.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clipboard text is shareto_content_4, one space, then shareto_link, giving
			// "<summary> <link>".
			cmb.setText(getString(R.string.shareto_content_4) + " " + getString(R.string.shareto_link));
			Toast.makeText(parent, R.string.toast_copy_shareto_content, Toast.LENGTH_SHORT).show();
		}
	}
}
