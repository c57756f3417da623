/*
 * Wraps one library streamer that captures the camera, encodes audio and video, and pushes the
 * result to a URL, with optional RTC mixing and a still-image mode. The constructor accepts only
 * listed package names. init stores the settings and runs startStreamer, which builds and
 * configures the streamer and starts the camera preview. The caller then sets the URL and starts
 * streaming, and can start RTC. The callbacks pass streamer events straight to the listeners set
 * through setOnInfoListener and setOnErrorListener, so those are set before init. Mirror, torch,
 * camera facing and filter state live in local fields that the toggle methods flip.
 */
package kr.solsavel.player.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;

public class BroadcastView {
    private final static String TAG = "BroadcastView";

    public static final int RTC_MAIN_SCREEN_CAMERA = 1;
    public static final int RTC_MAIN_SCREEN_REMOTE = 2;

    private Context context;
    private KSYAgoraStreamer streamer;
    private TextureView previewView;

    private int screenType;

    /**
     * Defaults that apply until init replaces them; codec, encode method, scene, profile and
     * capture resolution are never set by init and always keep these values.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int fps = 15;
    private int videoBitrate = 768;
    /**
     * Computed once from the default 768, giving max 1152 and min 384; a later videoBitrate from
     * init does not update them, because init passes its own max and min.
     */
    private int maxVideoBitrate = (int) (videoBitrate * 1.5);
    private int minVideoBitrate = videoBitrate / 2;
    private int audioBitrate = 96;
    private int iFrameInterval = 5;
    private int cameraCaptureResolution = VIDEO_RESOLUTION_720P;
    private int videoCodecId = CODEC_ID_AVC;
    private int encodeMethod = ENCODE_METHOD_HARDWARE;
    private int videoEncodeScene = ENCODE_SCENE_SHOWSELF;
    private int videoEncodeProfile = ENCODE_PROFILE_LOW_POWER;
    /**
     * startStreamer turns this into a channel count of 2 when true and 1 when false.
     */
    private boolean stereoAudio = true; // false mono;
    boolean mirror = false;
    boolean audioPreview = false;
    boolean switchingCamera = false;
    boolean filterEnabled = false;
    /**
     * The camera facing as this class tracks it; it starts at front to match setCameraFacing in
     * startStreamer and changes only in onSwitchCamera.
     */
    public int isCameraType = FACING_FRONT;
    /**
     * A local copy of the torch state; it is never read back from the streamer.
     */
    boolean torchOn = false;

    /**
     * Set by startRTC and cleared by stopRTC.
     */
    public boolean isRTC = false;

    /**
     * 생성자. 허용된 패키지가 아니면 예외를 던진다.
     */
    public BroadcastView(Context context) throws Exception {
        Log.d(TAG, "BroadcastView -  : " + context.getPackageName());
        // A substring match, so any package name that contains one of these strings passes;
        // entries ending in a dot need another segment after them, and the others also match
        // longer names such as app100 for app10.
        if (context.getPackageName().contains("com.example.app01.")
                || context.getPackageName().contains("com.example.app02.")
                || context.getPackageName().contains("com.example.app03.")
                || context.getPackageName().contains("com.example.app04")
                || context.getPackageName().contains("com.example.app05.")
                || context.getPackageName().contains("com.example.app06")
                || context.getPackageName().contains("com.example.app07")
                || context.getPackageName().contains("com.example.app08")
                || context.getPackageName().contains("com.example.app09")
                || context.getPackageName().contains("com.example.app10")
                || context.getPackageName().contains("com.example.app11")
                || context.getPackageName().contains("com.example.app12")
                || context.getPackageName().contains("com.example.app13")
                || context.getPackageName().contains("com.example.app14")
                || context.getPackageName().contains("com.example.app15")
                || context.getPackageName().contains("com.example.app16")
                || context.getPackageName().contains("com.example.app17")
                || context.getPackageName().contains("com.example.app18")
                || context.getPackageName().contains("com.example.app19")
                || context.getPackageName().contains("com.example.app20")
                || context.getPackageName().contains("com.example.app21")
                || context.getPackageName().contains("com.example.app22")
                || context.getPackageName().contains("com.example.app23")
                || context.getPackageName().contains("com.example.app24")) {
            this.context = context;
        }
        else {
            // The object is never returned, so a rejected caller cannot reach init.
            throw new Exception("사용 권한이 없습니다.");
        }
    }

