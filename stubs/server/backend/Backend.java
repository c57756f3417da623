// Stand-in for the app's own backend: the API (/io/agora/ww/*.go), chat history, the /wsock chat socket and the pages it names.
// One port answers TLS (the API; the key is javax.net.ssl.keyStore, which the build makes) and plain HTTP (the chat socket, pages).
package backend;

import fi.iki.elonen.NanoWSD;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VodInfo keys: a live room's key gives type 1; an ended room's key result 3 (its VOD); other digits a VOD;
 * keys starting with "c" result 2 (converting); anything else result 0 with error_msg.
 * Chat history: a room's own messages, otherwise one generated line every 5 s of the VOD.
 */
public class Backend extends NanoWSD {
    private static final String API = "/io/agora/ww/";
    private final Map<Integer, Room> rooms = new HashMap<>();
    private final Map<Integer, String> tokens = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private int lastKey = 1000;
    private volatile String initError;

    public Backend(int port) {
        super("127.0.0.1", port);
        setServerSocketFactory(() -> new ServerSocket() {
            /** A connection whose first byte is 0x16 (a TLS handshake record) is answered over TLS, any other plainly. */
            @Override
            public Socket accept() throws IOException {
                Peeked s = new Peeked();
                implAccept(s);
                int first = s.getInputStream().read();
                if (first >= 0) s.in.unread(first);
                if (first != 0x16) return s;
                try {
                    SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(s, null, s.getPort(), true);
                    tls.setUseClientMode(false);
                    return tls;
                } catch (GeneralSecurityException e) {
                    s.close();
                    throw new IOException(e);
                }
            }
        });
    }

    public Backend() { this(8000); }

    /** Starts without a read timeout, so that chat sockets stay open. */
    @Override
    public void start() throws IOException { start(0, true); }

    /** Makes InitInfo.go answer result 0 with this error_msg; null answers normally again. */
    public void setInitError(String msg) { initError = msg; }

    /** The push token PushUserDevice.go last stored for a user, or null. */
    public synchronized String pushToken(int userKey) { return tokens.get(userKey); }

