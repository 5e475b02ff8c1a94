// Stand-in for the image picker library: the system's chooser picks an image, which is decoded from its Uri.
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ImagePicker {

    private static final int PICK_IMAGE_REQUEST_CODE = 234;
    private static int minWidth;
    private static int minHeight;

    public static void setMinQuality(int minWidth, int minHeight) {
        ImagePicker.minWidth = minWidth;
        ImagePicker.minHeight = minHeight;
    }

    public static void pickImage(Activity activity, String chooserTitle) {
        // This asks for content only; the library's chooser also offers taking a photo with the
        // camera.
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pickIntent, chooserTitle), PICK_IMAGE_REQUEST_CODE);
    }

    // The picked image, halved while it stays at least minWidth x minHeight; null when there is none.
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, data.getData(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= minWidth && options.outHeight / (options.inSampleSize * 2) >= minHeight)
                options.inSampleSize *= 2;
            return decode(context, data.getData(), options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
