// Stand-in for the native face-detection engine: checks the frame it is given and finds no face.
package com.draviria.tracker;

import android.app.Activity;

import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.result_68_t;

public class KwFaceTracker {
    private boolean ready;

    public KwFaceTracker(String licensePath) {
    }

    /** 0 when ready, -1 without an activity. */
    public int init(Activity activity) {
        ready = activity != null;
        return ready ? 0 : -1;
    }

    /**
     * Code 0 for a usable frame (NV21 w*h*3/2 or RGBA w*h*4 bytes), -1 for a short or missing one,
     * -2 before init; never a face.
     */
    public KwTrackResult track(byte[] image, int texId, int maxFaceCount, int width, int height, int rotation, boolean nv21) {
        int needed = nv21 ? width * height * 3 / 2 : width * height * 4;
        int code = !ready ? -2 : (image == null || width <= 0 || height <= 0 || image.length < needed) ? -1 : 0;
        return new KwTrackResult(code, new result_68_t[0], (rotation % 4 + 4) % 4);
    }

    public void destory() {
        ready = false;
    }
}
