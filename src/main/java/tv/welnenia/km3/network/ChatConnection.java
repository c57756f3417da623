/*
 * Keeps one WebSocket chat connection for a live room. The app either joins as a viewer
 * (joinBroadCast) or creates a room as the host (makeBroadCast), with host and port taken from the
 * shared live or broadcast data. On open it sends the join or create request. Every text frame
 * goes to onReceive, which parses the type and data fields into handler messages and stores stream
 * URLs and counts in the shared data. sendMSG and roomOut send framed requests through writeSocket
 * only while the socket is open. exitChat closes the socket, and onClose posts a close code and
 * clears the client so a new connection can be made.
 */
package tv.welnenia.km3.network;

import android.content.Context;
import android.os.Handler;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import tv.welnenia.km3.data.APP_DATA;

public class ChatConnection {

	Context context;
	org.java_websocket.client.WebSocketClient mWebSocketClient;
	Handler handler;


	/**
	 * handler receives every result code; setHandler can replace it later, and the callbacks read
	 * the field at the moment they fire.
	 */
	public ChatConnection(Context context , Handler handler){
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 방송 로그인 파라매터 생성
	 * @return 로그인 파라매터
	 */
	public String getJoinParam(){
		// Builds {"type": join type, "data": {site_key 1, vod_key, user_string}}. A JSONException
		// only prints a trace and returns whatever was put so far.
		JSONObject json_out = new JSONObject();
		try{
			setParam(json_out, "type", EX_JOIN_R);

			JSONObject json_param = new JSONObject();
			json_param.put("site_key", 1);
			json_param.put("vod_key", APP_DATA.getInstance().getLiveData().key);
			json_param.put("user_string", String.valueOf(APP_DATA.getInstance().userKey));
			setParam(json_out, "data", json_param);

		}catch(JSONException e){
			e.printStackTrace();
		}
		return json_out.toString();
	}

	/**
	 * 방송 생성 파라매터 생성
	 * @return 생성 파라매터
	 */
	public String getMakeParam(){

		// Uses the same framing as getJoinParam, carrying the host's room settings from the
		// broadcast data plus fixed site_key 1 and device_type 2. getBroadcastData must be
		// non-null when this is called.
		JSONObject json_out = new JSONObject();
		try{
			setParam(json_out, "type", EX_MAKE_R);

			JSONObject data_out = new JSONObject();
			data_out.put("site_key", 1);
			data_out.put("user_string", String.valueOf(APP_DATA.getInstance().userKey));
			data_out.put("subject", APP_DATA.getInstance().getBroadcastData().title);
			data_out.put("max_viewer", APP_DATA.getInstance().getBroadcastData().maxUserCount);
			data_out.put("screen_type", APP_DATA.getInstance().getBroadcastData().screenType);
			data_out.put("device_type", 2);
			data_out.put("device_info", APP_DATA.getInstance().deviceInfo);
			data_out.put("width", APP_DATA.getInstance().getBroadcastData().videoWidth);
			data_out.put("height", APP_DATA.getInstance().getBroadcastData().videoHeight);
			setParam(json_out, "data", data_out);

			APP_DATA.Debug("ChatConnection - getMakeParam_input(site_key) : " + 1);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(userKey) : " + APP_DATA.getInstance().userKey);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(subject) : " + APP_DATA.getInstance().getBroadcastData().title);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(max_viewer) : " + APP_DATA.getInstance().getBroadcastData().maxUserCount);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(screen_type) : " + APP_DATA.getInstance().getBroadcastData().screenType);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(device_type) : " + 2);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(device_info) : " + APP_DATA.getInstance().deviceInfo);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(width) : " + APP_DATA.getInstance().getBroadcastData().videoWidth);
			APP_DATA.Debug("ChatConnection - getMakeParam_input(height) : " + APP_DATA.getInstance().getBroadcastData().videoHeight);

		}catch(JSONException e){
			e.printStackTrace();
		}
		return json_out.toString();
	}

	/**
	 * Two overloads let a string type and a nested object be put with the same call; both pass
	 * JSONException up to the caller.
	 */
	public void setParam(JSONObject json_out, String key, String value) throws JSONException{
		json_out.put(key, value);
	}
	public void setParam(JSONObject json_out, String key, JSONObject value) throws JSONException{
		json_out.put(key, value);
	}

	/**
	 * 방송 접속( user )
	 */
	public void joinBroadCast(){
		// Returns without connecting when there is no live data or a client already exists,
		// including one still connecting, so at most one socket is held.
		if(APP_DATA.getInstance().getLiveData() == null) return;
		if(mWebSocketClient != null) return;
		URI uri;
		try{
			uri = new URI("ws://" + APP_DATA.getInstance().getLiveData().chatHost + ":" + APP_DATA.getInstance().getLiveData().chatPort + "/wsock");
		}catch(URISyntaxException e){
			e.printStackTrace();
			return;
		}
		APP_DATA.Debug("ChatConnection - webSocketConnect(joinBroadCast)_uri : " + uri);
		// The field is assigned before connect, so onOpen can send through it.
		mWebSocketClient = new org.java_websocket.client.WebSocketClient(uri){
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(joinBroadCast)_Open");
				mWebSocketClient.send(getJoinParam());
			}

			@Override
			public void onMessage(String message) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(joinBroadCast)_onMessage : " + message);
				onReceive(message);
			}
			@Override
			public void onClose(int code, String reason, boolean remote) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(joinBroadCast)_onClose : " + reason);
				// Posts M_CHAT_C, the viewer's close code, then clears the field so a later
				// joinBroadCast or makeBroadCast can connect again.
				handler.sendEmptyMessage(M_CHAT_C);
				mWebSocketClient = null;
			}

			@Override
			public void onError(Exception ex) {
				// Errors are only logged here; cleanup is done in onClose.
				APP_DATA.Debug("ChatConnection - webSocketConnect(joinBroadCast)_onError : " + ex.getMessage());
			}
		};
		mWebSocketClient.connect();
	}

	/**
	 * 방송 접속( host )
	 */
	public void makeBroadCast(){
		// Works like joinBroadCast, with the same guards and URI form, but reads the broadcast
		// data, sends the create request on open and posts M_ROOM_C on close.
		if(APP_DATA.getInstance().getBroadcastData() == null) return;
		if(mWebSocketClient != null) return;

		URI uri;
		try{
			uri = new URI("ws://" + APP_DATA.getInstance().getBroadcastData().chatHost + ":" + APP_DATA.getInstance().getBroadcastData().chatPort + "/wsock");
		}catch(URISyntaxException e){
			e.printStackTrace();
			return;
		}
		APP_DATA.Debug("ChatConnection - webSocketConnect(makeBroadCast)_uri : " + uri);

		mWebSocketClient = new org.java_websocket.client.WebSocketClient(uri){
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(makeBroadCast)_Open");
				mWebSocketClient.send(getMakeParam());
			}

			@Override
			public void onMessage(String message) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(makeBroadCast)_onMessage : " + message);
				onReceive(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(makeBroadCast)_onClose : " + reason);
				handler.sendEmptyMessage(M_ROOM_C);
				mWebSocketClient = null;
			}

			@Override
			public void onError(Exception ex) {
				APP_DATA.Debug("ChatConnection - webSocketConnect(makeBroadCast)_onError : " + ex.getMessage());
			}
		};
		mWebSocketClient.connect();
	}


	/**
	 * 방송 종료 요청 송신
	 */
	public void roomOut(){
		// Sends the bye type with an empty data object; a reply with result 1 posts
		// M_REC_EXIT_ROOM_R through onReceive.
		writeSocket(EX_ROOM_C, null);
	}

	public void exitChat(){
		if(mWebSocketClient == null) return;
		APP_DATA.Debug("ChatConnection - exitChat(getReadyState) : " + mWebSocketClient.getReadyState());
		// Only an open socket is closed; a connecting or closing one is left as it is. The field
		// is cleared in onClose, not here.
		if(mWebSocketClient.getReadyState() != ReadyState.OPEN) return;
		mWebSocketClient.close();
	}

	/**
	 * 채팅 메세지 송신
	 * @param chat_msg 채팅 메세지
	 */
	public void sendMSG(String chat_msg){
		APP_DATA.Debug("ChatConnection - sendMSG(msg) : " + chat_msg);
		try{
			JSONObject json_out = new JSONObject();
			// For example, "hi" goes out with the EX_MSG_C type and data {"msg":"hi"}; nothing is
			// sent while the socket is not open.
			json_out.put("msg", chat_msg);
			writeSocket(EX_MSG_C, json_out);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * 톡응답 function
	 * @param append_msg
	 */
	public void onReceive(String append_msg) {
		try {
			// A frame without a string type or an object data throws JSONException, which is
			// printed, and the frame is dropped.
			JSONObject json_msg = new JSONObject(append_msg);

			String protocol = json_msg.getString("type");
			APP_DATA.Debug("ChatConnection - onReceive(protocol) : " + protocol);
			JSONObject param = json_msg.getJSONObject("data");
			APP_DATA.Debug("ChatConnection - onReceive(param) : " + param);

			// System messages carry msg_type and arrive unprompted; every other type is a reply to
			// this client's request and must carry an integer result.
			if (protocol.equals(PROTOCOL_DATA.SYSTEM_MSG)) {
				//방송상태 - 유저입장, 유저나감, 메세지, 라이브 이벤트, 방송시작, 방송종료, PING
				String msgType = param.getString("msg_type");
				APP_DATA.Debug("ChatConnection - onReceive(msgType) : " + msgType);
				switch (msgType) {
					// LIVE_START forwards the nested json object as the message obj.
					case PROTOCOL_DATA.LIVE_START :
						JSONObject live_data = param.getJSONObject("json");
						handler.sendMessage(handler.obtainMessage(M_LIVE_START, live_data));
						break;
					case EX_CLOSE_R : //방송종료
						handler.sendMessage(handler.obtainMessage(M_REC_EXIT_ROOM_R));
						break;
					// The four event kinds forward the whole data object as M_REC_CHAT, then fall
					// through into the PING log line; unknown msg_type values are ignored.
					case EX_MSG_U : //채팅메세지
					case EX_EVENT_U : //라이브 이벤트
					case EX_JOIN_U : //유저입장
					case EX_EXIT_U : //유저나감
						handler.sendMessage(handler.obtainMessage(M_REC_CHAT, param));
						// fall through
					case PING :
						APP_DATA.Debug("ChatConnection - onReceive(PING)");
						break;

				}

			} else { //클라이언트 통신
				// A result of 1 means success; any other value requires an error_msg.
				int result = param.getInt("result");
				APP_DATA.Debug("ChatConnection - onReceive(result) : " + result);
				switch (protocol) {
					case EX_MAKE_R: //방송만들기
					case EX_JOIN_R: //방송접속
						if (result == 1) {
							if (protocol.equals(EX_MAKE_R)) {
								APP_DATA.getInstance().getBroadcastData().chatKey = String.valueOf(param.getInt("vod_key"));
								APP_DATA.getInstance().getBroadcastData().liveURL = param.getString("stream_url")+"/"+param.getString("live_target");
								APP_DATA.Debug("ChatConnection - onReceive(ROOM_MAKE)_liveURL : " + APP_DATA.getInstance().getBroadcastData().liveURL);
								String userObj = param.getString("user");
								APP_DATA.Debug("ChatConnection - onReceive(ROOM_MAKE)_joinUserJson : " + userObj);
								handler.sendMessage(handler.obtainMessage(M_REC_MAKE_R, result, 0));
							} else if (protocol.equals(EX_JOIN_R)) {
								String userObj = param.getString("user");

								// The viewer stores the room's user count and a play URL joined
								// the same way as the host's.
								APP_DATA.getInstance().getLiveData().joinCount = param.getInt("room_user_count");
								APP_DATA.getInstance().getLiveData().vod_url = param.getString("stream_url") + "/" + param.getString("live_target");
								APP_DATA.Debug("ChatConnection - onReceive(userObj) : " + userObj);
								APP_DATA.Debug("ChatConnection - onReceive(joinCount) : " + APP_DATA.getInstance().getLiveData().joinCount);
								APP_DATA.Debug("ChatConnection - onReceive(vod_url) : " + APP_DATA.getInstance().getLiveData().vod_url);
								handler.sendMessage(handler.obtainMessage(M_REC_JOIN_R, result, 0));
							}
						} else {
							// A failure is sent under the same code as a success, with the result
							// as arg1 and error_msg as obj, so the handler tells them apart by
							// arg1.
							String errorMsg = param.getString("error_msg");
							if (protocol.equals(EX_MAKE_R)) {
								handler.sendMessage(handler.obtainMessage(M_REC_MAKE_R, result, 0, errorMsg));
							} else if (protocol.equals(EX_JOIN_R)) {
								handler.sendMessage(handler.obtainMessage(M_REC_JOIN_R, result, 0, errorMsg));
							}
						}
						break;
					case EX_MSG_R: //채팅
						// A chat send is reported only when it fails; a success produces no
						// message.
						if (result != 1) {
							String errorMsg = param.getString("error_msg");
							handler.sendMessage(handler.obtainMessage(M_REC_MSG_R, result, 0, errorMsg));
						}
						break;
					case EX_ROOM_C:
						// A successful bye reply posts the same M_REC_EXIT_ROOM_R code as a server
						// close event, with arg1 set to 1.
						if (result == 1) {
							handler.sendMessage(handler.obtainMessage(M_REC_EXIT_ROOM_R, result, 0));
						}
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 채팅 및 정보송신
	 * @param sMsg 프로토콜
	 * @param paramObj PARAM
	 */
	public void writeSocket(String sMsg, JSONObject paramObj) {
		// Drops the request without notice when there is no client or the socket is not open.
		if (mWebSocketClient == null) return;
		if (mWebSocketClient.getReadyState() != ReadyState.OPEN) return;
		String msg;
		try {
			if(paramObj != null){
				// The frame is built as text. For example, sMsg "T" with data {"a":1} gives
				// {"type":"T","data":{"a":1}}, and a null paramObj gives "data":{}.
				msg = "{\"type\":\"" + sMsg + "\",\"data\":" + paramObj.toString() + "}";
			}else{
				msg = "{\"type\":\"" + sMsg + "\",\"data\":{}}";
			}
			APP_DATA.Debug("ChatConnection - sendMesage(msg) : " + msg);
			mWebSocketClient.send(msg);
		} catch (Exception e) {
			APP_DATA.Debug("ChatConnection - sendMesage(e) : " + e.getMessage());
		}
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}

	public static final String CHAT_HOST = "ws://chat.example:8000/wsock";

	//방송생성, 방송종료, 방송입장, 메세지
	private static final String EX_MAKE_R = "io.agora.ws.CreateRoom";
	private static final String EX_ROOM_C = "io.agora.ws.ByeRoom";
	private static final String EX_JOIN_R = "io.agora.ws.JoinRoom";
	private static final String EX_MSG_R = "io.agora.ws.SendRoomMessage";

	/**
	 * EX_MSG_C holds the same value as EX_MSG_R, because the reply to a chat send arrives with the
	 * same type the request went out with.
	 */
	private static final String EX_MSG_C = "io.agora.ws.SendRoomMessage";
	private static final String PING = "io.agora.wm.Ping";

	//protocol
	private static final String EX_JOIN_U = "io.agora.wm.JoinUser";
	private static final String EX_EXIT_U = "io.agora.wm.ExitUser";
	private static final String EX_MSG_U = "io.agora.wm.Message";
	private static final String EX_EVENT_U = "io.agora.wm.LiveEvent";
	private static final String EX_CLOSE_R = "io.agora.wm.CloseRoom";

	/**
	 * These are the handler codes this class posts; the receiving handler must switch on the same
	 * values.
	 */
	private static final int M_REC_EXIT_ROOM_R = 8014;
	private static final int M_REC_CHAT = 8017;
	private static final int M_REC_JOIN_R = 8012;
	private static final int M_REC_MSG_R = 8013;
	private static final int M_REC_MAKE_R = 8011;
	private static final int M_ROOM_C = 8015;
	private static final int M_CHAT_C = 8016;
	private static final int M_LIVE_START = 8018;

}
