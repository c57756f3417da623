/*
 * Draws the input frame through the overlay base filter and then composites a blend image on top
 * of it on every frame. The image and its normalized rectangle come from the blend settings. A
 * newly polled image replaces the stored texture and rectangle; otherwise the texture uploaded
 * earlier is drawn again. The rectangle is scaled to pixels, its corners are rotated by the camera
 * orientation and mirrored vertically for the front camera. They are then mapped to screen
 * coordinates and drawn as an alpha-blended quad through drawQuad.
 */
package com.draviria.tracker.beauty;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;

import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.bean.BlendImage;
import com.draviria.tracker.bean.KwBlendImageSettings;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.gles.Graphics;
import com.draviria.tracker.gles.LoadTextureUtils;
import com.draviria.tracker.utils.FTMathUtils;

import java.nio.FloatBuffer;

public class BlendImageFilter extends TextureOverlayFilter {

    private KwBlendImageSettings blendSettings;
    private KwTrackerSettings trackerSettings;

    public BlendImageFilter(KwTrackerSettings settings, KwBlendImageSettings blendSettings) {
        trackerSettings = settings;
        this.blendSettings = blendSettings;
    }

    /**
     * For 90 or 270 degrees the input width and height swap roles before scaling; an input of
     * 1280x720 at 90 degrees with left 0.25 gives x = 0.25 * 720 = 180.
     */
    private RectF getBlendRectInPixels(int rotation) {
        int imgWidth = mIntputWidth;
        int imgHeight = mIntputHeight;
        if (rotation == 90 || rotation == 270) {
            imgWidth = mIntputHeight;
            imgHeight = mIntputWidth;
        }
        RectF normalizedRect = blendSettings.getBlendRect();
        return new RectF(normalizedRect.left * imgWidth, normalizedRect.top * imgHeight,
                normalizedRect.right * imgWidth, normalizedRect.bottom * imgHeight);
    }

    private void drawBlendImage() {
        // A polled image is consumed once: its bitmap is uploaded in place of the previous
        // texture, and its rect and the new texture id are stored back so later frames keep
        // drawing it.
        BlendImage image = blendSettings.pollImage();
        int textureID = blendSettings.getBlendImageTexture();
        if (image!=null) {
            textureID = loadBlendTexture(image.bitmap,textureID);
            blendSettings.setBlendRect(image.rect);
            blendSettings.setBlendImageTexture(textureID);
        }
        // A texture id of -1 means there is nothing to draw, and an id that GL does not recognise
        // as a texture is logged and skipped as well.
        if(textureID==-1){
            return;
        }
        if (!GLES20.glIsTexture(textureID)) {
            Log.d("tracker","textureID is invalid,value:"+textureID);
            return;
        }
        int rotation = trackerSettings.getCameraOrientation();
        RectF r = getBlendRectInPixels(rotation);
        float position[] = computeVertices(r,rotation, trackerSettings.getCameraFaceId()==Camera.CameraInfo.CAMERA_FACING_FRONT);
        // 绘制道具
        drawQuad(position, TextureRotationUtil.getRotation(Rotation.ROTATION_270,false,false),
                Graphics.index, Graphics.colorData, textureID, Graphics.BlendMode.ALPHA);
    }

    /**
     * Rotation uses the unswapped input width and height, and the front camera flip is y' =
     * imgHeight - y, so a corner at y = 100 in a 720-high frame moves to 620; the returned corners
     * are in the order left-top, left-bottom, right-top, right-bottom with z = 0, which the
     * texture coordinates passed alongside must follow.
     */
    private float[] computeVertices(RectF pixelRect, int orientation, boolean isFrontCamera) {
        // rotate the rect corners to the camera orientation, flip y for the front camera,
        // then map them to screen coordinates
        float imgWidth = mIntputWidth;
        float imgHeight = mIntputHeight;


        PointF leftTop = new PointF(pixelRect.left, pixelRect.top);
        PointF rightTop = new PointF(pixelRect.right, pixelRect.top);
        PointF leftBottom = new PointF(pixelRect.left, pixelRect.bottom);
        PointF rightBottom = new PointF(pixelRect.right, pixelRect.bottom);
        int imageOrientation = FTMathUtils.getRotationFaceUpToOrientationByDegree(orientation);
        FTMathUtils.RotateResult rotate = FTMathUtils.createRotation(imageOrientation, mIntputWidth, mIntputHeight);
        PointF rotatedLeftTop = rotate.rotate(leftTop);
        PointF rotatedLeftBottom = rotate.rotate(leftBottom);
        PointF rotatedRightTop = rotate.rotate(rightTop);
        PointF rotatedRightBottom = rotate.rotate(rightBottom);
        if (isFrontCamera) {
            rotatedLeftTop.y = imgHeight - rotatedLeftTop.y;
            rotatedLeftBottom.y = imgHeight - rotatedLeftBottom.y;
            rotatedRightTop.y = imgHeight - rotatedRightTop.y;
            rotatedRightBottom.y = imgHeight - rotatedRightBottom.y;
        }
        PointF screenLeftTop = Graphics.translatScreenPoint(rotatedLeftTop, imgWidth, imgHeight);
        PointF screenRightTop = Graphics.translatScreenPoint(rotatedRightTop, imgWidth, imgHeight);
        PointF screenLeftBottom = Graphics.translatScreenPoint(rotatedLeftBottom, imgWidth, imgHeight);
        PointF screenRightBottom = Graphics.translatScreenPoint(rotatedRightBottom, imgWidth, imgHeight);
        float position[] = {screenLeftTop.x, screenLeftTop.y, 0.0f,
                screenLeftBottom.x, screenLeftBottom.y, 0.0f,
                screenRightTop.x, screenRightTop.y, 0.0f,
                screenRightBottom.x, screenRightBottom.y, 0.0f};
        return position;
    }
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer,
                           FloatBuffer textureBuffer) {
        // The base frame is drawn first so the blend quad lands on top of it; the base filter's
        // return value is passed through unchanged, and the elapsed time is logged only in debug
        // builds.
        int result = super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        long time = System.currentTimeMillis();
        drawBlendImage();
        if (Config.isDebug) {
            Log.i("FtTracker", "draw Image cost:" + (System.currentTimeMillis() - time));
        }
        return result;
    }

    /**
     * The old texture is deleted before the new upload; for a null or recycled bitmap nothing is
     * deleted and the old id comes back unchanged.
     */
    public int loadBlendTexture(Bitmap image, int oldTexture) {
        if (image != null && !image.isRecycled()) {
            GLES20.glDeleteTextures(1, new int[]{oldTexture}, 0);
            int texture = LoadTextureUtils.loadTexture(image, -1);
            Log.d("FtTracker", "load image texture:" + texture + ",img w:" + image.getWidth() + ",h:" + image.getHeight());
            return texture;
        } else {
            Log.e("FtTracker", "load image is null");
            return oldTexture;
        }
    }

}
