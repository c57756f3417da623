package kr.solsavel.common;

import java.io.Serializable;

/**
 * Plain settings holder; every field is public and mutable, and the defaults mirror the High row
 * of bqData (1280x720, 1200 video, 96 audio, 15 fps, key frame 5).
 */
public class BQ_DATA implements Serializable
{
	//-------------------------------------------------------
	// INTERFACES
	public static final int BQ_TYPE_HIGH           = 0;
	/**
	 * BQ_TYPE_* values match the row order of bqData, so they can be used directly as its first
	 * index.
	 */
	public static final int BQ_TYPE_MIDDLE         = 1;
	public static final int BQ_TYPE_LOW            = 2;

	/**
	 * Resolution codes are ordered from smallest to largest, 360P = 0 up to 1080P = 4.
	 */
	public static final int VIDEO_RESOLUTION_360P = 0;
	public static final int VIDEO_RESOLUTION_480P	= 1;
	public static final int VIDEO_RESOLUTION_540P	= 2;
	public static final int VIDEO_RESOLUTION_720P	= 3;
	public static final int VIDEO_RESOLUTION_1080P	= 4;


	public static final int CODEC_ID_AVC  = 1;  // H.264/AVC (MPEG-4 Part 10, MPEG-4 AVC, H264 )
	public static final int CODEC_ID_HEVC = 2;  // HEVC (H.265/HEVC)


	/**
	 * Codes start at 1, not 0, so a zeroed int is not a valid encode method.
	 */
	public static final int ENCODE_METHOD_SOFTWARE_COMPAT = 1;  // 라이브러리 내장 ( Software )
	public static final int ENCODE_METHOD_HARDWARE       = 2;    // 단말의 H/W Codec ( Hardware )
	public static final int ENCODE_METHOD_SOFTWARE       = 3;    // 라이브러리 내장 ( Software )


	public static final int ENCODE_SCENE_DEFAULT         = 0;
	public static final int ENCODE_SCENE_SHOWSELF        = 1;
	public static final int ENCODE_SCENE_GAME            = 2;

	/**
	 * Profile codes start at 1, like the encode method codes.
	 */
	public static final int ENCODE_PROFILE_HIGH_PERFORMANCE = 1;
	public static final int ENCODE_PROFILE_BALANCE          = 2;
	public static final int ENCODE_PROFILE_LOW_POWER        = 3;


	//-------------------------------------------------------
	// DATA FIELDS

	public int	captureResolution = BQ_DATA.VIDEO_RESOLUTION_720P;

	/**
	 * Defaults to the same 720P code as captureResolution.
	 */
	public int	preViewResolution = BQ_DATA.VIDEO_RESOLUTION_720P;

	public int vFrameRate = 15;
	public int vBitRate = 1200;
	public int aBitRate = 96;
	public int keyFrame = 5;

	public int resolution = 0;

	/**
	 * Defaults match the first two columns of the High row in bqData.
	 */
	public int videoWidth = 1280;
	public int videoHeight = 720;

	/**
	 * Column order is fixed: width, height, video bitrate, frame rate, key frame, audio sample
	 * rate, audio bitrate; reading code must index by that position.
	 */
	public int bqData[][] = {
		// vWidth, vHeight, vBitRate, vFrameRate, keyFrame, aSampleRate, aBitRate
		{ 1280, 720, 1200, 15,	5, 44100,  96 },  //High
		{ 640,  480,  612, 15,	5, 44100,  96 },   //Middle
		{ 352,  288,  420, 15,	5, 44100,  64 },    //Low
	};


	// RTMP URL. ( http://(host address):1935/olive/)   "/" 문자로 끝나야함.
	public String url = "rtmp://st1.stream.example/olive/";

	public String urlKey = "";


	// Video 인코딩시 사용할 Codec ID 설정.
	//    - CODEC_ID_AVC : H.264/AVC (MPEG-4 Part 10, MPEG-4 AVC, H264 )
	//    - CODEC_ID_HEVC : HEVC (H.265/HEVC)
	public int encodeType = BQ_DATA.CODEC_ID_AVC;


	// Video 인코딩시 H/W 또는 S/W 인코딩을 선택한다.
	//    - ENCODE_METHOD_SOFTWARE_COMPAT : 라이브러리 내장 ( CPU 에서 Software 처리 )
	//    - ENCODE_METHOD_HARDWARE : 단말의 H/W Codec ( Hardware )
	//    - ENCODE_METHOD_SOFTWARE : 라이브러리 내장 ( CPU 에서 Software 처리 )
	public int encodeMethod = BQ_DATA.ENCODE_METHOD_HARDWARE;


	// Video Encode Tuning Parameter
	//    - ENCODE_SCENE_DEFAULT : 일반 방송용도 설정
	//    - ENCODE_SCENE_SHOWSELF : VJ용 방송 설정
	//    - ENCODE_SCENE_GAME : 게임용 방송 설정
	public int encodeScene = BQ_DATA.ENCODE_SCENE_SHOWSELF;


	//    - ENCODE_PROFILE_HIGH_PERFORMANCE : 화질을 화려하게 좋게! ( use. CPU 자원 )
	//    - ENCODE_PROFILE_BALANCE : 적당한 화질과 적당한CPU로! 
	//    - ENCODE_PROFILE_LOW_POWER : 비데오 인코딩에서는 사용 못함.
	public int encodeProfile = BQ_DATA.ENCODE_PROFILE_LOW_POWER;
	
	// 카메라 촬영 또는 PACKET / 동영상 radio 파일 재생시 Orientiation
	public int	orientation = 0;

	/**
	 * Defaults to stereo audio.
	 */
	public boolean isStereoStream = true;

	//-------------------------------------------------------
	// CONSTRUCTORS
	public BQ_DATA() {}
};
