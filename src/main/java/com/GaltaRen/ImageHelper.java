package com.GaltaRen;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows an image resource in an image view.
 */
public class ImageHelper {
	public static void loadImage(final ImageView imageView,
			final Resources resources, final int resourceId) {
		imageView.setImageDrawable(resources.getDrawable(resourceId));
	}
}
