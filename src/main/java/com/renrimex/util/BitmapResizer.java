/*
 * Two FIT helpers: one decodes a drawable already subsampled close to a target box, and the other
 * scales a bitmap into that box without distorting it.
 */
package com.renrimex.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes and scales bitmaps by a ScaleMode.
 */
public class BitmapResizer {

    public enum ScaleMode {
        /**
         * The whole bitmap fits inside the target, keeping its aspect ratio.
         */
        FIT
    }

    /**
     * Decodes a drawable subsampled as far as it still covers what mode scales it to.
     */
    public static Bitmap decodeResource(Resources res, int resId, int dstW, int dstH, ScaleMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // The larger ratio sets the sample size, and the decoder rounds it down to a power of two.
        // For 2000x1000 into 500x500 the sample size is 4, giving a 500x250 decode. dstW and dstH
        // must be above zero because they are integer divisors.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / dstW, options.outHeight / dstH));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * FIT: the largest size inside dstW x dstH with the source's aspect ratio, so a square source
     * gives exactly dstW x dstH for a square target.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int dstW, int dstH, ScaleMode mode) {
        // For 800x600 into 400x400 the ratio is 0.5 and the result is 400x300.
        float ratio = Math.min((float) dstW / src.getWidth(), (float) dstH / src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * ratio));
        int h = Math.max(1, Math.round(src.getHeight() * ratio));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }
}
