package tv.welnenia.km3.filter;

import android.content.Context;

import com.ksyun.media.streamer.capture.CameraCapture;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * The streamer's image filter that runs each camera texture through the face filter library
 * (KwTrackerWrapper) on the streamer's GL thread.
 */
public class KwfaceFilter extends ImgFilterBase {
    private final Context context;
    /**
     * Null until setKwTrackerWrapper is called; until then frames pass through unchanged.
     */
    private KwTrackerWrapper kwTrackerWrapper;
    /**
     * Starts at 0x0, so the first nonzero frame always reports a size.
     */
    private boolean surfaceCreated = false;
    private int width;
    private int height;

    public KwfaceFilter(Context context, GLRender glRender, CameraCapture cameraCapture) {
        this.context = context;
    }

    public void setKwTrackerWrapper(KwTrackerWrapper kwTrackerWrapper) {
        this.kwTrackerWrapper = kwTrackerWrapper;
    }

    /**
     * true for the front camera: the library flips its face points for it.
     */
    public void setMirror(boolean mirror) {
        // Does nothing before a wrapper is set, and the choice is not remembered for later.
        if (kwTrackerWrapper != null) {
            kwTrackerWrapper.switchCamera(mirror ? 1 : 0);
        }
    }

    /**
     * One frame on the GL thread: the streamer's 2D texture in, the filtered texture out.
     */
    public int onDraw(int texture, int width, int height) {
        if (kwTrackerWrapper == null) {
            return texture;
        }
        // Done inside the first draw, so surface creation runs on the GL thread.
        if (!surfaceCreated) {
            kwTrackerWrapper.onSurfaceCreated(context);
            surfaceCreated = true;
        }
        // Example: a first 720x1280 frame reports 720x1280. Frames of the same size skip this, and
        // a later 1280x720 frame reports again.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            kwTrackerWrapper.onSurfaceChanged(width, height, width, height);
        }
        // Rotation 0: the texture is handed over as the streamer gave it.
        return kwTrackerWrapper.onDrawTexture2D(texture, width, height, 0);
    }
}
