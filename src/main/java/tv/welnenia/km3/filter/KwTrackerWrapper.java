/*
 * Holds one face-tracking manager, built in the constructor for the given camera facing, and
 * passes calls through to it. The activity's lifecycle events map to onCreate, onResume, onPause
 * and onDestroy. The GL calls come from the render thread; KwfaceFilter calls onSurfaceCreated
 * once, then onSurfaceChanged when the frame size changes, before each onDrawTexture2D.
 * initUIEventListener returns a control-panel listener that applies beauty, sticker and slider
 * changes to the manager. It also tells a UIClickListener about sticker changes and the panel
 * closing.
 */
package tv.welnenia.km3.filter;

import android.app.Activity;
import android.content.Context;

import com.draviria.tracker.KwTrackerManager;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.ui.KwControlView;

/**
 * The broadcast screen's bridge to the face filter library: builds the KwTrackerManager for the
 * camera in use, forwards the screen's lifecycle and the filter's frames to it, and turns the
 * control panel's events into its calls.
 */
public class KwTrackerWrapper {

    /**
     * The listener from initUIEventListener calls only onSetSticker and onCloseCtrolView of these
     * four callbacks.
     */
    public interface UIClickListener {
        void onCloseCtrolView();

        void onSetSticker();

        void onSwitchCamera();

        void onTakeShutter();
    }

    /**
     * One manager per wrapper; a camera change goes through switchCamera on this same manager
     * instead of building a new one.
     */
    private final KwTrackerManager mKwTrackerManager;

    /**
     * @param cameraFacing the streamer's camera facing (0 back, 1 front)
     * @param screenType   BroadcastView.SCREEN_TYPE_LAND (1) or SCREEN_TYPE_PORT (2)
     */
    public KwTrackerWrapper(Context context, int cameraFacing, int screenType) {
        // The settings give the manager its starting camera facing; later changes come through
        // switchCamera.
        mKwTrackerManager = new KwTrackerManager(context)
                .setTrackerSetting(new KwTrackerSettings().setCameraFaceId(cameraFacing))
                .build();
    }

    public void onCreate(Activity activity) {
        mKwTrackerManager.onCreate(activity);
    }

    public void onResume(Activity activity) {
        mKwTrackerManager.onResume(activity);
    }

    public void onPause(Activity activity) {
        mKwTrackerManager.onPause(activity);
    }

    public void onDestroy(Activity activity) {
        mKwTrackerManager.onDestory(activity);
    }

    public void onSurfaceCreated(Context context) {
        mKwTrackerManager.onSurfaceCreated(context);
    }

    public void onSurfaceChanged(int width, int height, int previewWidth, int previewHeight) {
        // KwfaceFilter passes the frame size for both the surface and the preview pair.
        mKwTrackerManager.onSurfaceChanged(width, height, previewWidth, previewHeight);
    }

    /**
     * Runs the 2D texture through the face filters on the GL thread; returns the texture to draw.
     */
    public int onDrawTexture2D(int texture, int width, int height, int rotation) {
        // KwfaceFilter always passes rotation 0 and uses the returned texture id in place of its
        // input.
        return mKwTrackerManager.onDrawTexture2D(texture, width, height, rotation);
    }

    public void switchCamera(int cameraFacing) {
        // Uses the same 0 back, 1 front values as the constructor; KwfaceFilter.setMirror maps
        // true to 1.
        mKwTrackerManager.switchCamera(cameraFacing);
    }

    public KwControlView.OnEventListener initUIEventListener(final UIClickListener uiClickListener) {
        return new KwControlView.OnEventListener() {
            @Override
            public void onStickerChanged(StickerConfig stickerConfig) {
                // The sticker is switched before the UI is told, so the callback runs with the new
                // sticker already set.
                mKwTrackerManager.switchSticker(stickerConfig);
                uiClickListener.onSetSticker();
            }

            @Override
            public void onBeautyEnabled(boolean enabled) {
                mKwTrackerManager.setBeautyEnabled(enabled);
            }

            @Override
            public void onBeauty2Enabled(boolean enabled) {
                mKwTrackerManager.setBeauty2Enabled(enabled);
            }

            @Override
            public void onBeautyFaceEnabled(boolean enabled) {
                mKwTrackerManager.setBeautyFaceEnabled(enabled);
            }

            @Override
            public void onBeautyValue(int type, int progress) {
                // Each slider type goes to its own setter with progress unchanged; a type not
                // listed here is ignored.
                switch (type) {
                    case KwControlView.SKIN_WHITENING:
                        mKwTrackerManager.setSkinWhitening(progress);
                        break;
                    case KwControlView.SKIN_BLEMISH_REMOVAL:
                        mKwTrackerManager.setSkinBlemishRemoval(progress);
                        break;
                    case KwControlView.SKIN_TENDERNESS:
                        mKwTrackerManager.setSkinTenderness(progress);
                        break;
                    case KwControlView.SKIN_SATURATION:
                        mKwTrackerManager.setSkinSaturation(progress);
                        break;
                    case KwControlView.EYE_MAGNIFYING:
                        mKwTrackerManager.setEyeMagnifying(progress);
                        break;
                    case KwControlView.CHIN_SLIMING:
                        mKwTrackerManager.setChinSliming(progress);
                        break;
                }
            }

            @Override
            public void onClose() {
                // Only tells the UI; no manager setting changes when the panel closes.
                uiClickListener.onCloseCtrolView();
            }
        };
    }
}
