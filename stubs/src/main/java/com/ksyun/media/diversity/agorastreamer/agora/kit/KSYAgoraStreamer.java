// Stand-in for the KSY streamer SDK's RTC streamer (com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer): keeps the RTC settings, no network.
package com.ksyun.media.diversity.agorastreamer.agora.kit;

import android.content.Context;

import com.ksyun.media.streamer.kit.KSYStreamer;

public class KSYAgoraStreamer extends KSYStreamer {
    private float subLeft, subTop, subWidth, subHeight;
    private int subMode, mainScreen;
    private String rtcChannel;

    public KSYAgoraStreamer(Context context) {
        super(context);
    }

    public void setRTCSubScreenRect(float left, float top, float width, float height, int mode) {
        this.subLeft = left;
        this.subTop = top;
        this.subWidth = width;
        this.subHeight = height;
        this.subMode = mode;
    }

    public void setRTCMainScreen(int mainScreen) {
        this.mainScreen = mainScreen;
    }

    public void startRTC(String channel) {
        this.rtcChannel = channel;
    }

    public void stopRTC() {
        this.rtcChannel = null;
    }
}
