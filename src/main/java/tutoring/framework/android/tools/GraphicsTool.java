package tutoring.framework.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class GraphicsTool {

    /** The FileProvider authority the app shares its files under. */
    private static final String FILE_PROVIDER_AUTHORITY = "tutoring.app.provider";

    /**
     * Copies the image at path (a file path or an http(s) URL) as a PNG into the external cache folder and
     * returns a content Uri that other apps may read. Null when the image can't be read or written.
     */
    public static Uri getLocalBitmapUri(String path, Context context) {
        try {
            Bitmap bitmap;
            if (path.startsWith("http://") || path.startsWith("https://")) {
                try (InputStream in = new URL(path).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }
            if (bitmap == null) {
                return null;
            }
            File file = new File(context.getExternalCacheDir(), "share_image_" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        } catch (IOException | RuntimeException e) {
            LogTool.w("GraphicsTool", "no shareable image for " + path, e);
            return null;
        }
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio. A bitmap already that wide is returned
     * as it is.
     */
    public static Bitmap resizeToWidth(Bitmap bitmap, int width, boolean filter) {
        if (bitmap.getWidth() == width) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the image file at path. The same bitmap comes back
     * when the file asks for no rotation.
     */
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveBitmapToJpegFile(Bitmap bitmap, String path, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