    /**
     * 초기화
     */
    public void init(TextureView previewView, int videoWidth, int videoHeight, int fps, int videoBitrate, int maxVideoBitrate, int minVideoBitrate, int audioBitrate, int screenType, int iFrameInterval) {
        // Must run before every other instance method, because the streamer only exists once
        // startStreamer has created it.
        this.previewView = previewView;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.fps = fps;
        this.videoBitrate = videoBitrate;
        this.maxVideoBitrate = maxVideoBitrate;
        this.minVideoBitrate = minVideoBitrate;
        this.audioBitrate = audioBitrate;
        this.screenType = screenType;
        this.iFrameInterval = iFrameInterval;

        startStreamer();
    }

    /**
     * 방송 시작
     */
    private void startStreamer() {
        // Uses the context kept by the constructor; each call to startStreamer creates a new
        // streamer.
        streamer = new KSYAgoraStreamer(context);

        streamer.setPreviewFps(fps);
        streamer.setTargetFps(fps);
        // Values are in kilobits per second, so with the defaults the encoder starts at 768 and
        // adapts between 384 and 1152.
        streamer.setVideoKBitrate(videoBitrate, maxVideoBitrate, minVideoBitrate);
        streamer.setAudioKBitrate(audioBitrate);
        streamer.setIFrameInterval(iFrameInterval);
        streamer.setCameraCaptureResolution(cameraCaptureResolution);
        // Width 720 and height 1280 give a portrait frame; landscape output comes from the
        // rotation set below.
        streamer.setPreviewResolution(720, 1280);
        streamer.setTargetResolution(720, 1280);

        // SCREEN_TYPE_LAND rotates by 90 degrees and SCREEN_TYPE_PORT by 0; any other screenType
        // leaves the streamer's rotation unchanged.
        if(screenType == SCREEN_TYPE_LAND) {
            streamer.setRotateDegrees(90);
        }else if(screenType == SCREEN_TYPE_PORT) {
            streamer.setRotateDegrees(0);
        }

        streamer.setVideoCodecId(videoCodecId);
        streamer.setEncodeMethod(encodeMethod);
        streamer.setVideoEncodeScene(videoEncodeScene);
        streamer.setVideoEncodeProfile(videoEncodeProfile);
        streamer.setAudioChannels(stereoAudio ? 2 : 1);
        // Receives log events and drops them; release clears this listener before freeing the
        // streamer.
        streamer.setOnLogEventListener(new StatsLogReport.OnLogEventListener() {
            @Override
            public void onLogEvent(StringBuilder singleLogContent) {
            }
        });

        streamer.setDisplayPreview(previewView);

        streamer.setEnableRepeatLastFrame(false);
        streamer.setEnableAutoRestart(true, 500);

        // Always opens the front camera, which matches the FACING_FRONT default of isCameraType.
        streamer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        streamer.setFrontCameraMirror(mirror);

        streamer.setMuteAudio(false);
        streamer.setEnableAudioPreview(audioPreview);

        streamer.setAudioEncodeProfile(1);
        streamer.setOnInfoListener(new KSYStreamer.OnInfoListener() {
            @Override
            public void onInfo(int what, int arg1, int arg2){
                // Anti-banding is applied on camera init done before the event is forwarded, so
                // every camera open that reports this code gets it again.
                if(what == STREAMER_CAMERA_INIT_DONE)
                {
                    applyAntibanding();
                }

                // Every info code reaches the outer listener, camera init done included.
                infoListener.onInfo(what, arg1, arg2);
            }
        });

        streamer.setOnErrorListener(new KSYStreamer.OnErrorListener() {
            @Override
            public void onError(int what, int arg1, int arg2) {

                errorListener.onError(what, arg1, arg2);
            }
        });

        // Only the preview starts here; pushing to a URL waits for setURL and startStreaming.
        streamer.startCameraPreview();
    }

    /**
     * 카메라 안티밴딩 50Hz 설정
     */
    private void applyAntibanding() {
        // If the camera gives no parameters, the settings stay as they are.
        Camera.Parameters params = streamer.getCameraCapture().getCameraParameters();
        if(params != null){
            params.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
            streamer.getCameraCapture().setCameraParameters(params);
        }
    }

