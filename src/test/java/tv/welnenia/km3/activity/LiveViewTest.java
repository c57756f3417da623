/*
 * Plays a viewer through a live room against a second chat client. A Broadcaster makes the room,
 * and its vod_key drives the play link. The first test then checks chat loading, messages in both
 * directions, the floating overlay window, ByeRoom on close, and the room exits that later play
 * links cause. The second test holds the chat handshake behind a latch so the phone turns before
 * the room is joined, then reloads the stream just before close and closes twice. Both tests close
 * the broadcaster's own socket and stop the host in finally.
 */
package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.ksyun.media.player.KSYTextureView;


import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J6: a viewer joins a room another client made, gets its chat, talks, floats the video and closes with ByeRoom. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Test
    public void viewerJoinsChatsFloatsAndLeaves() throws Exception {
        AppHost host = new AppHost(true);
        Broadcaster caster = null;
        try {
            MainActivity main = host.start();
            caster = new Broadcaster("live 1");
            host.follow("wappcall://play?type=live&vod_key=" + caster.key);
            // A non-null chat_WV marks that the screen has joined. Its URL carries user_key=0
            // because this test never logs in.
            host.run(5000, () -> host.top() instanceof LiveViewActivity && ((LiveViewActivity) host.top()).chat_WV != null);
            LiveViewActivity live = (LiveViewActivity) host.top();
            String page = "http://api.streamhub.example:8000/app/live/chat?vod_key=" + caster.key + "&user_key=0";
            assertEquals(page, shadowOf(live.chat_WV).getLastLoadedUrl());

            caster.say("hello viewers");
            // A broadcaster's line reaches the page as a javascript:callMsg call carrying the
            // pushed JSON.
            host.run(3000, () -> shadowOf(live.chat_WV).getLastLoadedUrl().contains("hello viewers"));
            assertTrue(shadowOf(live.chat_WV).getLastLoadedUrl().startsWith("javascript:callMsg('{"));

            // The percent-encoded msg is decoded as UTF-8 and sent to the room as SendRoomMessage.
            host.follow("wappcall://talk?msg=%EB%B0%98%EA%B0%80%EC%9B%8C%EC%9A%94");
            assertTrue(host.backend.received().contains("{\"type\":\"io.agora.ws.SendRoomMessage\",\"data\":{\"msg\":\"반가워요\"}}"));

            // The first windown only leads to the overlay permission settings. The second is
            // expected to float the video in a window added through the window manager.
            host.follow("wappcall://windown");
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.outside.get(host.outside.size() - 1).getAction());
            host.follow("wappcall://windown");
            // The floating window is the video view's grandparent, captured before the video is
            // moved back.
            View window = (View) live.videoView.getParent().getParent();
            ShadowWindowManagerImpl overlays = Shadow.extract(live.getWindowManager());
            assertTrue(live.isWindow && overlays.getViews().contains(window));
            // The activity is paused and stopped as when the task goes behind, then the floating
            // window gets two taps. Resuming must put the video back into videoBack_FL and remove
            // the overlay.
            Instrumentation system = ShadowInstrumentation.getInstrumentation(); // the task went behind (moveTaskToBack)
            system.callActivityOnPause(live);
            system.callActivityOnStop(live);
            for (int i = 0; i < 2; i++) {
                window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            }
            system.callActivityOnRestart(live); // and comes to the front again
            system.callActivityOnStart(live);
            system.callActivityOnResume(live);
            assertEquals(live.videoBack_FL, live.videoView.getParent());
            assertFalse(live.isWindow || overlays.getViews().contains(window));

            host.follow("wappcall://close");
            // close ends the screen, leaves the room with ByeRoom and points the centre page at
            // the finish URL of the same room.
            host.run(3000, () -> live.isDestroyed());
            assertTrue(host.backend.received().contains("{\"type\":\"io.agora.ws.ByeRoom\",\"data\":{}}"));
            assertEquals(page.replace("chat", "finish"), shadowOf(main.adapterMain.getWV(1)).getLastLoadedUrl());

            // a VOD link to a key that is live opens the live screen, as the server's type says
            host.follow("wappcall://play?type=vod&vod_key=" + caster.key);
            host.run(5000, () -> host.top() instanceof LiveViewActivity);
            assertTrue(host.top() instanceof LiveViewActivity);
            // switching to a VOD from the live screen leaves the room
            final Broadcaster host2 = caster;
            // The test waits for JoinUser and then clears the pushes, so the ExitUser seen next
            // comes from this switch and not from the earlier leave.
            host.run(3000, () -> host2.pushes.toString().contains("JoinUser"));
            host2.pushes.clear();
            // A play link without a type, to key 12, is expected to open the VOD screen and make
            // the viewer leave the room.
            host.follow("wappcall://play?vod_key=12");
            host.run(3000, () -> host2.pushes.toString().contains("ExitUser"));
            assertTrue(host.top() instanceof VodViewActivity);
            assertTrue(host2.pushes.toString().contains("ExitUser"));
        } finally {
            if (caster != null) {
                caster.close();
            }
            host.stop();
        }
    }

    @Test
    public void aTurnBeforeTheRoomIsJoinedAStreamErrorJustBeforeTheCloseAndASecondCloseEndCleanly() throws Exception {
        AppHost host = new AppHost(true);
        Broadcaster caster = null;
        try {
            host.start();
            caster = new Broadcaster("live 2");
            // the chat socket's handshake waits until the phone has turned, so the screen has not joined the room yet
            CountDownLatch turned = new CountDownLatch(1);
            host.holdConnections("/io/agora/ww/VodInfo.go", turned);
            host.follow("wappcall://play?type=live&vod_key=" + caster.key);
            LiveViewActivity live = (LiveViewActivity) host.top();
            // videoView is still null here, so the turn below must be handled before any video
            // exists.
            assertNull(live.videoView);
            Configuration landscape = new Configuration(live.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            live.onConfigurationChanged(landscape);
            turned.countDown();
            host.run(5000, () -> live.chat_WV != null);

            // the stream breaks (the player reports an error and the screen reloads a second later), and the page closes
            ((KSYTextureView) live.videoView.getChildAt(0)).reload("none", true);
            // The close follows at once, so the screen must already be destroyed when follow
            // returns, even with the reload pending.
            host.follow("wappcall://close");
            assertTrue(live.isDestroyed());
            // a second tap on the page's close, after the screen has ended
            assertTrue(shadowOf(live.chat_WV).getWebViewClient().shouldOverrideUrlLoading(live.chat_WV, "wappcall://close"));
        } finally {
            if (caster != null) {
                caster.close();
            }
            host.stop();
        }
    }
}
