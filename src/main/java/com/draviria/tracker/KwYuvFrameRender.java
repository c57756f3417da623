/*
 * Applies the tracking filter chain to an NV21 frame in place, on the calling thread, using its
 * own EGL context. renderFrame creates the context lazily and, on the first call after onCreate,
 * drives the tracker context's surface callbacks. It then uploads the NV21 bytes to an RGBA
 * texture, optionally tracks faces from the raw bytes, draws through the filter processor,
 * converts the result back to NV21 and copies it over the caller's array. onCreate and onResume
 * only set volatile flags that renderFrame consumes; onDestory releases the GL objects itself.
 */
package com.draviria.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.draviria.sticker.utils.FTBitmapUtils;
import com.draviria.tracker.bean.KwRenderResult;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.KwYuvFrame;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.ActivityChangeCallback;
import com.draviria.tracker.fbo.Nv21ToRgbaFBO;
import com.draviria.tracker.fbo.RgbaToNv21FBO;
import com.draviria.tracker.gles.EglCore;
import com.draviria.tracker.utils.GlUtil;

import java.nio.ByteBuffer;

public class KwYuvFrameRender implements ActivityChangeCallback {

        private Context context;
        private KwFilterProcessor filterProcessor;
        private KwTrackerSettings trackerSettings;
        private KwTrackerContext trackerContext;
        private FTBitmapUtils ftBitmapUtils;

        /**
         * Set by onCreate and cleared by onDestory; renderFrame refuses frames while it is false.
         */
        private volatile boolean isWork;
        private Nv21ToRgbaFBO nv21ToRgbaFBO;
        private RgbaToNv21FBO rgbaToNv21FBO;
        private EglCore eglCore;
        /**
         * Set after the first frame creates the EGL context.
         */
        private volatile boolean isInit;
        /**
         * Raised by onCreate so the next frame runs the surface callbacks on the render thread.
         */
        private volatile boolean isInitSurface;
        /**
         * Raised by onResume; the next frame releases both FBOs before using them.
         */
        private volatile boolean isResetFBO;

        /**
         * Counts frames since the last rotation change, for the skip near the end of renderFrame.
         */
        private int mFrameId ;
        private int mRotation;

        public KwYuvFrameRender(KwFilterProcessor filterProcessor,
                               KwTrackerSettings trackerSettings,
                               KwTrackerContext trackerContext){
            ftBitmapUtils=new FTBitmapUtils();
            this.filterProcessor=filterProcessor;
            this.trackerSettings=trackerSettings;
            this.trackerContext=trackerContext;
        }

        /**
         * Logs the time since start in debug builds and returns the current time, so chained calls
         * each measure one stage.
         */
        private long cost(String desc ,long start){
            if(Config.isDebug){
                Log.d("Tracker", desc+(System.currentTimeMillis()-start));
            }
            return now();
        }
        private long now(){
            return System.currentTimeMillis();
        }

        private Context getContext(){
            return context;
        }
        /**
         * Releases any earlier EglCore before creating a fresh context.
         */
        private void initGLContext(){
            Log.i("tracker","init GL Context");
            if(eglCore!=null){
                eglCore.release();
            }
            eglCore=new EglCore();
            eglCore.createEGLContext();
        }
        /**
         * Nulling the fields makes renderFrame rebuild each FBO at the current frame size.
         */
        private void releaseFBO(){
            if(nv21ToRgbaFBO!=null){
                nv21ToRgbaFBO.release();
                nv21ToRgbaFBO=null;
            }
            if(rgbaToNv21FBO!=null){
                rgbaToNv21FBO.release();
                rgbaToNv21FBO=null;
            }
        }

