/*
 * Runs a movie chatroom screen: it loads the room and its newest messages through the API, then
 * opens an MQTT connection, subscribes to one topic per room, and sends and receives chat messages
 * as JSON. Control runs onResume → displayChatroomInfo → loadChatroom; on success startMQTT →
 * connectMQTTServer, and the connect callback posts CONNECT_SUCCESS, which leads to beginChatting
 * and the subscription. Every MQTT callback posts a code to mqttHandler, so list and widget
 * updates happen on the handler's thread rather than the MQTT dispatch queue. Incoming messages
 * are filtered against SinhaApplication's two processing sets, which are shared with sendMessage,
 * and a pull-down on the list prepends older history using lastMessageId as the cursor.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.almelin.android.Consts;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.adapter.ChatsAdapter;
import com.almelin.android.adapter.EmotPaperAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.AllInfoChatroomField;
import com.almelin.android.field.ChatroomHistoryField;
import com.almelin.android.field.GetTicketByChatroomField;
import com.almelin.android.field.JoinChatroomField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.field.basic.MessageField;
import com.almelin.android.field.basic.TicketField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.LogUtil;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.view.SinhaViewPaper;
import com.almelin.android.view.pulltorefresh.library.PullToRefreshBase;
import com.almelin.android.view.pulltorefresh.library.PullToRefreshListView;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;

/**
 * Several widgets share one listener per kind (click, focus, touch, adapter), and each callback
 * tells the source apart by comparing the view against the stored fields.
 */
