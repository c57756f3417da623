package tv.welnenia.km3.activity;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** A second client on the backend's chat socket: a broadcaster makes a room with the JSON the app's ChatConnection sends for CreateRoom, then talks in it. */
public class Broadcaster extends WebSocketClient {
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /** Everything the room pushed to the broadcaster. */
    public final java.util.List<String> pushes = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** The room's key (vod_key of the CreateRoom reply). */
    public final int key;

    public Broadcaster(String subject) throws Exception {
        super(new URI("ws://127.0.0.1:8000/wsock"));
        if (!connectBlocking(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no chat socket");
        }
        send(new JSONObject().put("type", "io.agora.ws.CreateRoom").put("data", new JSONObject().put("site_key", 1)
                .put("user_string", "host").put("subject", subject).put("max_viewer", 0).put("screen_type", 1)
                .put("device_type", 2).put("device_info", "test").put("width", 1280).put("height", 720)).toString());
        String reply = replies.poll(5, TimeUnit.SECONDS);
        key = new JSONObject(reply).getJSONObject("data").getInt("vod_key");
    }

    /** Sends a chat line to the room, as the app's ChatConnection.sendMSG does. */
    public void say(String msg) throws Exception {
        send(new JSONObject().put("type", "io.agora.ws.SendRoomMessage").put("data", new JSONObject().put("msg", msg)).toString());
    }

    @Override public void onOpen(ServerHandshake handshake) {}

    @Override public void onMessage(String message) {
        pushes.add(message);
        if (message.contains("io.agora.ws.CreateRoom")) {
            replies.add(message);
        }
    }

    @Override public void onClose(int code, String reason, boolean remote) {}

    @Override public void onError(Exception ex) {}
}
