// Stand-in for the KSY streamer SDK's filter manager (com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt): setting a filter does nothing.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.util.gles.GLRender;

public class ImgTexFilterMgt {
    public void setFilter(GLRender glRender, int type) {
    }

    public void setFilter(ImgFilterBase filter) {
    }
}
