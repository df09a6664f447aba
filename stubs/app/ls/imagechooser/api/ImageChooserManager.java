// Stand-in for the image chooser library (ls.imagechooser.api), which no registry serves: picks or captures one image into a file of the app.
package ls.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Type 291 picks an image from the gallery, 294 captures one with the camera; the request code is
 * the type. submit copies the result into files/imagechooser and hands it on with its thumbnail.
 */
public class ImageChooserManager {
    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;
    private static final int THUMBNAIL_SIZE = 300;

    private final Activity mActivity;
    private final int mType;
    private final boolean mCreateThumbnails;
    private final File mFolder;
    private ImageChooserListener mListener;
    private Bundle mExtras;
    private String mCapturePath;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        mActivity = activity;
        mType = type;
        mCreateThumbnails = shouldCreateThumbnails;
        mFolder = new File(activity.getFilesDir(), "imagechooser");
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    /** Restores the capture file of an activity that was recreated; "" keeps none. */
    public void reinitialize(String path) {
        mCapturePath = path == null || path.isEmpty() ? null : path;
    }

    /** Deletes what earlier days left; the sign-up form keeps each photo it picks while picking the next. */
    public void clearOldFiles() {
        File[] files = mFolder.listFiles();
        if (files == null) return;
        long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
        for (File file : files) {
            if (file.lastModified() < dayAgo) file.delete();
        }
    }

    public String choose() throws IOException {
        Intent intent;
        if (mType == REQUEST_CAPTURE_PICTURE) {
            File file = newFile(".jpg");
            mCapturePath = file.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".imagechooser", file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        if (mExtras != null) intent.putExtras(mExtras);
        mActivity.startActivityForResult(intent, mType);
        return mCapturePath;
    }

    /**
     * The listener is called on the caller's thread before submit returns, unlike the library,
     * which processes the chosen image on a background thread and calls the listener from there.
     */
    public void submit(int requestCode, Intent data) {
        try {
            File original;
            if (requestCode == REQUEST_CAPTURE_PICTURE) {
                if (mCapturePath == null) throw new IOException("No capture file");
                original = new File(mCapturePath);
            } else {
                Uri uri = data == null ? null : data.getData();
                if (uri == null) throw new IOException("No image was chosen");
                original = newFile(".jpg");
                try (InputStream in = mActivity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(original)) {
                    if (in == null) throw new IOException("Cannot read " + uri);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
            if (!original.exists()) throw new IOException("The image file is missing");
            ChosenImage image = new ChosenImage(original.getAbsolutePath(), thumbnail(original));
            ChosenImages images = new ChosenImages();
            images.addImage(image);
            mListener.onImageChosen(image);
            mListener.onImagesChosen(images);
        } catch (IOException e) {
            mListener.onError(e.getMessage());
        }
    }

    private File newFile(String extension) throws IOException {
        if (!mFolder.isDirectory() && !mFolder.mkdirs()) throw new IOException("Cannot create " + mFolder);
        return new File(mFolder, System.currentTimeMillis() + extension);
    }

    /** A copy scaled down to THUMBNAIL_SIZE; the original itself when it cannot be decoded. */
    private String thumbnail(File original) throws IOException {
        if (!mCreateThumbnails) return original.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (bitmap == null) return original.getAbsolutePath();
        File thumbnail = newFile("_thumb.jpg");
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return thumbnail.getAbsolutePath();
    }
}
