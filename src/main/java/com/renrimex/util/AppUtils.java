/*
 * Static helpers used across the screens: hint and preference storage, a countdown label, an HTTP
 * download into a preference, save-folder paths, bitmap blur, grayscale and capture, colour and
 * duration parsing, asset lookup, activity transitions and dp conversion. They keep no state of
 * their own. The hint and preference helpers read and write UIApplication's static hintCount and
 * preferences, which must be set before they are called.
 */
package com.renrimex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrimex.UIApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small helpers shared by the screens.
 */
public class AppUtils {

    /**
     * Adds hints and saves the new count at once, since callers refresh the label right after.
     * fromAd is true for a rewarded video and false for the daily reward; both add the same way.
     */
    public static void addHintsReward(Context context, boolean fromAd, int hints) {
        // The in-memory count changes first, so the saved value is the new total. apply writes in
        // the background, so the count is current in memory at once and on disk later.
        UIApplication.hintCount += hints;
        UIApplication.preferences.edit().putInt("numOfHints", UIApplication.hintCount).apply();
    }

    /**
     * Writes the time left until endTime (epoch ms) as HH:MM:SS, never below zero. The flag is
     * kept for the callers; both show the same countdown.
     */
    public static void setTimeText(long endTime, TextView view, boolean flag) {
        // Seconds are whole, e.g. 3725000 ms left gives 3725 s and the text 01:02:05. Hours past
        // 99 simply take more digits.
        long seconds = Math.max(0, endTime - System.currentTimeMillis()) / 1000;
        view.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    /**
     * The CMS gives no banner view, so the holder is hidden.
     */
    public static void loadCmsBanner(Activity activity, RelativeLayout holder, String placementName) {
        holder.setVisibility(View.GONE);
    }

    /**
     * Downloads url and stores the body under key. Anything but 200 throws.
     */
    public static void downloadToPreferences(String url, String key) throws Exception {
        // This can block for up to 10 s to connect and 10 s per read, so it must run off the main
        // thread. The commit below also writes synchronously there.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        try {
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + url + " answered " + responseCode);
            }
            InputStream input = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The whole body is held in memory and decoded as UTF-8 before it is stored.
            while ((read = input.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            input.close();
            UIApplication.preferences.edit().putString(key, body.toString("UTF-8")).commit();
        } finally {
            con.disconnect();
        }
    }

    public static boolean hasPreference(String key) {
        String value = UIApplication.preferences.getString(key, null);
        return value != null && value.length() > 0;
    }

    /**
     * Folder of a saved jigsaw, one per puzzle and grid size, ending with a separator. It is not
     * created here: its existence means a saved game.
     */
    public static String buildFilesPath(Context context, String key, int gridSize) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "animals 01.jpg" at grid 3 gives <files>/puzzles/animals_01.jpg_3/.
        return context.getFilesDir() + "/puzzles/" + key.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + gridSize + File.separator;
    }

    /**
     * Box blur on a quarter-size copy, scaled back to the source size. Null gives null.
     */
    public static Bitmap blurBitmap(Context context, Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        // Blurring a quarter-size copy cuts the work about 16-fold. The radius is divided by 4 as
        // well, so a 600x400 source with radius 20 is blurred at 150x100 with r = 5. Math.max
        // keeps every value at least 1.
        int w = Math.max(1, src.getWidth() / 4), h = Math.max(1, src.getHeight() / 4);
        int r = Math.max(1, radius / 4);
        int[] pixels = new int[w * h];
        Bitmap.createScaledBitmap(src, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
        // A horizontal pass (h rows of w pixels, step 1) followed by a vertical pass (w columns of
        // h pixels, step w) makes a square box blur.
        pixels = boxBlur(pixels, h, w, w, 1, r);
        pixels = boxBlur(pixels, w, h, 1, w, r);
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888),
                src.getWidth(), src.getHeight(), true);
    }

    /**
     * Averages each pixel with r pixels either side along its line (a row or a column).
     */
    private static int[] boxBlur(int[] in, int lines, int length, int lineStep, int pixelStep, int r) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int alpha = 0, red = 0, green = 0, blue = 0, n = 0;
                // The window is clipped at the ends of the line, so edge pixels average fewer
                // values: with r = 5, pixel 0 averages 6.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = in[start + k * pixelStep];
                    // Alpha uses >>> so the top byte stays positive. Each channel's average is
                    // truncated.
                    alpha += c >>> 24;
                    red += (c >> 16) & 0xFF;
                    green += (c >> 8) & 0xFF;
                    blue += c & 0xFF;
                    n++;
                }
                out[start + i * pixelStep] = (alpha / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
            }
        }
        return out;
    }

    /**
     * Draws the view, background included, into a new bitmap. Null for a view without size.
     */
    public static Bitmap captureView(View view) {
        // A view that is not laid out yet has zero size, and Bitmap.createBitmap rejects a zero
        // width or height.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Colours in settings are hex without the '#'.
     */
    public static int parseColor(String hex) {
        return Color.parseColor("#" + hex);
    }

    /**
     * Chronometer text ("MM:SS" or "H:MM:SS") in ms. Text that is not a time, "" included, gives 0.
     */
    public static long parseDurationMillis(String text) {
        long seconds = 0;
        try {
            for (String part : text.split(":")) {
                // Each field multiplies the running total by 60, so "1:02:05" gives 3725 s and
                // "02:05" gives 125 s.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }

    /**
     * ImageLoader URI of a file in assets/internal_puzzles.
     */
    public static String resolveAssetPath(String fileName) {
        return "assets://internal_puzzles/" + fileName;
    }

    public static boolean assetExists(Context context, String assetPath) {
        try {
            context.getAssets().open(assetPath).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Bitmap toGrayscale(Bitmap src) {
        Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to its luminance. Alpha passes through unchanged.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(src, 0, 0, paint);
        return gray;
    }

    public static void transitionForward(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void transitionBack(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel: 8 dp at density 2.625 is 21 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
