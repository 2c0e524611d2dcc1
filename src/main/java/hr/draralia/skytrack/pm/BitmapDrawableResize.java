package hr.draralia.skytrack.pm;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Scales a drawable's bitmap to the marker size that the settings ask for.
 */
public class BitmapDrawableResize {

	public static Drawable resize(int width, int height, Drawable image) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		return new BitmapDrawable(null, Bitmap.createScaledBitmap(bitmap, width, height, true));
	}
}