    /** What arrived, in order: "uri {params}" for HTTP, the text for chat socket commands. */
    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }

    /** A connection whose first byte is read ahead and put back. */
    static class Peeked extends Socket {
        PushbackInputStream in;

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            if (in == null) in = new PushbackInputStream(super.getInputStream());
            return in;
        }
    }

    static class Room {
        final int key, screen, width, height;
        final String subject;
        final Chat host;
        final long start = System.currentTimeMillis();
        final List<Chat> users = new ArrayList<>();
        final List<JSONObject> lines = new ArrayList<>();
        boolean live = true;

        Room(int key, JSONObject d, Chat host) {
            this.key = key;
            this.host = host;
            subject = d.optString("subject");
            screen = d.optInt("screen_type", 1);
            width = d.optInt("width");
            height = d.optInt("height");
        }
    }

    class Chat extends WebSocket {
        final String host = hostName(getHandshakeRequest().getHeaders().get("host"));
        Room room;
        String user = "";

        Chat(IHTTPSession handshake) { super(handshake); }

        @Override protected void onOpen() {}

        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (Backend.this) {
                try { leave(this); } catch (JSONException ignored) { }
            }
        }

        @Override protected void onMessage(WebSocketFrame frame) { command(this, frame.getTextPayload()); }

        @Override protected void onPong(WebSocketFrame pong) {}

        @Override protected void onException(IOException e) {}
    }

    @Override
    protected boolean isWebsocketRequested(IHTTPSession s) { return super.isWebsocketRequested(s) && "/wsock".equals(s.getUri()); }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) { return new Chat(handshake); }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        Map<String, String> p = new TreeMap<>();
        try {
            if (s.getMethod() == Method.POST) s.parseBody(new HashMap<>());
            p.putAll(s.getParms());
            String uri = s.getUri(), host = s.getHeaders().getOrDefault("host", "127.0.0.1:" + getListeningPort());
            received.add(uri + " " + p);
            if (uri.startsWith("/img/") && uri.endsWith(".png")) return png(uri);
            if (!uri.startsWith(API)) {
                String q = s.getQueryParameterString() == null ? "" : s.getQueryParameterString();
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, ("<html><body><h1>" + uri + "</h1><p>" + q + "</p></body></html>").replace("&", "&amp;"));
            }
            JSONObject d = new JSONObject();
            synchronized (this) { api(uri.substring(API.length()), p, host, d); }
            return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject().put("data", d).toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private void api(String name, Map<String, String> p, String host, JSONObject d) throws JSONException {
        String h = hostName(host), k = p.getOrDefault("vod_key", "");
        Room room = k.matches("\\d{1,9}") ? rooms.get(Integer.parseInt(k)) : null;
        d.put("result", 1);
        switch (name) {
            case "InitInfo.go":
                if (initError != null) {
                    d.put("result", 0).put("error_msg", initError).put("result_url", "");
                    break;
                }
                JSONArray urls = new JSONArray();
                String[] pages = {"left", "center", "right"};
                for (int i = 0; i < 3; i++)
                    urls.put(new JSONObject().put("url", "http://" + host + "/page/" + pages[i] + "?user_key=" + p.get("user_key")).put("type", i));
                d.put("domain", host).put("urls", urls).put("result_url", "");
                break;
            case "CreateRoomInfo.go":
                d.put("chat_host", h).put("chat_port", getListeningPort()).put("fps", 15).put("default_bitrate", 768)
                        .put("min_bitrate", 384).put("max_bitrate", 1152).put("audio_bitrate", 96).put("key_interval", 2);
                break;
            case "VodInfo.go":
                if (room != null && room.live) {
                    video(d, room.subject, room.screen, room.width, room.height, h).put("type", 1)
                            .put("stream_url", "rtmp://" + h + "/live").put("live_target", "room" + k);
                } else if (room != null || k.matches("\\d+")) {
                    int screen = room != null ? room.screen : 1 + k.charAt(k.length() - 1) % 2;
                    video(d, room != null ? room.subject : "VOD " + k, screen, 0, 0, h).put("type", 2).put("result", room != null ? 3 : 1)
                            .put("vod_url", "http://" + host + "/vod/" + k + ".mp4").put("vod_img", "http://" + host + "/img/vod" + k + ".png");
                } else if (k.startsWith("c")) {
                    d.put("result", 2);
                } else {
                    d.put("result", 0).put("error_msg", "no video " + k);
                }
                break;
            case "RoomHistoryList.go": {
                long ms = Long.parseLong(p.getOrDefault("ms", "0"));
                int ls = Integer.parseInt(p.getOrDefault("ls", "30")), bc = Integer.parseInt(p.getOrDefault("bc", "0"));
                int first = (int) ((ms + 4999) / 5000);
                if (room != null) for (first = 0; first < room.lines.size() && room.lines.get(first).getLong("timestamp") < ms; ) first++;
                JSONArray list = new JSONArray();
                for (int i = Math.max(0, first - bc); i < first + ls; i++) {
                    if (room == null)
                        list.put(new JSONObject().put("msg_type", "io.agora.wm.Message").put("user_string", "viewer" + i % 7)
                                .put("msg", "line " + i + " of " + k).put("timestamp", i * 5000L));
                    else if (i < room.lines.size()) list.put(room.lines.get(i));
                }
                d.put("list", list);
                break;
            }
            case "PushUserDevice.go":
                if (p.getOrDefault("device_id", "").isEmpty()) d.put("result", 0).put("error_msg", "no device_id");
                else tokens.put(Integer.parseInt(p.get("user_key")), p.get("device_id"));
                break;
            case "RoomUserList.go": {
                List<String> users = new ArrayList<>();
                for (Room r : rooms.values())
                    if (users.isEmpty() && r.live && r.users.stream().anyMatch(c -> c.user.equals(p.get("user_key"))))
                        for (Chat c : r.users) users.add(c.user);
                if (users.isEmpty()) d.put("result", 0).put("error_msg", "user " + p.get("user_key") + " is in no room");
                else d.put("room_user_count", users.size()).put("user_list", String.join(",", users));
                break;
            }
            default:
                d.put("result", 0).put("error_msg", "unknown " + name);
        }
    }

    private static JSONObject video(JSONObject d, String subject, int screen, int w, int h, String chatHost) throws JSONException {
        String size = w > 0 && h > 0 ? w + "x" + h : screen == 2 ? "720x1280" : "1280x720";
        return d.put("subject", subject).put("screen_type", screen).put("quality_size", size).put("chat_host", chatHost);
    }

    private synchronized void command(Chat c, String text) {
        received.add(text);
        try {
            JSONObject in = new JSONObject(text), d = in.getJSONObject("data"), r = new JSONObject().put("result", 1);
            String type = in.getString("type");
            Room room = null;
            switch (type) {
                case "io.agora.ws.CreateRoom":
                    leave(c);
                    room = new Room(++lastKey, d, c);
                    rooms.put(room.key, room);
                    // fall through: the host joins its own room
                case "io.agora.ws.JoinRoom":
                    if (room == null) {
                        leave(c);
                        String k = d.optString("vod_key");
                        room = k.matches("\\d{1,9}") ? rooms.get(Integer.parseInt(k)) : null;
                        if (room == null || !room.live) {
                            r.put("result", 0).put("error_msg", "no live room " + k);
                            break;
                        }
                    }
                    c.user = d.optString("user_string");
                    c.room = room;
                    room.users.add(c);
                    r.put("vod_key", room.key).put("user", new JSONObject().put("user_string", c.user).toString())
                            .put("room_user_count", room.users.size()).put("stream_url", "rtmp://" + c.host + "/live").put("live_target", "room" + room.key);
                    push(room, "io.agora.wm.JoinUser", new JSONObject().put("user_string", c.user).put("room_user_count", room.users.size()), c);
                    break;
                case "io.agora.ws.SendRoomMessage":
                    if (c.room == null) {
                        r.put("result", 0).put("error_msg", "not in a room");
                        break;
                    }
                    JSONObject line = new JSONObject().put("user_string", c.user).put("msg", d.getString("msg"))
                            .put("timestamp", System.currentTimeMillis() - c.room.start);
                    push(c.room, "io.agora.wm.Message", line, null);
                    c.room.lines.add(line);
                    break;
                case "io.agora.ws.ByeRoom":
                    leave(c);
                    break;
                default:
                    r.put("result", 0).put("error_msg", "unknown " + type);
            }
            c.send(new JSONObject().put("type", type).put("data", r).toString());
        } catch (JSONException | IOException ignored) {
        }
    }

    /** Takes a socket out of its room: a viewer's leaving is pushed as ExitUser, the host's closes the room. */
    private void leave(Chat c) throws JSONException {
        Room room = c.room;
        if (room == null) return;
        c.room = null;
        room.users.remove(c);
        if (room.host == c) room.live = false;
        push(room, room.host == c ? "io.agora.wm.CloseRoom" : "io.agora.wm.ExitUser",
                new JSONObject().put("user_string", c.user).put("room_user_count", room.users.size()), null);
    }

    private void push(Room room, String msgType, JSONObject data, Chat except) throws JSONException {
        String text = new JSONObject().put("type", "io.agora.wm.System").put("data", data.put("msg_type", msgType)).toString();
        for (Chat c : new ArrayList<>(room.users))
            if (c != except) try { c.send(text); } catch (IOException ignored) { }
    }

    private static String hostName(String host) { return host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", ""); }

    private static Response png(String uri) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, uri.hashCode() + i / 64 * 0x040404);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(out.toByteArray()), out.size());
    }
}
