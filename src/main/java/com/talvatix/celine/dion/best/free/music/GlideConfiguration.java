package com.talvatix.celine.dion.best.free.music;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Module implementation for making changes to the default Glide configuration.
 */

public class GlideConfiguration implements GlideModule {
    /**
     * Apply options to the builder here.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Favor using 32-bit color over save on memory
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