        /**
         * Returns early with a status result, leaving the caller's bytes unchanged, when the
         * renderer is inactive, the buffer is too small, a texture id is -1, or during the first
         * three frames after start or a rotation change.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public KwRenderResult renderFrame(KwYuvFrame kwYuvFrame){
            ByteBuffer nv21ByteBuffer = kwYuvFrame.getmByteBuffer();
            int w=kwYuvFrame.getWidth();
            int h=kwYuvFrame.getHeight();
            int rotation=kwYuvFrame.getRotation();
            int maxFace=kwYuvFrame.getMaxFaceCount();

            if(Config.isDebug){
                Log.d("tracker","start to renderFrame,w:"+w+",h:"+h+",rotation:"+rotation);
            }
            KwTrackResult result=KwTrackResult.NO_TRACK_RESULT;
            long tt=now();
            long start=tt;
            if (!isWork ){
                Log.e("FtTracker","yuv render is not work");
                return KwRenderResult.RENDER_RESULT_NO_WORK;
            }
            // an NV21 frame holds w*h luma bytes plus w*h/2 chroma bytes
            int len = w*h*3/2;
            // A 640x480 frame needs 640*480*3/2 = 460800 bytes; array() requires an array-backed
            // buffer.
            if(nv21ByteBuffer==null || nv21ByteBuffer.array().length<len){
                Log.e("FtTracker","mByteBuffer == null || mByteBuffer.array().length < len");
                return KwRenderResult.RENDER_RESULT_INVALID_INPUT_BUFFER;
            }


            if(!isInit){
                Log.d("tracker","start to init");
                initGLContext();
                isInit=true;
            }
            if(isInitSurface){
                Log.i("FtTracker","init surface");
                isInitSurface=false;
                // The surface callbacks run here because the GL context now exists on this thread;
                // the preview size is taken from this first frame.
                this.trackerContext.onSurfaceCreated(getContext());
                this.trackerContext.onSurfaceChanged(1000,600,w,h);
            }


            // Created once with the first frame's size; a later frame of another size reuses them
            // until onResume has them dropped here.
            if(isResetFBO){
                isResetFBO=false;
                releaseFBO();
            }
            if(nv21ToRgbaFBO==null){
                Log.i("FtTracker","init nv21ToRgbaFBO");
                nv21ToRgbaFBO=new Nv21ToRgbaFBO(GLES20.GL_TEXTURE_2D,w,h);
                nv21ToRgbaFBO.initialize(getContext());
                GlUtil.checkGlError("int nv21ToRgbaFBO");
            }
            // The caller's own backing array: it is read for conversion and tracking, then
            // overwritten with the filtered frame.
            byte[] data=nv21ByteBuffer.array();
            nv21ToRgbaFBO.copyCameraFrameBuffer(data);
            int textId=nv21ToRgbaFBO.drawFrame(-1, w, h);
            GlUtil.checkGlError("nv21ToRgbaFBO.drawFrame");
            tt=cost("nv21ToRgbaFBO cost:",tt);
            // Tracking reads the original NV21 bytes, not the RGBA texture.
            if(trackerSettings.isNeedTrack()){
                result=filterProcessor.trackFace(data, 1, w, h, maxFace, rotation);
            }
            if(textId==-1){
                Log.e("FtTracker","srcTextureId invalid texture");
                return KwRenderResult.RENDER_RESULT_INVILID_TEXTURE;
            }
            tt=cost("trackFace,ret:"+result.getRetCode()+",cost:",tt);
            // The processor also runs its queued settings and filter swaps during this call.
            int destId=filterProcessor.drawFrame(textId,result);
            GlUtil.checkGlError("onDrawTexture2D");
            if(destId==-1){
                Log.e("FtTracker","destTextId invalid texture");
                return KwRenderResult.RENDER_RESULT_INVILID_TEXTURE;
            }
            if(rgbaToNv21FBO==null){
                Log.i("FtTracker","init rgbaToNv21FBO");
                rgbaToNv21FBO=new RgbaToNv21FBO(GLES20.GL_TEXTURE_2D,w,h);
                rgbaToNv21FBO.initialize(getContext());
                GlUtil.checkGlError("int rgbaToNv21FBO");
            }
            rgbaToNv21FBO.drawFrame(destId, w, h);
            tt=cost("rgbaToNv21FBO cost:",tt);

            // skip the first frames after a rotation change
            if(mRotation!=rotation){
                mRotation=rotation;
                mFrameId=0;
            }
            // Post-increment: with mFrameId reset to 0, frames counted 0, 1 and 2 are ignored, and
            // the fourth frame is the first copied back.
            if(mFrameId++<3){
                return KwRenderResult.RENDER_RESULT_IGNORE_FRAME;
            }
            byte[] newBuff = rgbaToNv21FBO.getBytes();
            // Copies no more than the shorter of the two arrays, so larger converter output cannot
            // overrun the caller's buffer.
            System.arraycopy(newBuff, 0, data, 0, data.length>newBuff.length?newBuff.length:data.length);
            if(Config.isDebug) Log.e("Tracker", "-----------------renderFrame cost:"+(System.currentTimeMillis()-start));
            return new KwRenderResult(result);
        }

    /**
     * Only records state; GL setup is left to the next renderFrame on the render thread.
     */
    @Override
    public void onCreate(Activity activity) {
        this.context=activity;
        this.isWork=true;
        isInitSurface=true;
    }

    @Override
    public void onResume(Activity activity) {
        // Both FBOs are dropped by the next renderFrame, on the thread that owns the GL context,
        // so it rebuilds them with the current frame size.
        isResetFBO=true;
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onDestory(Activity activity) {
            this.isWork=false;
            // Runs on the render thread once renderFrame has been used (see KwTrackerManager).
            releaseFBO();
            if(eglCore!=null){
                eglCore.release();
                eglCore=null;
            }
            this.context=null;
    }
}
