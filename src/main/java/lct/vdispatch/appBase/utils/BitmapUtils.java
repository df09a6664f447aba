/*
 * Scales bitmaps to fit a box while keeping their aspect ratio, and writes them as JPEG;
 * saveJpgToFileAndRecycle chains resize, compression and the recycling of both the source and the
 * scaled bitmap.
 */
package lct.vdispatch.appBase.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        // A zero or negative bound on either side turns resizing off and returns the input
        // unchanged.
        if (maxHeight > 0 && maxWidth > 0) {
            float imageRatio = (float) image.getWidth() / image.getHeight();
            float boxRatio = (float) maxWidth / maxHeight;

            // An image that already fits is kept as it is.
            if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
                return image;
            }

            int w;
            int h;
            // An image narrower in shape than the box is limited by height, otherwise by width;
            // for example 400x200 into 100x100 compares ratio 2 with 1, so w=100 and
            // h=(int)(100/2)=50.
            if (imageRatio < boxRatio) {
                w = (int)(maxHeight * imageRatio);
                h = maxHeight;
            }
            else {
                h = (int)(maxWidth / imageRatio);
                w = maxWidth;
            }
            return Bitmap.createScaledBitmap(image, w, h, true);
        }
        return image;
    }

    public static void recycleQuietly(Bitmap curBitmap) {
        if (curBitmap != null) {
            curBitmap.recycle();
        }
    }

    public static void saveJpgToFileAndRecycle(Bitmap sourceBitmap, int maxSizePx, File desFile) throws Exception {
        if (sourceBitmap == null) return;
        FileOutputStream out = null;
        Bitmap scaledBitmap = null;
        try {
            if (!desFile.exists()) {
                desFile.createNewFile();
            }
            scaledBitmap = resize(sourceBitmap, maxSizePx, maxSizePx);
            out = new FileOutputStream(desFile);
            // Quality 100 is the highest JPEG setting.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            Utils.closeQuietly(out);
            // Both bitmaps are recycled in finally, so the caller's bitmap can't be used after
            // this call, even when writing fails.
            recycleQuietly(sourceBitmap);
            recycleQuietly(scaledBitmap);
        }
    }
}
