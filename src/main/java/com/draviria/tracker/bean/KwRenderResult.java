/*
 * Reports the outcome of rendering one frame as a numeric code, a message and a tracking result.
 * Each failure code has a shared constant instance that carries no tracking result. A successful
 * render is built from a KwTrackResult and gets code 0. The fields are private with no setters, so
 * the shared instances cannot be changed by callers.
 */
package com.draviria.tracker.bean;

public class KwRenderResult {
	/**
	 * 渲染结果返回码
	 */
	public static final int RETCODE_NO_TRACK = 1;
	public static final int RETCODE_NO_WORK = 2;
	public static final int RETCODE_IGNORE_FRAME = 3;
	public static final int RETCODE_INVALID_INPUT_BUFFER = 4;
	public static final int RETCODE_UNKNOW_EXCEPTION = 5;
	public static final int RETCODE_INVALID_TEXTURE =6;
	public static final int RETCODE_RENDER_OK = 0;
	
	/**
	 * Shared failure results; each one uses the two-argument constructor, so its tracking result
	 * is KwTrackResult.NO_TRACK_RESULT.
	 */
	public static final KwRenderResult RENDER_RESULT_NO_TRACK = new KwRenderResult(RETCODE_NO_TRACK, "no track face");
	public static final KwRenderResult RENDER_RESULT_NO_WORK = new KwRenderResult(RETCODE_NO_WORK, "no work");
	public static final KwRenderResult RENDER_RESULT_IGNORE_FRAME = new KwRenderResult(RETCODE_IGNORE_FRAME,"ignore frame");
	public static final KwRenderResult RENDER_RESULT_INVALID_INPUT_BUFFER = new KwRenderResult(RETCODE_INVALID_INPUT_BUFFER,"invalid input byte buffer");
	public static final KwRenderResult RENDER_RESULT_EXCEPTION = new KwRenderResult(RETCODE_UNKNOW_EXCEPTION,"unknow exception"); 
	public static final KwRenderResult RENDER_RESULT_INVILID_TEXTURE = new KwRenderResult(RETCODE_INVALID_TEXTURE,"invalid texture id");
	
	

	private KwTrackResult kwTrackResult = KwTrackResult.NO_TRACK_RESULT;
	
	/**
	 * These initial values are always overwritten, because every constructor chains to the
	 * three-argument one.
	 */
	private int retCode = RETCODE_NO_TRACK;
	private String retString = "";
	
	

	public KwRenderResult(int retCode, KwTrackResult kwTrackResult, String retString) {
		super();
		this.retCode = retCode;
		this.kwTrackResult = kwTrackResult;
		this.retString = retString;
	}
	
	public KwRenderResult(int retCode,String retString) {
		this(retCode, KwTrackResult.NO_TRACK_RESULT, retString);
	}
	
	/**
	 * The success path: code 0 with the message "render ok".
	 */
	public KwRenderResult(KwTrackResult kwTrackResult) {
		this(RETCODE_RENDER_OK, kwTrackResult, "render ok");
	}
	
	public KwTrackResult getKwTrackResult() {
		return kwTrackResult;
	}

	public int getRetCode() {
		return retCode;
	}
	
	public String getRetString() {
		return retString;
	}	
	
	/**
	 * Only code 0 counts as success; every other code, including NO_TRACK (1), is a failure.
	 */
	public boolean isRenderOK() {
		return retCode == RETCODE_RENDER_OK;
	}
	
	@Override
	public String toString() {
		// The text includes only the message, not the code.
		return "Render Result:"+retString;
	}
	
}