    /**
     * 카메라 대신 이미지 송출
     */
    public void call(Bitmap bitmap) {
        // muteButton toggles mute, and only while recording; call and endCall each toggle once, so
        // during one recording session the second toggle undoes the first.
        muteButton();
        streamer.stopCameraPreview();
        // The bitmap replaces the camera as the video source until endCall.
        streamer.startImageCapture(bitmap);
    }

    /**
     * 전방 카메라 좌우반전
     */
    public void changeCameraMirror() {
        mirror = !mirror;
        streamer.setFrontCameraMirror(mirror);
    }

    /**
     * 이미지 송출 종료 후 카메라 프리뷰 재시작
     */
    public void endCall(AudioManager am, Handler handler, int restartFirstMedia) {
        muteButton();

        streamer.stopImageCapture();
        streamer.startCameraPreview();
        // Puts audio back in normal mode and routes it to the speaker after image mode ends.
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
        // restartFirstMedia arrives at the caller's handler as the message's what, 2000 ms later.
        handler.sendEmptyMessageDelayed(restartFirstMedia, 2000);
    }

    /**
     * 후방 카메라일 경우만 작동한다.
     */
    public void flashButton() {
        // With the front camera active nothing happens and torchOn keeps its value.
        if (isCameraType == FACING_FRONT) {
            return;
        }
        if (torchOn) {
            torchOn = false;
        } else {
            torchOn = true;
        }
        // The flipped flag is sent to the streamer, so the light follows torchOn.
        streamer.toggleTorch(torchOn);
    }

    public int getCameraType() {
        return isCameraType;
    }

    public boolean getFilter() {
        return filterEnabled;
    }

    public KSYAgoraStreamer getStreamer() {
        return streamer;
    }

    /**
     * 후방 카메라 플레시
     */
    public boolean isFlash() {
        return torchOn;
    }

    /**
     * 좌우 반전 여부
     */
    public boolean isMirror() {
        return mirror;
    }

    /**
     * 음소거 여부
     */
    public boolean isMute() {
        return streamer.isAudioMuted();
    }

    /**
     * 음소거 토글.
     */
    public void muteButton() {
        // When not recording the mute state stays as it is.
        if (!streamer.isRecording())
            return;

        streamer.setMuteAudio(!streamer.isAudioMuted());
    }

    public void onSwitchCamera() {
        // Blocks a second switch while one is still in progress.
        if (switchingCamera) return;
        switchingCamera = true;

        if (isCameraType == FACING_FRONT) {
            isCameraType = FACING_BACK;
        } else if(isCameraType == FACING_BACK){
            // The torch is switched off and torchOn cleared when leaving the back camera, since
            // flashButton only works there.
            streamer.toggleTorch(false);
            torchOn = false;
            isCameraType = FACING_FRONT;
        }

        // If isCameraType holds a value other than the two facings, the streamer still switches
        // but the tracked facing stays unchanged.
        streamer.switchCamera();
        switchingCamera = false;
    }

    /**
     * 일시정지
     */
    public void pause() {
        streamer.onPause();
    }

    /**
     * 해제
     */
    public void release() {
        // The stream is stopped only while recording; streamer is null if init was never called,
        // and then nothing happens.
        if(streamer != null && streamer.isRecording()) {
            streamer.stopStream();
        }

        if(streamer != null) {
            streamer.setOnLogEventListener(null);
            streamer.release();
        }
    }

    /**
     * 재시작
     */
    public void resume() {
        // The preview view is attached again before onResume, so the camera output has a surface
        // to draw on.
        streamer.setDisplayPreview(previewView);
        streamer.onResume();
    }

    /**
     * 필터
     */
    public void setFilter() {
        // Each call flips the state; on enable, the streamer's filter manager installs a built-in
        // filter selected by its numeric id.
        filterEnabled = !filterEnabled;
        if (filterEnabled) {
            streamer.getImgTexFilterMgt().setFilter(streamer.getGLRender(), 18);
        } else {
            // The cast selects the single-filter overload, so passing null clears the current
            // filter.
            streamer.getImgTexFilterMgt().setFilter((ImgFilterBase) null);
        }
    }

    /**
     * Values accepted as init's screenType.
     */
    public static final int SCREEN_TYPE_LAND = 1;
    public static final int SCREEN_TYPE_PORT = 2;

    public static final int VIDEO_RESOLUTION_360P = 0;
    public static final int VIDEO_RESOLUTION_480P = 1;
    public static final int VIDEO_RESOLUTION_540P = 2;
    public static final int VIDEO_RESOLUTION_720P = 3;
    public static final int VIDEO_RESOLUTION_1080P = 4;

