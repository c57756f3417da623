// Stand-in for the KSY streamer SDK's RTC streamer (com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer): the RTC calls do nothing, no network.
package com.ksyun.media.diversity.agorastreamer.agora.kit;

import android.content.Context;

import com.ksyun.media.streamer.kit.KSYStreamer;

public class KSYAgoraStreamer extends KSYStreamer {
    public KSYAgoraStreamer(Context context) {
        super(context);
    }

    public void setRTCSubScreenRect(float left, float top, float width, float height, int mode) {
    }

    public void setRTCMainScreen(int mainScreen) {
    }

    public void startRTC(String channel) {
    }

    public void stopRTC() {
    }
}
