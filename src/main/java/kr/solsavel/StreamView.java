/*
 * Sets up a KSYStreamer for front-camera streaming with a preview, using settings from a BQ_DATA.
 * The constructor first checks the app's package name against a fixed list of fragments and throws
 * if none match. It then calls streamSetting, which creates the streamer, applies the settings and
 * attaches the preview surface. Nothing here starts streaming: callers get the configured streamer
 * through getStreamer. The two flag fields are read only inside streamSetting, so they take effect
 * only when streamSetting runs.
 */
package kr.solsavel;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;

import kr.solsavel.common.BQ_DATA;

public class StreamView {

    Context context;
    KSYStreamer streamer;

    /**
     * Passed to setFrontCameraMirror in streamSetting; the constructor calls streamSetting
     * straight away, so only the default false applies unless streamSetting is called again.
     */
    boolean frontCameraMirror = false;
    boolean audioPreview = false;

    //====================================================================//

    public StreamView(Context mContext, BQ_DATA streamData, GLSurfaceView mSurfaceView) throws Exception{

        // Stored before the check because streamSetting builds the streamer from this context.
        context = mContext;
        // 패키지명 비교
        if(!context.getPackageName().contains("com.example.alpha.") &&
            !context.getPackageName().contains("com.example.bravo.") &&
            !context.getPackageName().contains("com.example.charlie.") &&
            !context.getPackageName().contains("com.example.delta") &&
            !context.getPackageName().contains("com.example.echo") &&
            !context.getPackageName().contains("com.example.foxtrot.") &&
            !context.getPackageName().contains("com.example.golf") &&
            !context.getPackageName().contains("com.example.hotel") &&
            !context.getPackageName().contains("com.example.india") &&
            !context.getPackageName().contains("com.example.juliet") &&
            !context.getPackageName().contains("com.example.kilo") &&
            !context.getPackageName().contains("com.example.lima") &&
            !context.getPackageName().contains("com.example.mike") &&
            !context.getPackageName().contains("com.example.november") &&
            !context.getPackageName().contains("com.example.oscar") &&
            !context.getPackageName().contains("com.example.papa") &&
                !context.getPackageName().contains("com.example.quebec")  &&
                !context.getPackageName().contains("com.example.romeo")  &&
                !context.getPackageName().contains("com.example.sierra")  &&
                !context.getPackageName().contains("com.example.tango") )
        {
            // The constructor exits here before any streamer is created, so the caller never gets
            // a StreamView.
            throw new Exception("사용 권한이 없습니다.");
        }

        // Runs only after the package check has passed.
        streamSetting(streamData, mSurfaceView);
    }

    /**
     * Every call to streamSetting replaces this reference with a newly created streamer.
     */
    public  KSYStreamer getStreamer() { return this.streamer;};


    //====================================================================//

    // 스트리머 세팅
    public void streamSetting(BQ_DATA streamData, GLSurfaceView mSurfaceView) {

        // The video bitrate below is given as three values taken from vBitRate with integer
        // division: three quarters, the full value and a quarter, so 1000 Kbps gives 750, 1000 and
        // 250.
        streamer = new KSYStreamer(context);

        // The URL is a plain concatenation of url and urlKey, so any separator between them must
        // already be part of one of the two strings.
        streamer.setUrl(streamData.url + streamData.urlKey);

        // 미리보기용 카메라 프레임율 설정
        streamer.setPreviewFps(streamData.vFrameRate);

        // 송출용 카메라의 프레임율 설정.
        streamer.setTargetFps(streamData.vFrameRate);

        // 영상의 비트레이트, 단위 Kbps
        streamer.setVideoKBitrate(streamData.vBitRate * 3 / 4, streamData.vBitRate, streamData.vBitRate /4);

        // 음성의 비트레이트
        streamer.setAudioKBitrate(streamData.aBitRate);

        // 프레임 간격 설정
        streamer.setIFrameInterval(streamData.keyFrame);

        // 비디오 캡쳐 해상도 설정
        streamer.setCameraCaptureResolution(streamData.captureResolution);

        // 비디오 미리보기 해상도 설정
        streamer.setPreviewResolution(streamData.preViewResolution);

        // Height is passed first and width second.
        streamer.setTargetResolution(streamData.videoHeight, streamData.videoWidth);

        // 비디오 코덱 id
        streamer.setVideoCodecId(streamData.encodeType);

        // 인코딩 모드
        streamer.setEncodeMethod(streamData.encodeMethod);

        // 인코딩 환경 설정
        streamer.setVideoEncodeScene(streamData.encodeScene);

        // 인코딩 시 프로파일 설정
        streamer.setVideoEncodeProfile(streamData.encodeProfile);

        // 오디오 흐름여부  1 : mono , 2 : stereo
        streamer.setAudioChannels(streamData.isStereoStream ? 2 : 1 );

        // 화면 회전 정도 설정
        streamer.setRotateDegrees(90);

        // The listener body is empty, so stats log lines are dropped.
        streamer.setOnLogEventListener(new StatsLogReport.OnLogEventListener() {
            @Override
            public void onLogEvent(StringBuilder singleLine) {
            }
        });

        // 화면 출력
        streamer.setDisplayPreview(mSurfaceView);

        streamer.setEnableRepeatLastFrame(false);

        // 에러 발생 시 자동으로 화면 재출력
        streamer.setEnableAutoRestart(true, 500);

        // 전면 카메라 사용
        streamer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);

        // 전면카메라 반전 설정
        streamer.setFrontCameraMirror(frontCameraMirror);

        // 음성 음소거 언/설정
        streamer.setMuteAudio(false);

        // 소리 미리듣기
        streamer.setEnableAudioPreview(audioPreview);
    }
}
