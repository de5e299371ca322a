/*
 * Produces bitmaps of an exact size, which can change the aspect ratio, either from an existing
 * bitmap or from a drawable.
 */
package com.renrimex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scales bitmaps to an exact size. The source is never recycled.
 */
public class BitmapScaler {

    /**
     * A new bitmap of exactly w x h, even when src already has that size (callers recycle it).
     */
    public static Bitmap scaleBitmap(Context context, Bitmap src, int w, int h) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        // createScaledBitmap may hand back src itself when the size already matches. The copy
        // keeps the result separate, so recycling it leaves src intact.
        if (scaled == src) {
            scaled = src.copy(Bitmap.Config.ARGB_8888, true);
        }
        return scaled;
    }

    /**
     * Decodes a drawable subsampled to no less than w x h, then scales it to exactly w x h.
     */
    public static Bitmap scaleBitmap(Context context, int resId, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // The smaller ratio keeps the decode at least w x h on both sides: 1200x800 to 300x300
        // samples by 2, decodes 600x400, then squeezes it to 300x300.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / w, options.outHeight / h));
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId, options);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }
}
