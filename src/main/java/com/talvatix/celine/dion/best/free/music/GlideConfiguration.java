package com.talvatix.celine.dion.best.free.music;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Module implementation for making changes to the default Glide configuration.
 */

public class GlideConfiguration implements a {
    /**
     * Apply options to the builder here.
     */
    @Override
    public final void a(f_2 builder) {
        // Favor using 32-bit color over save on memory
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
