// Stand-in for the upload helper of the multipart sample: a bitmap as JPEG bytes.
package com.sketchproject.infogue.modules;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class AppHelper {

    public static byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
