/*
 * Picks the video surface by platform level: VideoViewSurface below Ice Cream Sandwich (API 14),
 * TextureVideoSurface from then on.
 */
package nl.obleza.nosvideo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import nl.obleza.nosvideo.view.TextureVideoSurface;
import nl.obleza.nosvideo.view.VideoSurface;
import nl.obleza.nosvideo.view.VideoViewSurface;

public class ViewFactory {
	/**
	 * Lint is silenced because the version check keeps TextureVideoSurface to API 14 and higher.
	 */
	@SuppressLint("NewApi")
	public static VideoSurface createView(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return new VideoViewSurface(ctx);
		else return new TextureVideoSurface(ctx);
	}
}
