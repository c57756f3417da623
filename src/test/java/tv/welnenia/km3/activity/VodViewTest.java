/*
 * Drives VodViewActivity through links the front WebView would follow. It then advances
 * Robolectric's main looper one second at a time to see when stored chat history lines are marked
 * set and handed to the chat page. open follows a link and waits for a new VOD screen whose
 * history names the opened key. history and text read APP_DATA's shared chat list, and play
 * records, per second, the lines that newly became set. Because APP_DATA is a singleton, these
 * helpers read the history of the VOD opened last.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.CHAT_DATA;

/**
 * J5: a VOD from the main page's link: VodInfo's URL plays, its chat history reaches the page in time, a seek refetches,
 * another VOD replaces its history; VodInfo's "converting" answer is shown and an ended live's answer opens its VOD.
 */
@RunWith(RobolectricTestRunner.class)
public class VodViewTest {
    @Test
    public void vodLinkPlaysWithHistoryInTimeSeekAndSwitch() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            VodViewActivity vod = open(host, "wappcall://play?type=vod&vod_key=77");
            // getVideoURIString is the URI the VideoView was given, which must be VodInfo's
            // vod_url for key 77.
            assertEquals("http://api.streamhub.example:8000/vod/77.mp4", shadowOf(vod.vod_VV).getVideoURIString());
            // The lines come 5 s apart, and each must reach the page one second past its time: 0
            // s, 5 s and 10 s show at 1s, 6s and 11s. play stops once the position reaches 12000
            // ms.
            assertEquals(Arrays.asList("1s: line 0 of 77", "6s: line 1 of 77", "11s: line 2 of 77"), play(vod, 12000));
            // The second argument is the whole second reached, which is 12 after play stopped at
            // 12000 ms.
            assertEquals("javascript:playinfo(600,12)", shadowOf(vod.chat_WV).getLastLoadedUrl());

            // playset is the page's seek link, and duration is the target in whole seconds, so 300
            // asks for 300000 ms.
            shadowOf(vod.chat_WV).getWebViewClient().shouldOverrideUrlLoading(vod.chat_WV, "wappcall://playset?duration=300");
            // Waits until the history holds lines again, so the refetch below has been answered.
            host.run(3000, () -> !history().isEmpty());
            // The parameters are listed sorted by name. ms is the seek point in milliseconds, and
            // ls and bc are the line counts asked for after and before it.
            assertTrue(host.backend.received().contains("/io/agora/ww/RoomHistoryList.go {bc=5, ls=30, ms=300000, vod_key=77}"));
            assertEquals(Arrays.asList("301s: line 55 of 77, line 56 of 77, line 57 of 77, line 58 of 77, line 59 of 77, line 60 of 77",
                    "306s: line 61 of 77"), play(vod, 307000));