    public static final int ENCODE_METHOD_SOFTWARE_COMPAT = 1;
    public static final int ENCODE_METHOD_HARDWARE = 2;
    public static final int ENCODE_METHOD_SOFTWARE = 3;

    public static final int ENCODE_SCENE_DEFAULT = 0;
    public static final int ENCODE_SCENE_SHOWSELF = 1;
    public static final int ENCODE_SCENE_GAME = 2;

    public static final int ENCODE_PROFILE_HIGH_PERFORMANCE = 1;
    public static final int ENCODE_PROFILE_BALANCE = 2;
    public static final int ENCODE_PROFILE_LOW_POWER = 3;

    public static final int CODEC_ID_AVC = 1;
    public static final int CODEC_ID_HEVC = 2;

    /**
     * Values stored in isCameraType; they are this class's own values and are not passed to
     * Camera.
     */
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    //------------------------System/Streamer Info----------------------------------------------------//
    public static final int STREAMER_OPEN_STREAM_SUCCESS =  0;
    /**
     * Info codes arriving as what in onInfo; the two names for 1002 both match the same event.
     */
    public static final int STREAMER_OPEN_FILE_SUCCESS   =  1;
    public static final int STREAMER_FILE_RECORD_STOPPED =  2;
    public static final int STREAMER_FRAME_SEND_SLOW     =  3001;
    public static final int STREAMER_CAMERA_INIT_DONE    =  1000;            //camera init done.
    public static final int STREAMER_CAMERA_FACEING_CHANGED =  1002;
    public static final int STREAMER_CAMERA_FACING_CHANGED =  1002;
    //------------------------System/Streamer Error-------------------------------------------------//
    public static final int STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN = -1011;    //audio encoder unknown error
    /**
     * Error codes that reach errorListener as what.
     */
    public static final int STREAMER_ERROR_CONNECT_BREAKED =  -1007;
    public static final int STREAMER_ERROR_DNS_PARSE_FAILED =  -1009;

    public interface OnInfoListener {
        void onInfo(int what, int arg1, int arg2);
    }

    private OnInfoListener infoListener;

    /**
     * The streamer's info callback calls this listener directly, so it is set before init.
     */
    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public interface OnErrorListener {
        void onError(int what, int arg1, int arg2);
    }

    private OnErrorListener errorListener;

    /**
     * Like the info listener, set before init, since onError forwards every streamer error here.
     */
    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * 스트리밍 URL 설정
     */
    public void setURL(String URL) {
        // The URL that startStream pushes to, so it is set before startStreaming.
        streamer.setUrl(URL);
    }

    /**
     * RTC 스타트
     *
     * @param subScreenLocation sub screen location (both values place it at right_top)
     * @param RTCChannel        RTC channel
     * @param initMainScreen    main screen type
     */
    public void startRTC(int subScreenLocation, String RTCChannel, int initMainScreen) {
        if(subScreenLocation == 1) {
            streamer.setRTCSubScreenRect(0.74f, 0.01f, 0.25f, 0.25f, 2);
        }else{
            streamer.setRTCSubScreenRect(0.74f, 0.01f, 0.25f, 0.25f, 2);
        }
        // Takes RTC_MAIN_SCREEN_CAMERA or RTC_MAIN_SCREEN_REMOTE to choose which source fills the
        // main area.
        streamer.setRTCMainScreen(initMainScreen);
        streamer.startRTC(RTCChannel);

        // The flag is raised only after startRTC returns.
        this.isRTC = true;
    }

    /**
     * 스트리밍 시작
     */
    public void startStreaming() {
        // Pushes to the URL given to setURL; camera preview is already running from init.
        streamer.startStream();
    }

    public void stopCameraPreview() {
        // Stops only the camera preview; the streamer and any running stream are kept.
        streamer.stopCameraPreview();
    }

    /**
     * RTC 종료
     */
    public void stopRTC() {
        streamer.stopRTC();
        // The flag is cleared after the streamer stops RTC.
        this.isRTC = false;
    }

    /**
     * 스트리밍 종료
     */
    public void stopStreaming() {
        // The camera preview keeps running after this; release stops the stream on its own when it
        // is still recording.
        streamer.stopStream();
    }
}
