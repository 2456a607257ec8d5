package com.mivorio.dev607411.app862272;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Custom Glide configuration.
 */
public class GlideConfiguration implements a {

    /**
     * Makes Glide prefer the ARGB_8888 decode format.
     *
     * @param builder Builder object whose decode format is set.
     */
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, so a 1000x1000 image takes about 4 MB.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
