package com.mivorio.dev607411.app862272;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Custom Glide configuration.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Makes Glide prefer the ARGB_8888 decode format.
     *
     * @param builder Builder object whose decode format is set.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, so a 1000x1000 image takes about 4 MB.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
