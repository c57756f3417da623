/*
 * Runs a GPU filter chain over camera textures and can feed it face-tracking results. Setters and
 * filter changes are not applied where they are called. They are queued as Runnables on drawQueue
 * and run by the thread that next calls drawFrame, before the filter draws; endDrawQueue runs
 * after the draw. processFrame tracks a face through the FBO binder and then calls drawFrame. The
 * surface lifecycle callbacks forward to both FBO helpers and record the surface and preview sizes
 * for the filter. On surface creation they also queue a sticker release followed by a freshly
 * assembled filter group.
 */
package com.draviria.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.draviria.filter.filter.base.FilterGroup;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.Rotation;
import com.draviria.tracker.beauty.BeautyAdjustFilter;
import com.draviria.tracker.beauty.BeautySkinFilter;
import com.draviria.tracker.beauty.EyeEnlargeFilter;
import com.draviria.tracker.beauty.FilterAdjustable;
import com.draviria.tracker.beauty.HalfPinchFilter;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.DefaultActivitySurfaceChangeCallback;
import com.draviria.tracker.face.IStickerMgr;
import com.draviria.tracker.fbo.FrameBufferBinder;
import com.draviria.tracker.fbo.FrameBufferHelper;
import com.draviria.tracker.utils.GlUtil;
import com.draviria.tracker.utils.TextureCubeUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class KwFilterProcessor extends DefaultActivitySurfaceChangeCallback{
    /**
     * Created in the constructor with the license path, initialized in onCreate, handed to the FBO
     * binder there and released in onDestory; trackFace also calls it directly.
     */
    public KwFaceTracker faceTracker;
    private TextureCubeUtils textureCube;
    /**
     * After construction this is replaced only by switchFilter, which runs from drawQueue inside
     * drawFrame, before the filter is read for drawing.
     */
    private GPUImageFilter filter;
    /**
     * All four sizes stay zero until onSurfaceChanged; updateFilterSize passes them to the current
     * filter and to every filter installed later.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Work for the drawing thread, drained at the start of drawFrame; each queue is its own lock,
     * so posts from other threads are serialized with draining.
     */
    private final Queue<Runnable> drawQueue;
    /**
     * Drained after the filter has drawn, within the same drawFrame call.
     */
    private final Queue<Runnable> endDrawQueue;
    private FrameBufferHelper fboHelper;
    /**
     * Performs face tracking for processFrame and holds the camera face id.
     */
    private FrameBufferBinder fboFilterHelper;
    private IStickerMgr stickerMgr;
    /**
     * Supplies the filter list built on each onSurfaceCreated.
     */
    private KwFilterAssembler filterAssembler;
    private FaceTracedListener faceTracedListener;
    /**
     * Told once per drawFrame whether the result carries a tracked face, before any queued work
     * runs.
     */
    interface FaceTracedListener{
        void onFaceTraced(boolean isTraced);
    }
    /**
     * cameraFaceId goes straight to the FBO binder here; later changes go through setCameraFaceId.
     * A null initial filter must be replaced through setFilter before the first drawFrame, because
     * drawFrame draws with it unconditionally.
     */
    public KwFilterProcessor(GPUImageFilter filter, int cameraFaceId, IStickerMgr stickerMgr, String licensePath,
                             KwFilterAssembler filterAssembler,FaceTracedListener faceTracedListener) {
        this.filter = filter;
        this.drawQueue = new LinkedList<>();
        this.endDrawQueue=new LinkedList<>();
        this.textureCube = new TextureCubeUtils();
        this.fboHelper=new FrameBufferHelper();
        fboFilterHelper=new FrameBufferBinder();
        fboFilterHelper.setCameraFaceId(cameraFaceId);
        this.stickerMgr=stickerMgr;
        this.filterAssembler=filterAssembler;
        this.faceTracedListener=faceTracedListener;
        faceTracker=new KwFaceTracker(licensePath);
    }
    /**
     * Queued rather than run now, so the stickers the manager reports at drain time are released
     * on the drawing thread, ahead of any work queued after this.
     */
    private void releaseStickers(){
        postToDraw(new Runnable() {
            @Override
            public void run() {
                for(Sticker sticker:stickerMgr.getCurrentStickers()){
                    sticker.release();
                }
            }
        });
    }

    protected void postToEndDraw(Runnable runnable){
        synchronized (endDrawQueue){
            endDrawQueue.add(runnable);
        }
    }

    public void postToDraw(Runnable runnable){
        synchronized (drawQueue){
            drawQueue.add(runnable);
        }
    }
    /**
     * Drains in FIFO order while holding the queue's lock, so a post from another thread waits
     * until the drain ends, while runnables the draining thread adds meanwhile are still run in
     * this pass.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }
    /**
     * Gives the filter both the output surface size and the camera preview size; skipped while no
     * filter is set.
     */
    private void updateFilterSize(){
        if(filter !=null){
            filter.onDisplaySizeChanged(this.mSurfaceWidth, this.mSurfaceHeight);
            filter.onInputSizeChanged(this.mPreviewWidth, this.mPreviewHeight);
        }
    }
    /**
     * Swaps in the new filter before destroying the old one, then initializes it, makes its
     * program current and reapplies the stored sizes, since a fresh filter has none of them. Only
     * reached from a drawQueue runnable, so it runs on the drawing thread.
     */
    private void switchFilter(GPUImageFilter newFilter) {
        GPUImageFilter oldFilter = this.filter;
        this.filter = newFilter;
        if(oldFilter != null) {
            oldFilter.destroy();
        }
        this.filter.init();
        GLES20.glUseProgram(this.filter.getProgram());
        this.updateFilterSize();
    }

    /**
     * Draws through the plain FBO helper, bypassing both the filter chain and tracking.
     */
    public int drawTexture(int textureId,int width,int height){
        return fboHelper.drawTexture(textureId,width,height);
    }
    /**
     * Tracking happens only when requested; otherwise the filters get NO_TRACK_RESULT. Returns
     * whatever texture id drawFrame reports, and logs the draw time in debug builds.
     */
    public int processFrame(int srcTextureId,int srcWidth,int srcHeight,int rotation,boolean isNeedTrackFace) {
        KwTrackResult result= KwTrackResult.NO_TRACK_RESULT;
        if(isNeedTrackFace){
            result=fboFilterHelper.trackFace(srcTextureId,srcWidth,srcHeight,rotation);
        }
        long t=System.currentTimeMillis();
        int fId=drawFrame(srcTextureId,result);
        if(Config.isDebug){
            Log.i("FtTracker","draw cost:"+(System.currentTimeMillis()-t));
        }
        return fId;
    }
    /**
     * Order matters: queued settings and filter swaps run first so they affect this frame, the
     * group receives the tracking result before it draws, and end-of-draw work runs only after the
     * output id is known.
     */
    public int drawFrame(int textId,KwTrackResult result) {
        if(this.faceTracedListener!=null){
            faceTracedListener.onFaceTraced(result.isTrackedFace());
        }
        this.runAll(this.drawQueue);
        if(this.filter instanceof FilterGroup){
            ((FilterGroup) this.filter).setTrackResult(result);
        }
        int fId= this.filter.onDrawFrame(textId, this.textureCube.getmGLCubeBuffer(), this.textureCube.getmGLTextureBuffer());
        // a filter group reports 1 and keeps its result texture itself
        if(fId==1) {
            if (this.filter instanceof FilterGroup) {
                fId=((FilterGroup) this.filter).getOutputTextureId();
            }
        }
        this.runAll(this.endDrawQueue);
        return fId;
    }

    /**
     * Rotation is passed in quarter turns, so 270 degrees becomes 3; tracking runs synchronously
     * on the calling thread.
     */
    public KwTrackResult trackFace(byte[] nv21Bytes, int texId, int w, int h, int maxFaceCount, int rotation){
        return faceTracker.track(nv21Bytes,texId,
                maxFaceCount, w, h, rotation/90, true );

    }
    /**
     * Like the other setters below, this only queues the change. It applies at the next drawFrame,
     * and only if the current filter is a FilterGroup holding the matching filter class; otherwise
     * it is dropped without notice.
     */
    public void setBigEyeScale(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(EyeEnlargeFilter.class);
                    if(groupFilter!=null){
                        ((EyeEnlargeFilter) groupFilter).setScale(value);
                    }
                }
            }
        });
    }
    public void setThinFaceScale(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(HalfPinchFilter.class);
                    if(groupFilter!=null){
                        ((HalfPinchFilter) groupFilter).setThinParam(value);
                    }
                }
            }
        });
    }
    public void setBeautyLevel(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(BeautySkinFilter.class);
                    if(groupFilter!=null){
                        ((BeautySkinFilter) groupFilter).setLevel(value);
                    }
                }
            }
        });
    }

    /**
     * setDermabrasion, setWhite, setPink and setSaturated all address the group's
     * BeautyAdjustFilter, each through a different setter.
     */
    public void setDermabrasion(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(BeautyAdjustFilter.class);
                    if(groupFilter!=null){
                        ((BeautyAdjustFilter) groupFilter).setSmooth(value);
                    }
                }
            }
        });
    }

    public void setWhite(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(BeautyAdjustFilter.class);
                    if(groupFilter!=null){
                        ((BeautyAdjustFilter) groupFilter).setHue(value);
                    }
                }
            }
        });
    }
    public void setPink(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(BeautyAdjustFilter.class);
                    if(groupFilter!=null){
                        ((BeautyAdjustFilter) groupFilter).setRouge(value);
                    }
                }
            }
        });
    }
    public void setSaturated(final float value){
        this.postToDraw(new Runnable() {
            @Override
            public void run() {
                if(filter instanceof FilterGroup){
                    GPUImageFilter groupFilter=((FilterGroup) filter).getFilter(BeautyAdjustFilter.class);
                    if(groupFilter!=null){
                        ((BeautyAdjustFilter) groupFilter).setSaturation(value);
                    }
                }
            }
        });
    }

    /**
     * Applied at the next drawFrame rather than at once.
     */
    public void setCameraFaceId(final int cameraFaceId){
        this.postToDraw(new Runnable() {
            public void run() {
                fboFilterHelper.setCameraFaceId(cameraFaceId);
            }
        });
    }

    /**
     * The filter must be non-null, because its class name is logged immediately, before the switch
     * is queued.
     */
    public void setFilter(final GPUImageFilter filter) {
        Log.i("Tracker","set filter:"+filter.getClass().getName());
        this.postToDraw(new Runnable() {
            public void run() {
                switchFilter(filter);
            }
        });
    }

    /**
     * Adjustable filters get the shared sticker manager now, on the calling thread; the group
     * itself is installed only at the next drawFrame.
     */
    public void setFilterList(List<GPUImageFilter> filters) {
        for(GPUImageFilter filter:filters){
            if(filter instanceof FilterAdjustable){
                ((FilterAdjustable) filter).setStickerMgr(this.stickerMgr);
            }
        }

        this.setFilterGroup(filters);
    }

    public void setFilterGroup(List<GPUImageFilter> filters) {
        FilterGroup group = new FilterGroup(filters);
        this.setFilter(group);
    }

    /**
     * The tracker is initialized first because the FBO binder receives it. The init status is only
     * logged, so a failed init is not reported to the caller.
     */
    @Override
    public void onCreate(Activity activity) {
        Log.i("FtTracker", "onCreate");
        long t=System.currentTimeMillis();
        int ret=faceTracker.init(activity);
        Log.i("FtTracker","init tracker finished,status:"+ret+",cost:"+(System.currentTimeMillis()-t));
        fboHelper.onCreate(activity);
        fboFilterHelper.init(activity,faceTracker);
    }

    /**
     * Releases both helpers before the tracker that the binder was given in onCreate.
     */
    @Override
    public void onDestory(Activity activity) {
        fboHelper.onDestory(activity);
        fboFilterHelper.onDestory(activity);
        faceTracker.destory();
    }

    /**
     * Sizes reach the current filter immediately and any later filter through switchFilter; the
     * cube is laid out for an unrotated preview mapped onto the surface.
     */
    @Override
    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int preWidth, int preHeight) {
        Log.i("FtTracker","onSurfaceChanged,sw:"+surfaceWidth+",sh:"+surfaceHeight+",preW:"+preWidth+",preH:"+preHeight);
        fboHelper.onSurfaceChanged(surfaceWidth, surfaceHeight,preWidth, preHeight);
        fboFilterHelper.onSurfaceChanged(surfaceWidth, surfaceHeight,preWidth, preHeight);
        mPreviewWidth=preWidth;
        mPreviewHeight=preHeight;
        mSurfaceWidth=surfaceWidth;
        mSurfaceHeight=surfaceHeight;
        this.updateFilterSize();
        this.textureCube.setRotation(Rotation.NORMAL, mPreviewWidth, mPreviewHeight, mSurfaceWidth, mSurfaceHeight);
    }

    /**
     * Both posts go to drawQueue in order, so on the next drawFrame the old stickers are released
     * before the newly assembled group replaces the current filter.
     */
    @Override
    public void onSurfaceCreated(Context context) {
        GlUtil.logVersionInfo();
        Log.i("FtTracker","onSurfaceCreated");
        fboHelper.onSurfaceCreated(context);
        fboFilterHelper.onSurfaceCreated(context);
        releaseStickers();
        setFilterList(filterAssembler.createFilters());
        Log.i("Tracker","end of onSurfaceCreated:"+GLES20.glGetError());
    }

    /**
     * Only the FBO helpers are told; the current filter stays in place until a later switch.
     */
    @Override
    public void onSurfaceDestroyed() {
        Log.i("FtTracker","onSurfaceDestroyed");
        fboHelper.onSurfaceDestroyed();
        fboFilterHelper.onSurfaceDestroyed();
    }
}
