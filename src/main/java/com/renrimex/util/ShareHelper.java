/*
 * Builds share images and crop requests for a solved puzzle and hands them to other apps through
 * Android intents. ShareTask is the entry point: on a worker thread it writes the image with
 * createShareImage, checks the target app, then calls shareToApps, shareToGooglePlus or cropImage.
 * Back on the UI thread it dismisses its progress dialog and toasts any failure text. The static
 * shareImageUri caches the watermarked share image between tasks, so repeated shares reuse one
 * file until resetShareImageUri or a crop-mode task clears it. createShareImage signals failure
 * with null, while the Google+ and crop helpers return a non-empty message, with an empty string
 * meaning success.
 */
package com.renrimex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.PuzzleSolvedActivity;
import com.renrimex.UIApplication;
import com.renrimex.model.GameMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareHelper {

    /**
     * Set by performShare on the first non-crop task that finds it null, and read by later tasks.
     * While it is set, later tasks skip rebuilding, so a different bitmap or file name passed to a
     * later task has no effect until it is cleared.
     */
    public static Uri shareImageUri;

    public static void resetShareImageUri() {
        shareImageUri = null;
    }

    /**
     * Returns a FileProvider content Uri for an image written to the app cache directory, or null
     * if any step throws, since the catch swallows every exception. In crop mode the bitmap is
     * written as is under a fixed name and shareImageName is not used; otherwise a watermarked
     * copy is written under shareImageName.
     */
    public static Uri createShareImage(Context context, Bitmap bitmap, String shareImageName, boolean cropMode) {
        Uri imageUri = null;
        try {
            File imagePath;

            if (cropMode) {
                imagePath = new File(context.getCacheDir(), "saved_puzzle.png");
                final FileOutputStream stream = new FileOutputStream(imagePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
            }
            else {
                // Integer division makes the offset 0 for any width below 20000, e.g. width 1080
                // gives 1080/20000 = 0.
                final int offset = bitmap.getWidth()/20000;  //0.005%
                // Both dimensions come from the width, so the canvas is square and a bitmap taller
                // than wide is cut off at the bottom. Example: width 1080 gives 1080*10001/10000 =
                // 1080, so the canvas only gains a pixel from width 10000 up.
                Bitmap localBitmap = Bitmap.createBitmap(bitmap.getWidth()*10001/10000,
                        bitmap.getWidth()*10001/10000, Bitmap.Config.ARGB_8888);
                Canvas localCanvas = new Canvas(localBitmap);
                localCanvas.drawBitmap(bitmap, offset, offset, null);
                Paint localPaint = new Paint();
                // The watermark drawable is looked up by name at run time, taking the slide
                // variant in slide mode, and is scaled to width by width so it covers the whole
                // square when drawn at the same offset.
                Bitmap watermarkBitmap = BitmapScaler.scaleBitmap(context,
                        context.getResources().getIdentifier(UIApplication.puzzleMode == GameMode.SLIDE?
                                        "share_puzzle_slide": "share_puzzle", "drawable", context.getPackageName()),
                        bitmap.getWidth(), bitmap.getWidth());
                localCanvas.drawBitmap(watermarkBitmap, offset, offset, localPaint);
                // A fixed shareImageName overwrites the previous file of that name in the cache
                // directory.
                imagePath = new File(context.getCacheDir(), shareImageName);
                final FileOutputStream stream = new FileOutputStream(imagePath);
                localBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
                // Both bitmaps are recycled only after compress has written the PNG from
                // localBitmap's pixels; the caller's bitmap is left untouched.
                if (localBitmap != null && !localBitmap.isRecycled()) {
                    localBitmap.recycle();
                    localBitmap = null;
                }
                if (localCanvas != null) {
                    localCanvas = null;
                }
                if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
                    watermarkBitmap.recycle();
                    watermarkBitmap = null;
                }
            }

            // The authority is the package name, so the app's FileProvider must be declared with
            // that authority and cover the cache directory, or getUriForFile throws and null is
            // returned.
            imageUri = FileProvider.getUriForFile(context, context.getPackageName(), imagePath);
        }
        catch (Exception ignored) {}
        return imageUri;
    }

    /**
     * Builds one explicit ACTION_SEND intent per matching app and opens a chooser with request
     * code 300. An empty filter offers every image-send handler but keeps only the first activity
     * of each package. A non-empty filter keeps each activity whose package or class name contains
     * it, with no per-package deduplication.
     */
    public static void shareToApps(Activity activity, String filter, Uri imageUri, String message) {
        List<Intent> shareIntents = new ArrayList<>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        final List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        HashSet<String> allowedApps = new HashSet<>();

        if (!resolveInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                // Read permission on the Uri is granted to every handler package, including ones
                // the filter later drops.
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent shareTo = new Intent(Intent.ACTION_SEND);
                shareTo.setType("image/*");

                if (!filter.equalsIgnoreCase("")) {
                    // Only the package and activity names are lowercased, so a filter containing
                    // capital letters never matches.
                    if (resolveInfo.activityInfo.packageName.toLowerCase().contains(filter) ||
                            resolveInfo.activityInfo.name.toLowerCase().contains(filter)) {

                        // Facebook receives only the image; every other target also gets the
                        // message followed by a Play Store link to this app.
                        if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                            shareTo.putExtra(Intent.EXTRA_STREAM, imageUri);
                        } else {
                            shareTo.putExtra(Intent.EXTRA_TEXT, message + "\n"
                                    + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                            shareTo.putExtra(Intent.EXTRA_STREAM, imageUri);
                        }

                        shareTo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareTo.setPackage(resolveInfo.activityInfo.packageName);
                        shareTo.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        shareIntents.add(shareTo);
                    }
                } else {
                    if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                        shareTo.putExtra(Intent.EXTRA_STREAM, imageUri);
                    } else {
                        shareTo.putExtra(Intent.EXTRA_TEXT, message + "\n"
                                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        shareTo.putExtra(Intent.EXTRA_STREAM, imageUri);
                    }

                    shareTo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareTo.setPackage(resolveInfo.activityInfo.packageName);
                    shareTo.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    if (!allowedApps.contains(resolveInfo.activityInfo.packageName)) {
                        allowedApps.add(resolveInfo.activityInfo.packageName);
                        shareIntents.add(shareTo);
                    }
                }
            }
        }

        // The last collected intent becomes the chooser's main target and the rest are passed as
        // extra initial intents. If nothing matched, the list is empty and remove(-1) throws
        // IndexOutOfBoundsException, which performShare's catch turns into the shared-image error.
        Intent chooser = Intent.createChooser(shareIntents.remove(shareIntents.size() - 1), activity.getString(R.string.shareDialogTitle));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[]{}));
        activity.startActivityForResult(chooser, 300);
    }

    /**
     * Tests presence by package name: getApplicationInfo throws NameNotFoundException when the
     * package is not installed, which maps to false.
     */
    public static boolean isFacebookInstalled(Context context) {
        boolean isInstalled;
        try {
            context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Same package-name check as isFacebookInstalled, for Instagram.
     */
    public static boolean isInstagramInstalled(Context context) {
        boolean isInstalled;
        try {
            context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Unlike the other checks, this scans image/jpeg send handlers and returns true if any package
     * or activity name contains "twit", so any app with such a name counts.
     */
    public static boolean isTwitterInstalled(Context context) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        boolean isInstalled = false;
        for (ResolveInfo resolveInfo : resolveInfoList) {
            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            targetedShareIntent.setType("image/jpeg");
            if (resolveInfo.activityInfo.packageName.toLowerCase().contains("twit") ||
                    resolveInfo.activityInfo.name.toLowerCase().contains("twit")) {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharedImageMessage));
                targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                targetedShareIntents.add(targetedShareIntent);
                isInstalled = true;
            }
        }

        return isInstalled;
    }

    /**
     * Same package-name check as isFacebookInstalled, for the Google+ package.
     */
    public static boolean isGooglePlusInstalled(Context context) {
        boolean isInstalled;
        try {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.plus", 0);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Starts the Google+ app directly with the text, the Play Store link and the image. Returns an
     * empty string on success, or the not-installed message if startActivity throws, for example
     * when that package has no matching activity.
     */
    public static String shareToGooglePlus(Activity activity, Uri imageUri, String message) {
        String errorMessage;
        Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setText(message + "\n" + "https://play.google.com/store/apps/details?id=" + activity.getPackageName())
                .setType("image/*")
                .setStream(imageUri)
                .getIntent().setPackage("com.google.android.apps.plus");

        try {
            activity.startActivity(shareIntent);
            errorMessage = "";
        } catch (Exception e) {
            errorMessage = activity.getString(R.string.googlePlusNotInstalledMessage);
        }

        return errorMessage;
    }

    /**
     * Saves into the first public directory that exists, checked in the order DCIM, Pictures,
     * Documents, Downloads, and returns the save error if none exists. Otherwise it points
     * PuzzleSolvedActivity.savedImageFile at the output file and offers every crop-capable app in
     * a chooser with request code 301. It returns an empty string on success or the no-cropper
     * message on failure.
     */
    static String cropImage(Activity activity, String savedImageName, Uri imageUri) {
        final Intent cropperIntent = new Intent("com.android.camera.action.CROP");
        cropperIntent.setType("image/*");
        List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(cropperIntent, 0);
        boolean missingPermission;
        // The timestamp has one-second resolution, so two crops of the same name started within
        // one second target the same output file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String errorMessage;
        List<Intent> cropperIntents = new ArrayList<>();
        File externalDir = null;

        if (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).exists()) {
            externalDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else if (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).exists()) {
            externalDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).exists()) {
            externalDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        }else if (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).exists()) {
            externalDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // The flag comes only from whether a directory was found; no permission is checked here.
        if (externalDir != null && externalDir.exists()) {
            missingPermission = false;
        }
        else {
            missingPermission = true;
        }

        if (missingPermission) {
            errorMessage = activity.getString(R.string.saveImageError);
        }
        else {
            // A non-empty handler list always yields at least one intent after deduplication, so
            // the remove below has an element to take.
            if (!resolveInfoList.isEmpty()) {
                PuzzleSolvedActivity.savedImageFile = new File(
                        externalDir.getAbsolutePath() + File.separator + savedImageName +
                                "_" + timeStamp + ".jpg");
                HashSet<String> allowedApps = new HashSet<>();
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    final Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    try {
                        cropIntent.setType("image/*");
                        cropIntent.setData(imageUri);
                        // The cropper writes its result to this file Uri at a 1:1 aspect and
                        // screenWidth by screenWidth pixels, and is asked not to return bitmap
                        // data in the result.
                        cropIntent.putExtra("output", Uri.fromFile(PuzzleSolvedActivity.savedImageFile));
                        cropIntent.putExtra("crop", "true");
                        cropIntent.putExtra("aspectX", 1);
                        cropIntent.putExtra("aspectY", 1);
                        cropIntent.putExtra("outputX", UIApplication.screenWidth);
                        cropIntent.putExtra("outputY", UIApplication.screenWidth);
                        cropIntent.putExtra("return-data", false);
                        cropIntent.putExtra("scale", true);
                        cropIntent.putExtra("savedImageName", savedImageName +
                                "_" + timeStamp + ".jpg");
                        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cropIntent.setPackage(resolveInfo.activityInfo.packageName);
                    cropIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    // Only the first crop activity of each package is offered.
                    if (!allowedApps.contains(resolveInfo.activityInfo.packageName)) {
                        allowedApps.add(resolveInfo.activityInfo.packageName);
                        cropperIntents.add(cropIntent);
                    }
                }

                Intent chooser = Intent.createChooser(cropperIntents.remove(cropperIntents.size() - 1), activity.getString(R.string.cropDialogTitle));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cropperIntents.toArray(new Parcelable[]{}));
                try {
                    activity.startActivityForResult(chooser, 301);
                    errorMessage = "";
                } catch (Exception e) {
                    errorMessage = activity.getString(R.string.noCropperAppError);
                }
            } else {
                errorMessage = activity.getString(R.string.noCropperAppError);
            }
        }

        return errorMessage;
    }

    /**
     * Runs one share or crop in the background while a progress dialog is shown that an outside
     * touch cannot dismiss. doInBackground returns 1 on success and 0 on failure, and errorMessage
     * keeps the text for the toast. The task holds the activity and the bitmap for its whole run.
     */
    public static class ShareTask extends AsyncTask<Void, Void, Integer> {
        ProgressDialog progressDialog;
        Activity activity;
        int buttonId;
        Bitmap bitmap;
        String fileName;
        boolean cropMode;
        String errorMessage;

        public ShareTask(Activity activity, int buttonId, Bitmap bitmap, String fileName, boolean cropMode) {
            this.activity = activity;
            this.buttonId = buttonId;
            this.bitmap = bitmap;
            this.fileName = fileName;
            this.cropMode = cropMode;
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage(activity.getString(R.string.txtLoading));
            this.progressDialog.setCanceledOnTouchOutside(false);
            errorMessage = null;
            // Clearing the cache here makes the next non-crop share rebuild the watermarked image.
            if (cropMode)
                shareImageUri = null;
        }

        @Override
        protected void onPreExecute() {
            // display a progress dialog
            if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return performShare(params);
        }

        protected Integer performShare(Void... params) {
            // In share mode each platform button first checks that its app is present and returns
            // 0 with that platform's message if not. btnNativeShare skips the check and offers
            // every image handler, and an unknown button id does nothing and still returns 1.
            if (!cropMode) {

                if (shareImageUri == null)
                    shareImageUri = ShareHelper.createShareImage(activity, bitmap, fileName, cropMode);

                try {
                    if (shareImageUri != null) {
                        switch(buttonId) {
                            // The filters "facebook", "twi" and "insta" are matched against the
                            // lowercased package and activity names in shareToApps.
                            case R.id.btnFbShare:
                                if (isFacebookInstalled(activity))
                                    ShareHelper.shareToApps(activity, "facebook", shareImageUri, activity.getString(R.string.sharedImageMessage));
                                else {
                                    errorMessage = activity.getString(R.string.facebookNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnTwitterShare:
                                if (isTwitterInstalled(activity))
                                    ShareHelper.shareToApps(activity, "twi", shareImageUri, activity.getString(R.string.sharedImageMessage));
                                else {
                                    errorMessage = activity.getString(R.string.twitterNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnInstagramShare:
                                if (isInstagramInstalled(activity))
                                    ShareHelper.shareToApps(activity, "insta", shareImageUri, activity.getString(R.string.sharedImageMessage));
                                else {
                                    errorMessage = activity.getString(R.string.instagramNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnGooglePlusShare:
                                if (isGooglePlusInstalled(activity))
                                    errorMessage = ShareHelper.shareToGooglePlus(activity, shareImageUri, activity.getString(R.string.sharedImageMessage));
                                else {
                                    errorMessage = activity.getString(R.string.googlePlusNotInstalledMessage);
                                    return 0;
                                }
                                break;
                            case R.id.btnNativeShare:
                                ShareHelper.shareToApps(activity, "", shareImageUri, activity.getString(R.string.sharedImageMessage));
                                break;
                            default:
                                break;
                        }
                    } else {
                        errorMessage = activity.getString(R.string.sharedImageError);
                        return 0;
                    }
                } catch (Exception e) {
                    errorMessage = activity.getString(R.string.sharedImageError);
                    return 0;
                }
            }
            else {
                // Crop mode writes a fresh image every time and leaves the cache alone; fileName
                // here only names the cropper's output file.
                Uri imageUri = ShareHelper.createShareImage(activity, bitmap, fileName, cropMode);
                // cropImage returns "" on success. Any non-empty text counts as failure, as does an
                // image that could not be written or shared.
                errorMessage = imageUri == null ? activity.getString(R.string.saveImageError)
                        : ShareHelper.cropImage(activity, fileName, imageUri);
                if (errorMessage != null && !errorMessage.equalsIgnoreCase(""))
                    return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer returnValue) {
            showShareResult(returnValue);
        }

        /**
         * Dismisses the dialog first, then toasts only when the result is 0 or less and the text
         * is non-empty.
         */
        protected void showShareResult(Integer result) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (result <= 0 && errorMessage != null && !errorMessage.equalsIgnoreCase("")) {
                // Notify user about failure
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
