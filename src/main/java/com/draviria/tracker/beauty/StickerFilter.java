/*
 * onDrawFrame first lets TextureOverlayFilter draw the input, then asks the sticker manager for
 * the current sticker textures. From the first tracked face only, it builds a turned rectangle for
 * each sticker and draws it with alpha blending. The owner has to pass in the track result each
 * frame, as FilterGroup does. Without a manager, stickers or a face, the result of the base draw
 * is all that is returned.
 */
package com.draviria.tracker.beauty;

import android.graphics.PointF;

import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.face.IStickerMgr;
import com.draviria.tracker.gles.Graphics;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Draws the input, advances the current stickers' frame textures, and while a face is tracked
 * draws each sticker over the face: centred on its centre landmark (plus its offsets), as wide as
 * the span of its left and right landmarks (plus its width offset), turned with that span.
 */
public class StickerFilter extends TextureOverlayFilter implements FilterAdjustable {
    private IStickerMgr stickerMgr;
    /**
     * Starts as the no-face result, so stickers stay hidden until a result with faces arrives.
     */
    private KwTrackResult trackResult = KwTrackResult.NO_TRACK_RESULT;

    @Override
    public void setStickerMgr(IStickerMgr stickerMgr) {
        this.stickerMgr = stickerMgr;
    }

    public void setTrackResult(KwTrackResult trackResult) {
        this.trackResult = trackResult;
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int result = super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        // Textures load before the face check, so frame textures keep advancing while no face is
        // tracked.
        List<Sticker> stickers = stickerMgr == null ? null : stickerMgr.loadCurrentStickersTexture();
        if (stickers == null || !trackResult.isTrackedFace()) {
            return result;
        }
        // Only the first face gets stickers, even when several are tracked.
        PointF[] points = trackResult.getFaceTrackArrs()[0].getPointsArray();
        for (Sticker sticker : stickers) {
            // A sticker with no texture this frame is skipped.
            if (sticker.getCurrentTexture() == Sticker.NO_TEXTURE) {
                continue;
            }
            // ROTATION_270 gives {0,0,0,1,1,0,1,1}: left-top takes (0,0), left-bottom (0,1),
            // right-top (1,0) and right-bottom (1,1).
            drawQuad(computeVertices(sticker, points), TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, false),
                    Graphics.index, Graphics.colorData, sticker.getCurrentTexture(), Graphics.BlendMode.ALPHA);
        }
        return result;
    }

    private float[] computeVertices(Sticker sticker, PointF[] points) {
        PointF left = points[sticker.getLeftPoint()];
        PointF right = points[sticker.getRightPoint()];
        PointF center = points[sticker.getCenterPoint()];
        // Example with zero offsets: left (100,200) and right (200,200) give faceWidth 100 and an
        // angle of 0, so halfW is 50; a 200x300 frame gives halfH 50*300/200 = 75, so the corners
        // are the centre ±50 and ±75.
        float faceWidth = (float) Math.hypot(right.x - left.x, right.y - left.y);
        float halfW = (faceWidth + sticker.getWidthXOffset(faceWidth)) / 2f;
        // Math.max keeps a frameWidth of 0 from dividing by zero.
        float halfH = halfW * sticker.getFrameHeight() / Math.max(1, sticker.getFrameWidth())
                + sticker.getHeightYOffset(faceWidth) / 2f;
        float cx = center.x + sticker.getXOffset(faceWidth);
        float cy = center.y + sticker.getYOffset(faceWidth);
        // The angle of the left-to-right span in image pixels, so the sticker turns with the face.
        double angle = Math.atan2(right.y - left.y, right.x - left.x);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // left-top, left-bottom, right-top, right-bottom, as the strip and texture coordinates take them
        float[][] corners = {{-halfW, -halfH}, {-halfW, halfH}, {halfW, -halfH}, {halfW, halfH}};
        // Four vertices with three floats each; only x and y are written, so each third value
        // stays 0.
        float[] position = new float[12];
        for (int i = 0; i < 4; i++) {
            // Rotates each corner offset by the angle, then moves it to the sticker's centre.
            float x = cx + corners[i][0] * cos - corners[i][1] * sin;
            float y = cy + corners[i][0] * sin + corners[i][1] * cos;
            // The corners are in input-image pixels, so the input size goes along for the
            // conversion to the coordinates the quad is drawn in.
            PointF p = Graphics.translatScreenPoint(new PointF(x, y), mIntputWidth, mIntputHeight);
            position[i * 3] = p.x;
            position[i * 3 + 1] = p.y;
        }
        return position;
    }
}
