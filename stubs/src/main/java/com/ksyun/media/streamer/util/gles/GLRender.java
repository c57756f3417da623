// Stand-in for the KSY streamer SDK's GL renderer (com.ksyun.media.streamer.util.gles.GLRender); it renders nothing.
package com.ksyun.media.streamer.util.gles;

public class GLRender {
}
