package com.mivorio.dev385961.app363321;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module configuration for the app.
 */
public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Applies Glide's ARGB_8888 decode preference to the builder.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
