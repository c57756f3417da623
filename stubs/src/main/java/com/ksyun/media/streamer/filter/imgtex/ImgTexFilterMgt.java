// Stand-in for the KSY streamer SDK's filter manager (com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt): keeps the filter set.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.util.gles.GLRender;

public class ImgTexFilterMgt {
    private ImgFilterBase filter;
    private int filterType;

    public void setFilter(GLRender glRender, int type) {
        this.filter = null;
        this.filterType = type;
    }

    public void setFilter(ImgFilterBase filter) {
        this.filter = filter;
        this.filterType = 0;
    }
}