public class ChatroomFragment extends BaseFragment implements
		View.OnClickListener, View.OnFocusChangeListener,
		View.OnTouchListener, ChatsAdapter.AdapterCallback {
	/**
	 * Values for Message.what posted to mqttHandler; each is distinct, so the handler's switch can
	 * tell them apart.
	 */
	public static final int CONNECT_SUCCESS = 0;
	public static final int CONNECT_FAILURE = 1;
	public static final int CONNECT_FAILURE_MAX = 2;
	public static final int SUBSCRIBE_SUCCESS = 3;
	public static final int SUBSCRIBE_FAILURE = 4;
	public static final int UNSUBSCRIBE_SUCCESS = 5;
	public static final int UNSUBSCRIBE_FAILURE = 6;
	public static final int PUBLISH_SUCCESS = 7;
	public static final int PUBLISH_FAILURE = 8;
	public static final int RECEIVE_MESSAGE = 9;
	private RelativeLayout layoutChatroomMenu;
	private TextView textChatroomTip;
	private PullToRefreshListView viewChat;
	private TextView textNoMessage;
	private RelativeLayout layoutInputForm;
	private Button buttonJoin;
	private EditText inputChat;
	private ImageButton buttonEmot;
	private Button buttonSend;
	private LinearLayout layoutEmot;
	private SinhaViewPaper viewPaperEmot;
	private EmotPaperAdapter emotPaperAdapter;
	private ImageButton buttonMore;
	private TextView buttonChatroomOnline;
	private TextView buttonChatroomMovieInfo;
	private TextView buttonChatroomTicket;
	private ChatsAdapter adapterChat;

	/**
	 * Starts as the room passed in the intent and is replaced by the server copy in loadChatroom;
	 * its id feeds every API call and the MQTT topic, so it must be non-null by onResume.
	 */
	public ChatroomField chatroomField = null;
	/**
	 * Id of the first row in the adapter list, sent as the cursor for older history; it stays
	 * empty until loadChatroom succeeds.
	 */
	private String lastMessageId = "";
	/**
	 * Page size for history requests, kept as a string because the API takes string arguments.
	 */
	private String historyPerCount = "20";
	/**
	 * Counts successful history loads; only the first one with results adds the separator row.
	 */
	private int historyPage = 0;
	/**
	 * Template cloned for every outgoing message; seats is filled in later by loadTicket or
	 * joinChatroom.
	 */
	private MessageField tempMessageField;
	private TicketField ticketField;
	/**
	 * True while a room load or join request is in flight; onClick uses it to refuse a second
	 * join.
	 */
	private boolean isSubmiting = false;
	private MQTT mqtt = null;
	private CallbackConnection callbackConnection;
	/**
	 * Placeholder only; initData replaces it with the handler that does the real work.
	 */
	private Handler mqttHandler = new Handler();
	/**
	 * Built once by generateClientId and reused for every later connection made by this fragment.
	 */
	private String mqttClientId = null;
	private String mqttChatTopic = null;
	/**
	 * connectMQTTServer counts attempts here; with a maximum of 5, calls 1 to 5 try to connect and
	 * the sixth posts CONNECT_FAILURE_MAX instead.
	 */
	private int retryConnectCount = 0;
	private int maxRetryConnectCount = 5;
	/**
	 * Written from MQTT callbacks and read by beginChatting and stopMQTT.
	 */
	private boolean isConnected = false;
	/**
	 * Gates both the send button and sendMessage, so nothing is sent before the room topic is
	 * subscribed.
	 */
	private boolean isSubscribe = false;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		// The room arrives as a Serializable extra under "chatroomField"; without it the title
		// keeps the generic text.
		Bundle bundles = parent.getIntent().getExtras();
		if (bundles != null && bundles.getSerializable("chatroomField") != null) {
			this.chatroomField = (ChatroomField) bundles
					.getSerializable("chatroomField");
		}
		setTitle("聊天室");
		if (chatroomField != null) {
			setTitle(chatroomField.movie_name);
		}
		// The menu is attached to the activity's content, not to the fragment view, so it overlays
		// the whole window; onDestroy detaches it, and findViewById reads its children, so this
		// must run first.
		layoutChatroomMenu = (RelativeLayout) inflater.inflate(
				R.layout.chatroom_menu, null);
		parent.addContentView(layoutChatroomMenu, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		View view = inflater.inflate(R.layout.chatroom, null);
		return view;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		// buttonMore exists only under a CommonPage host; every later use repeats this instanceof
		// check because it stays null otherwise.
		if (parent instanceof CommonPage) {
			CommonPage currParent = (CommonPage) parent;
			buttonMore = currParent.buttonMore;
		}
		textChatroomTip = (TextView) view
				.findViewById(R.id.chatroom_tip_text);
		viewChat = (PullToRefreshListView) view
				.findViewById(R.id.chatroom_main_view);
		textNoMessage = (TextView) view
				.findViewById(R.id.chatroom_no_message_text);
		layoutInputForm = (RelativeLayout) view
				.findViewById(R.id.chatroom_input_form);
		buttonJoin = (Button) view.findViewById(R.id.chatroom_join_button);
		inputChat = (EditText) view.findViewById(R.id.chatroom_chat_input);
		buttonEmot = (ImageButton) view.findViewById(R.id.chatroom_emot_button);
		buttonSend = (Button) view.findViewById(R.id.chatroom_send_button);
		layoutEmot = (LinearLayout) view.findViewById(R.id.chatroom_emot_layout);
		viewPaperEmot = (SinhaViewPaper) view
				.findViewById(R.id.chatroom_emot_panel_view);
		buttonChatroomOnline = (TextView) layoutChatroomMenu
				.findViewById(R.id.chatroom_menu_online_text);
		buttonChatroomMovieInfo = (TextView) layoutChatroomMenu
				.findViewById(R.id.chatroom_menu_movie_info_text);
		buttonChatroomTicket = (TextView) layoutChatroomMenu
				.findViewById(R.id.chatroom_menu_ticket_text);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The template has to exist before displayChatroomInfo, because the room load can start
		// loadTicket, which writes its seats.
		if (parent instanceof CommonPage) {
			buttonMore.setVisibility(View.VISIBLE);
		}
		createMessageTemp();
		displayChatroomInfo();
	}

	@Override
	public void onPause() {
		// Action 0 hides both the emoji panel and the keyboard before the page goes away.
		switchBoardPanel(0);
		if (parent instanceof CommonPage) {
			buttonMore.setVisibility(View.GONE);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		((ViewGroup) layoutChatroomMenu.getParent())
				.removeView(layoutChatroomMenu);
		stopMQTT();
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void setListener() {
		if (parent instanceof CommonPage) {
			buttonMore.setOnClickListener(this);
		}

		// Tapping the list closes the input panels (see onTouch), and a pull-down loads older
		// messages and stamps the refresh time.
		viewChat.getRefreshableView().setOnTouchListener(this);
		viewChat.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(parent,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadChatroomHistory();
			}
		});

		buttonJoin.setOnClickListener(this);
		inputChat.addTextChangedListener(watcherChat);
		inputChat.setOnFocusChangeListener(this);
		inputChat.setOnTouchListener(this);
		buttonEmot.setOnClickListener(this);
		buttonSend.setOnClickListener(this);
		layoutChatroomMenu.setOnClickListener(this);
		buttonChatroomOnline.setOnClickListener(this);
		buttonChatroomMovieInfo.setOnClickListener(this);
		buttonChatroomTicket.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Clears the random ids of messages sent from this screen; processingAllMessages, the set
		// of server ids, is left as it is.
		SinhaApplication.processingMessages.clear();

		emotPaperAdapter = new EmotPaperAdapter(parent, viewPaperEmot,
				layoutEmot);
		emotPaperAdapter.setCurrentFocus(inputChat);

		// A Handler made without a Looper binds to the creating thread, so messages posted from
		// MQTT threads are handled on that thread.
		mqttHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CONNECT_SUCCESS:
					LogUtil.e("MQTT: 连接成功");
					// The subscription starts only after a confirmed connect.
					beginChatting();
					break;
				case SUBSCRIBE_SUCCESS:
					// Both subscription results re-run activeChat so the send button follows
					// isSubscribe.
					isSubscribe = true;
					activeChat();
					LogUtil.e("MQTT: 订阅成功");
					break;
				case SUBSCRIBE_FAILURE:
					isSubscribe = false;
					activeChat();
					LogUtil.e("MQTT: 订阅失败 " + msg.obj);
					Toast.makeText(parent, "订阅失败，请重试", Toast.LENGTH_LONG).show();
					break;
				case UNSUBSCRIBE_SUCCESS:
					isSubscribe = false;
					activeChat();
					LogUtil.e("MQTT: 取消订阅成功");
					break;
				case UNSUBSCRIBE_FAILURE:
					activeChat();
					LogUtil.e("MQTT: 取消订阅失败");
					break;
				case PUBLISH_SUCCESS:
					LogUtil.e("MQTT: 发布成功 " + msg.obj);
					// The input is cleared only once the broker accepts the publish, so on failure
					// the text stays for another try.
					inputChat.setText("");
					break;
				case PUBLISH_FAILURE:
					LogUtil.e("MQTT: 发布失败 " + msg.obj);
					Toast.makeText(parent, "消息发布失败，请重试", Toast.LENGTH_LONG)
							.show();
					break;
				case RECEIVE_MESSAGE: {
					// The payload is parsed into a MessageField; id is the server id, and
					// random_id is the millisecond value that sendMessage put in the JSON.
					String data = (String) msg.obj;
					MessageField messageField = JSON.parseObject(data,
							MessageField.class);
					String id = String.valueOf(messageField.id);
					String timestamp = messageField.random_id;
					// skip messages already shown, including our own echoed back
					if (SinhaApplication.processingAllMessages.contains(id)
							|| SinhaApplication.processingMessages
									.contains(timestamp)) {
						break;
					}
					// Recording the id also drops repeats that QoS AT_LEAST_ONCE delivery can
					// produce.
					adapterChat.data.add(messageField);
					SinhaApplication.processingAllMessages.add(id);
					displayChatWindow();
					adapterChat.notifyDataSetChanged();
				}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onShowKeyboard() {
		super.onShowKeyboard();
	}

	@Override
	public void onHideKeyboard() {
		super.onHideKeyboard();
	}

	/**
	 * Requires chatroomField to be non-null; seats starts empty and is filled once a ticket is
	 * known.
	 */
	private void createMessageTemp() {
		tempMessageField = new MessageField();
		tempMessageField.chatroom_id = chatroomField.id;
		tempMessageField.user = SinhaApplication.sharedPrefManager.accountConfig;
		tempMessageField.type = "0"; // 0：普通对话，-1：分割线
		tempMessageField.seats = "";
	}

	// 显示聊天室信息
	private void displayChatroomInfo() {
		// A fresh adapter on each call empties the list until loadChatroom fills it again.
		adapterChat = new ChatsAdapter(parent, this);
		viewChat.setAdapter(adapterChat);

		if (chatroomField != null) {
			// For a show_time shaped "yyyy-MM-dd HH:mm:ss", substring(5, 16) keeps "MM-dd HH:mm";
			// a string shorter than 16 characters would throw here.
			textChatroomTip.setText(String.format(
					parent.getString(R.string.chatroom_tip_text),
					chatroomField.show_time.substring(5, 16),
					chatroomField.cinema_name, chatroomField.hall));
		}

		// a sub-page leaves the view but not the fragment, so the last visit's connection is closed
		// before loadChatroom opens the next one with the same client id
		stopMQTT();
		loadChatroom();
	}

	private void displayChatWindow() {
		// Toggles between the empty-state text and the list, depending on whether the adapter
		// holds any rows.
		if (adapterChat.data.size() == 0) {
			textNoMessage.setVisibility(View.VISIBLE);
			viewChat.setVisibility(View.GONE);
		} else {
			textNoMessage.setVisibility(View.GONE);
			viewChat.setVisibility(View.VISIBLE);
		}
	}

	private void activeChat() {
		boolean actived;
		// The button is enabled only when the topic is subscribed and the input is non-empty; this
		// runs after every edit and every subscription change.
		if (isSubscribe && inputChat.getText().toString().length() > 0) {
			actived = true;
		} else {
			actived = false;
		}
		buttonSend.setEnabled(actived);
		buttonSend.setClickable(actived);
		buttonSend
				.setBackgroundResource(actived ? R.drawable.button_default
						: R.drawable.button_disable_normal);
	}

	// 请求聊天室信息
	private void loadChatroom() {
		// On success the server's room replaces chatroomField, and newest_messages replaces the
		// list; only the first message's id is kept as the history cursor, so ids 41, 42, 43 give
		// lastMessageId "41".
		parent.apiManager.allInfoChatroom(String.valueOf(chatroomField.id),
				new ProtocolManager.ProtocolCallback() {
					@Override
					public void onSuccess(Object object) {
						isSubmiting = false;
						parent.showLoading(false);
						chatroomField = ((AllInfoChatroomField) object).data;
						List<MessageField> messages = chatroomField.newest_messages;

						adapterChat.data.clear();
						int i = 0;
						for (MessageField messageField : messages) {
							if (i == 0) {
								lastMessageId = String.valueOf(messageField.id);
								i++;
							}
							adapterChat.data.add(messageField);
						}
						displayChatWindow();
						adapterChat.notifyDataSetChanged();

						// Only members get the input form and a ticket lookup; startMQTT runs
						// either way, so non-members still receive live messages.
						if ("1".equals(chatroomField.joined)) {
							loadTicket();
							layoutInputForm.setVisibility(View.VISIBLE);
							buttonJoin.setVisibility(View.GONE);
						} else {
							layoutInputForm.setVisibility(View.GONE);
							buttonJoin.setVisibility(View.VISIBLE);
						}
						startMQTT();
					}

					@Override
					public void onStart() {
						isSubmiting = true;
						parent.showLoading(true);
					}

					@Override
					public void onFailure(String content) {
						isSubmiting = false;
						parent.showLoading(false);
						new SinhaDialog(parent, parent
								.getString(R.string.dialog_request_result_err),
								content).show();
					}

					@Override
					public void goLogin() {
						isSubmiting = false;
						parent.showLoading(false);
					}
				});
	}

	// 请求聊天室历史信息
	private void loadChatroomHistory() {
		// Asks for historyPerCount messages before lastMessageId; the result is put in front of
		// the current rows, and the first merged row becomes the new cursor.
		parent.apiManager.getChatsHistory(String.valueOf(chatroomField.id),
				lastMessageId, historyPerCount, new ProtocolManager.ProtocolCallback() {
					@Override
					public void onSuccess(Object object) {
						viewChat.onRefreshComplete();
						historyPage++;
						ChatroomHistoryField.ChatroomHistoryDataField dataField = ((ChatroomHistoryField) object).data;
						List<MessageField> messages = dataField.list;
						// The separator (type "-1") goes after the first batch of older rows,
						// marking where history meets the initially loaded messages.
						if (historyPage == 1 && messages.size() > 0) {
							MessageField sepField = new MessageField();
							sepField.type = "-1";
							messages.add(sepField);
						}
						// Counts the prepended rows, separator included; with 20 older rows plus
						// the separator this is 21, the index of the first row that was already
						// shown.
						int scrollToLocation = messages.size();
						messages.addAll(adapterChat.data);
						adapterChat.data.clear();
						int i = 0;
						for (MessageField messageField : messages) {
							if (i == 0) {
								lastMessageId = String.valueOf(messageField.id);
								i++;
							}
							adapterChat.data.add(messageField);
						}
						// Stack-from-bottom is switched off while setSelection runs, so the list
						// stays at the old position instead of jumping to the end, and is then
						// restored.
						viewChat.getRefreshableView()
								.setStackFromBottom(false);
						adapterChat.notifyDataSetChanged();
						viewChat.getRefreshableView()
								.setSelection(scrollToLocation);
						viewChat.getRefreshableView()
								.setStackFromBottom(true);
					}

					@Override
					public void onStart() {}

					@Override
					public void onFailure(String content) {
						viewChat.onRefreshComplete();
						new SinhaDialog(parent, parent
								.getString(R.string.dialog_request_result_err),
								content).show();
					}

					@Override
					public void goLogin() {
						viewChat.onRefreshComplete();
					}
				});
	}

	// 请求我获得的票
	private void loadTicket() {
		// The ticket's seats are copied into the template, so every later outgoing message carries
		// them.
		parent.apiManager.getTicketByChatroom(String.valueOf(chatroomField.id),
				new ProtocolManager.ProtocolCallback() {
					@Override
					public void onSuccess(Object object) {
						parent.showLoading(false);
						ticketField = ((GetTicketByChatroomField) object).data;
						tempMessageField.seats = ticketField.seats;
					}

					@Override
					public void onStart() {
						parent.showLoading(true);
					}

					@Override
					public void onFailure(String content) {
						parent.showLoading(false);
						new SinhaDialog(parent, parent
								.getString(R.string.dialog_request_result_err),
								content).show();
					}

					@Override
					public void goLogin() {
						parent.showLoading(false);
					}
				});
	}

	/**
	 * After a successful join, the seats are stored and the connection closed; then loadChatroom
	 * reloads the room, which now reports joined and opens a new connection.
	 */
	private void joinChatroom() {
		parent.apiManager.joinChatroom(String.valueOf(chatroomField.id),
				new ProtocolManager.ProtocolCallback() {
					@Override
					public void onSuccess(Object object) {
						isSubmiting = false;
						parent.showLoading(false);
						ticketField = ((JoinChatroomField) object).data;
						tempMessageField.seats = ticketField.seats;
						stopMQTT();
						loadChatroom();
					}

					@Override
					public void onStart() {
						isSubmiting = true;
						parent.showLoading(true);
					}

					@Override
					public void onFailure(String content) {
						isSubmiting = false;
						parent.showLoading(false);
						new SinhaDialog(parent, parent
								.getString(R.string.dialog_request_result_err),
								content).show();
					}

					@Override
					public void goLogin() {
						isSubmiting = false;
						parent.showLoading(false);
						// A login redirect is sent to the host page only for the join request.
						parent.goLogin();
					}
				});
	}

	/**
	 * Concatenates the millisecond clock and ANDROID_ID, then keeps the first 22 characters; a
	 * 13-digit clock plus a 16-character id, 29 characters in all, is cut to 22.
	 */
	private String generateClientId() {
		if (mqttClientId == null) {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String android_id = Settings.System.getString(
					parent.getContentResolver(), Settings.System.ANDROID_ID);
			mqttClientId = timestamp + android_id;
			// MQTT 3.1 limits client ids to 23 characters
			if (mqttClientId.length() > 22) {
				mqttClientId = mqttClientId.substring(0, 22);
			}
		}
		return mqttClientId;
	}

	private void startMQTT() {
		// Each call builds a new client; a bad host URI is only printed, and setup carries on.
		mqtt = new MQTT();
		try {
			mqtt.setHost(Consts.getChatHost(), Consts.getChatPort());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Credentials, the account id and the access token, are set only for a logged-in user.
		if (SinhaApplication.sharedPrefManager.getLogin()) {
			AccountField accountField = SinhaApplication.sharedPrefManager.accountConfig;
			TokenField tokenField = SinhaApplication.sharedPrefManager.accountToken;
			mqtt.setUserName(String.valueOf(accountField.id));
			mqtt.setPassword(tokenField.access_token);
		}
		mqtt.setClientId(generateClientId());
		// Clean session with a 30-second keepalive; the library itself makes up to 10 connect and
		// 3 reconnect attempts on top of the retries in connectMQTTServer.
		mqtt.setCleanSession(true);
		mqtt.setKeepAlive((short) 30);
		mqtt.setConnectAttemptsMax(10L);
		mqtt.setReconnectAttemptsMax(3L);
		mqtt.setDispatchQueue(Dispatch.createQueue("AlmeLin"));
		mqtt.setTracer(new Tracer() {
			@Override
			public void onReceive(MQTTFrame frame) {
				LogUtil.e("MQTT: recv " + frame);
			}

			@Override
			public void onSend(MQTTFrame frame) {
				LogUtil.e("MQTT: send " + frame);
			}

			@Override
			public void debug(String message, Object... args) {
				// The library's message is used as the format pattern for its args.
				LogUtil.e(String.format("MQTT: debug " + message, args));
			}
		});

		// The listener acts on its own connection, so one that stopMQTT closed can't touch the next
		final CallbackConnection connection = mqtt.callbackConnection();
		callbackConnection = connection;
		callbackConnection.listener(new Listener() {
			public void onDisconnected() {
				LogUtil.e("MQTT: disconnected");
				if (connection == callbackConnection) {
					isConnected = false;
				}
			}

			public void onConnected() {
				LogUtil.e("MQTT: connected");
				if (connection == callbackConnection) {
					isConnected = true;
				}
			}

			public void onPublish(UTF8Buffer topic, Buffer body,
					Runnable ack) {
				// The body is decoded with the platform default charset, handed to the handler,
				// and acknowledged afterwards.
				String content = new String(body.toByteArray());
				LogUtil.e("MQTT: receive msg\n" + content);
				Message msg = mqttHandler.obtainMessage(RECEIVE_MESSAGE,
						content);
				mqttHandler.sendMessage(msg);
				ack.run();
			}

			public void onFailure(Throwable value) {
				LogUtil.e("MQTT: connect failure");
				// A failure on this connection disconnects that same connection and not whatever
				// callbackConnection holds now.
				connection.disconnect(null);
			}
		});

		// Resetting the counter gives each start a full set of retries.
		retryConnectCount = 0;
		connectMQTTServer();
	}

	private void connectMQTTServer() {
		// Each failed connect calls this method again from its callback, which bounds the retries
		// by retryConnectCount rather than by a loop.
		if (retryConnectCount < maxRetryConnectCount) {
			retryConnectCount++;
		} else {
			Message msg = mqttHandler.obtainMessage(CONNECT_FAILURE_MAX);
			mqttHandler.sendMessage(msg);
			return;
		}

		callbackConnection.connect(new Callback<Void>() {
			public void onFailure(Throwable value) {
				connectMQTTServer();

				isConnected = false;
				Message msg = mqttHandler.obtainMessage(CONNECT_FAILURE);
				mqttHandler.sendMessage(msg);
			}

			public void onSuccess(Void value) {
				isConnected = true;
				Message msg = mqttHandler.obtainMessage(CONNECT_SUCCESS);
				mqttHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Tears down any current connection, clears its state, and starts again with fresh retries.
	 */
	public void reconnectMQTTServer() {
		stopMQTT();
		isConnected = false;
		retryConnectCount = 0;
		startMQTT();
	}

	private void stopMQTT() {
		// Before any start there is nothing to close; kill runs only for a live connection, and
		// disconnect runs in every case.
		if (callbackConnection == null) {
			mqtt = null;
			return;
		}
		if (isConnected) {
			callbackConnection.kill(null);
		}
		callbackConnection.disconnect(null);
		mqtt = null;
	}

	private void beginChatting() {
		// Subscribing requires a live connection; without one this does nothing.
		if (!isConnected) {
			return;
		}

		// Every member of a room shares the topic "chatroom_" plus the room id, so each publish
		// reaches the whole room.
		mqttChatTopic = "chatroom_" + chatroomField.id;
		Topic[] topics = { new Topic(mqttChatTopic, QoS.AT_LEAST_ONCE) };
		callbackConnection.subscribe(topics, new Callback<byte[]>() {
			public void onSuccess(byte[] value) {
				Message msg = mqttHandler.obtainMessage(SUBSCRIBE_SUCCESS);
				mqttHandler.sendMessage(msg);
			}

			public void onFailure(Throwable value) {
				Message msg = mqttHandler.obtainMessage(SUBSCRIBE_FAILURE,
						value);
				mqttHandler.sendMessage(msg);
			}
		});
	}

	private void sendMessage() {
		// Uses the same test as activeChat, so a programmatic call still cannot send an empty
		// message or send before subscribing.
		if (!isSubscribe || inputChat.getText().toString().length() <= 0) {
			return;
		}
		// 获取当前系统时间
		long timestamp = System.currentTimeMillis();
		Date nowTime = new Date(timestamp);
		SimpleDateFormat sdFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String datetime = sdFormatter.format(nowTime);
		// The clone is checked for null before use; each message gets its own copy of the
		// template's room, user, type and seats.
		MessageField messageField = (MessageField) tempMessageField.clone();
		if (messageField != null) {
			messageField.created_at = datetime;
			messageField.payload = inputChat.getText().toString();
			messageField.random_id = String.valueOf(timestamp);
			// The message is shown at once, and its random_id is recorded so the handler skips the
			// broker's echo of it.
			adapterChat.data.add(messageField);
			SinhaApplication.processingMessages.add(String.valueOf(timestamp));
			displayChatWindow();
			adapterChat.notifyDataSetChanged();

			// 发布消息
			callbackConnection.getDispatchQueue().execute(new Runnable() {
				public void run() {
					// The ordered JSONObject keeps insertion order; only random_id and payload are
					// sent.
					JSONObject json = new JSONObject(true);
					json.put("random_id", String.valueOf(timestamp));
					json.put("payload", messageField.payload);
					String message = json.toJSONString();
					callbackConnection.publish(mqttChatTopic,
							message.getBytes(), QoS.AT_LEAST_ONCE, false,
							new Callback<Void>() {
								public void onSuccess(Void v) {
									Message msg = mqttHandler.obtainMessage(
											PUBLISH_SUCCESS, v);
									mqttHandler.sendMessage(msg);
								}

								public void onFailure(Throwable value) {
									Message msg = mqttHandler.obtainMessage(
											PUBLISH_FAILURE, value);
									mqttHandler.sendMessage(msg);
								}
							});
				}
			});
		}
	}

	private void switchBoardPanel(int action) {
		// action 0 keyboard:hide emot:hide
		// action 1 keyboard:show emot:hide
		// action 2 keyboard:hide emot:show
		switch (action) {
		case 0:
			layoutEmot.setVisibility(View.GONE);
			Utils.hideKeyboard(parent);
			break;
		case 1:
			layoutEmot.setVisibility(View.GONE);
			Utils.showHideKeyboard(parent, true);
			break;
		case 2:
			// The keyboard is hidden before the emoji panel is shown, so the two never appear
			// together.
			Utils.hideKeyboard(parent);
			layoutEmot.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Re-checks the send button after each edit; the other two callbacks are not needed.
	 */
	private TextWatcher watcherChat = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			activeChat();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	// ***************************************************
	// **************** 回调 ********************************
	// ***************************************************

	public void onClick(View v) {
		// The checks are separate ifs on the clicked view; the menu button and the overlay itself
		// both toggle the menu.
		if (v == buttonMore || v == layoutChatroomMenu) {
			switchBoardPanel(0);
			if (layoutChatroomMenu.getVisibility() == View.VISIBLE) {
				layoutChatroomMenu.setVisibility(View.GONE);
			} else {
				layoutChatroomMenu.setVisibility(View.VISIBLE);
			}
		}
		if (v == buttonChatroomOnline) {
			ChatersFragment chatersFragment = new ChatersFragment();
			chatersFragment.chatroomId = String.valueOf(chatroomField.id);
			parent.goTarget(chatersFragment);
			// The menu is visible at this point, so this simulated overlay click hides it again
			// after navigating.
			layoutChatroomMenu.performClick();
		}
		if (v == buttonChatroomMovieInfo) {
			MovieInfoFragment movieInfoFragment = new MovieInfoFragment();
			movieInfoFragment.movieId = chatroomField.movie_id;
			parent.goTarget(movieInfoFragment);
			layoutChatroomMenu.performClick();
		}
		if (v == buttonChatroomTicket) {
			// The ticket page opens only for members; others get a dialog saying they have not
			// joined.
			if ("1".equals(chatroomField.joined)) {
				TicketFragment ticketFragment = new TicketFragment();
				ticketFragment.chatroomId = String.valueOf(chatroomField.id);
				parent.goTarget(ticketFragment);
				layoutChatroomMenu.performClick();
			} else {
				new SinhaDialog(parent, R.string.dialog_tip,
						R.string.dialog_not_join).show();
			}
		}
		if (v == buttonJoin) {
			// A join request already in flight blocks a second one and shows a busy dialog.
			if (!isSubmiting) {
				joinChatroom();
			} else {
				new SinhaDialog(parent, R.string.dialog_tip,
						R.string.dialog_submiting_content).show();
			}
		}
		if (v == buttonEmot) {
			// Toggles between the emoji panel and the keyboard.
			if (layoutEmot.getVisibility() == View.VISIBLE) {
				switchBoardPanel(1);
			} else {
				switchBoardPanel(2);
			}
		}
		if (v == buttonSend) {
			sendMessage();
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {

	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only finger-up events act, and returning false leaves scrolling and text editing to the
		// views themselves.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v == viewChat.getRefreshableView()) {
				switchBoardPanel(0);
			}
			if (v == inputChat) {
				switchBoardPanel(1);
			}
		}
		return false;
	}

	public void onAdapterCallback(View v, int action) {
		// Avatar views carry their AccountField as the tag: a click opens that user's page, and a
		// long click fills the input with "@nickname " and moves the cursor to the end.
		if (R.id.chats_listview_item_avatar_image == v.getId()) {
			AccountField accountField = (AccountField) v.getTag();
			switch (action) {
			case ADAPTER_ACTION_CLICK: {
				ChaterFragment chaterFragment = new ChaterFragment();
				chaterFragment.accountField = accountField;
				parent.goTarget(chaterFragment);
				break;
			}
			case ADAPTER_ACTION_LONG_CLICK:
				inputChat.setText("@" + accountField.nickname + " ");
				inputChat.setSelection(inputChat.getText().length());
				inputChat.requestFocus();
				break;
			default:
				break;
			}
		}
	}

}
