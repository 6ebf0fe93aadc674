package com.milatia.core.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files down-sampled to about the size they are shown at.
 */
public class BitmapUtil {

    /**
     * Reads the image bounds first, then decodes with the largest power-of-two sample size that
     * still keeps both sides at least reqWidth x reqHeight. Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // A 4000x3000 file asked at 500x500 gets sample 4 (1000x750). Sample 8 would give 500x375,
        // which is under 500.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