            // This link has no type and puts its key after '&'. It must still open VOD 78 and
            // replace the history of 77.
            vod = open(host, "wappcall://play&vod_key=78");
            assertEquals("http://api.streamhub.example:8000/vod/78.mp4", shadowOf(vod.vod_VV).getVideoURIString());
            // history() puts a space before each line, hence the leading space; the first line
            // must now belong to 78.
            assertTrue(history(), history().startsWith(" line 0 of 78"));
            host.follow("wappcall://close");
            // Closing the VOD screen asks the main page to refresh through live_refresh().
            assertEquals("javascript:live_refresh();", shadowOf(host.page()).getLastLoadedUrl());
        } finally {
            host.stop();
        }
    }

    @Test
    public void convertingShowsItsMessageAndAnEndedLiveOpensItsVod() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            // A key starting with c is answered as still converting: the app shows a toast and
            // stays on the main screen.
            host.follow("wappcall://play?type=vod&vod_key=c5");
            assertEquals("영상을 변환중입니다.", ShadowToast.getTextOfLatestToast());
            assertTrue(host.top() instanceof MainActivity);

            // a broadcaster makes room 1001 and leaves it: VodInfo answers 3 with the room's VOD
            WebSocketClient broadcaster = new WebSocketClient(URI.create("ws://127.0.0.1:8000/wsock")) {
                @Override
                public void onOpen(ServerHandshake h) {
                    send("{\"type\":\"io.agora.ws.CreateRoom\",\"data\":{\"subject\":\"ended\"}}");
                }

                @Override
                public void onMessage(String m) {
                    // The server's answer to CreateRoom triggers the ByeRoom, so the room ends
                    // right after it starts and its key is no longer live.
                    if (m.contains("CreateRoom")) {
                        send("{\"type\":\"io.agora.ws.ByeRoom\",\"data\":{}}");
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) { }

                @Override
                public void onError(Exception e) { }
            };
            // connectBlocking only waits for the handshake. The room commands run on the client's
            // own thread, so the next line polls received() for the ByeRoom.
            broadcaster.connectBlocking();
            host.run(3000, () -> host.backend.received().contains("{\"type\":\"io.agora.ws.ByeRoom\",\"data\":{}}"));
            broadcaster.closeBlocking();
            // 1001 is the first key handed out after lastKey starts at 1000, so it names the room
            // just ended.
            host.follow("wappcall://play?type=vod&vod_key=1001");
            // The ended room's answer opens the VOD screen, whose URL is the room's VOD.
            VodViewActivity vod = (VodViewActivity) host.top();
            assertEquals("http://api.streamhub.example:8000/vod/1001.mp4", shadowOf(vod.vod_VV).getVideoURIString());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aPlaysetValueThatIsNoWholeSecondIsIgnoredAndOneWithMoreParametersSeeks() throws Exception {
        AppHost host = new AppHost(true);
        try {
            host.start();
            VodViewActivity vod = open(host, "wappcall://play?type=vod&vod_key=77");
            // Two seconds of playback give the page a playinfo call for the next assertion to
            // compare against.
            play(vod, 2000);
            WebView page = vod.chat_WV;
            String before = shadowOf(page).getLastLoadedUrl();
            // 1m30s is not a whole number of seconds, so the page's last URL must stay as it was.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wappcall://playset?duration=1m30s");
            assertEquals(before, shadowOf(page).getLastLoadedUrl());
            // The extra parameter after duration does not stop the seek, and 90 becomes the second
            // passed to playinfo.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wappcall://playset?duration=90&from=chat");
            assertEquals("javascript:playinfo(600,90)", shadowOf(page).getLastLoadedUrl());
        } finally {
            host.stop();
        }
    }

    /** The front page follows the link; runs until a new VOD screen is in front with its chat history. */
    private static VodViewActivity open(AppHost host, String url) {
        WebView page = host.page();
        // The front activity is kept so the wait below needs a new screen. When switching from 77
        // to 78, the VOD screen already in front does not count.
        Object before = host.top();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        host.run(5000, () -> host.top() != before && host.top() instanceof VodViewActivity);
        // The key is the text after the URL's last '='. Stored lines end in "of <key>", so this
        // wait lasts until the new VOD's history is in APP_DATA.
        String key = "of " + url.substring(url.lastIndexOf('=') + 1);
        host.run(3000, () -> history().endsWith(key));
        return (VodViewActivity) host.top();
    }

    /** The stored chat history's lines, as the page would show them. */
    private static String history() {
        StringBuilder out = new StringBuilder();
        // The shared list is read on each call, so callers see it after a seek or a switch has
        // replaced it.
        for (CHAT_DATA line : APP_DATA.getInstance().getVodChatDatas()) {
            out.append(' ').append(text(line));
        }
        return out.toString();
    }

    private static String text(CHAT_DATA line) {
        // Takes the msg value out of the stored JSON text. If no msg field matches, replaceAll
        // returns jsonSTR unchanged.
        return line.jsonSTR.replaceAll(".*\"msg\":\"([^\"]*)\".*", "$1");
    }

    /**
     * Plays on second by second (one tick each) up to the position; lists, with the second, the lines handed to the page
     * in that second (the page's last call names the newest of them).
     */
    private static List<String> play(VodViewActivity vod, int untilMs) {
        List<String> handed = new ArrayList<>();
        Set<CHAT_DATA> seen = new HashSet<>();
        // The position is checked before each tick, so nothing runs if the VideoView is already at
        // untilMs.
        while (vod.vod_VV.getCurrentPosition() < untilMs) {
            // Moves the main looper's clock one second, running what the activity posted for that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder lines = new StringBuilder();
            for (CHAT_DATA line : APP_DATA.getInstance().getVodChatDatas()) {
                // seen.add is false for lines already reported, so each line is listed only in the
                // first second it is found set.
                if (line.isSet && seen.add(line)) {
                    lines.append(lines.length() == 0 ? "" : ", ").append(text(line));
                }
            }
            String page = shadowOf(vod.chat_WV).getLastLoadedUrl();
            // A second whose last page call is callMsg must have set new lines, and the line that
            // call names must be the last of them.
            if (page.startsWith("javascript:callMsg('")) {
                assertTrue(page, lines.toString().endsWith(page.replaceAll(".*(line \\d+ of \\d+).*", "$1")));
            }
            if (lines.length() > 0) {
                // The position is cut to whole seconds, so 12000 ms is written as 12s.
                handed.add(vod.vod_VV.getCurrentPosition() / 1000 + "s: " + lines);
            }
        }
        return handed;
    }

}
