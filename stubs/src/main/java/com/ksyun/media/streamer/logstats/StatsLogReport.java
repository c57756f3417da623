// Stand-in for the KSY streamer SDK's log report (com.ksyun.media.streamer.logstats.StatsLogReport).
package com.ksyun.media.streamer.logstats;

public class StatsLogReport {
    public interface OnLogEventListener {
        void onLogEvent(StringBuilder singleLine);
    }
}
