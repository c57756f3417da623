// Stand-in for the KSY streamer SDK's image filter base (com.ksyun.media.streamer.filter.imgtex.ImgFilterBase).
package com.ksyun.media.streamer.filter.imgtex;

public abstract class ImgFilterBase {
}
