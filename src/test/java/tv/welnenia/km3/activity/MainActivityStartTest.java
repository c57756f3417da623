package tv.welnenia.km3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher start asks the backend for the init info; a failed answer ends the app with the
 * network toast.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartRequestsInitInfoAndQuitsOnFailure() throws Exception {
        final List<String> requests = new ArrayList<>();
        NanoHTTPD backend = new NanoHTTPD("127.0.0.1", 8000) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    session.parseBody(new HashMap<String, String>());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                synchronized (requests) {
                    requests.add(session.getUri() + " user_key=" + session.getParms().get("user_key"));
                }
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
            }
        };
        backend.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            MainActivity activity = controller.get();

            long end = System.currentTimeMillis() + 10000;
            while (!activity.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            synchronized (requests) {
                assertTrue(requests.toString(), requests.contains("/io/agora/ww/InitInfo.go user_key=0"));
            }
            assertTrue(activity.isFinishing());
            assertEquals("통신상태가 원활하지 않습니다.", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            backend.stop();
        }
    }
}
