/*
 * Checks under Robolectric that building a StreamView in the test application fails with the
 * expected message for the package name the environment reports.
 */
package kr.solsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.opengl.GLSurfaceView;

import kr.solsavel.common.BQ_DATA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamViewTest {

    // K6: the licence check refuses this app's package name, so no StreamView is made.
    @Test
    public void refusesThisAppsPackage() {
        Context context = RuntimeEnvironment.getApplication();
        // Pins the package name first, so a change in the test environment fails here and not as a
        // message mismatch below.
        assertEquals("tv.k_l.rnxtv", context.getPackageName());
        try {
            new StreamView(context, new BQ_DATA(), new GLSurfaceView(context));
            fail("StreamView accepted " + context.getPackageName());
        } catch (Exception e) {
            assertEquals("사용 권한이 없습니다.", e.getMessage());
        }
    }
}
