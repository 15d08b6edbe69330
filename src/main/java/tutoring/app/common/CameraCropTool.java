/*
 * Lets an activity get a picture from the camera or the gallery, copy it into the external cache
 * directory, and scale it to a set width with the GraphicsTool resize and rotate helpers. It can
 * also pass the picture through an external crop activity before returning a Bitmap.
 * pickAndResizeToWidth or pickAndCrop records the mode and size, then init shows a two-choice
 * dialog that launches the camera or gallery. The host activity must forward each result to
 * onActivityResult. In crop mode that method is called twice: the pick starts the crop and returns
 * null, and the crop result returns the image.
 */
package tutoring.app.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

import tutoring.framework.android.tools.DialogTool;
import tutoring.framework.android.tools.FileTool;
import tutoring.framework.android.tools.GraphicsTool;
import tutoring.framework.tools.BitTool;

public class CameraCropTool {
    /**
     * Cache-directory copy of the picked image, exposed through the FileProvider; the crop
     * activity writes its result back to this same URI. Like every field here it is static, so a
     * second pick started before the first finishes overwrites it.
     */
    private static Uri tmpImgUri;
    private static Activity activity;
    /**
     * File path matching tmpImgUri: first the MediaStore path of a camera shot, then the cache
     * copy, which getPhotoAndFinalize deletes.
     */
    private static String tmpImgPath;
    private static boolean useCrop;
    /**
     * Target width in pixels for resizing; height is read only by the crop path, so
     * pickAndResizeToWidth leaves it at its earlier value.
     */
    private static int width;
    private static int height;

    // final flag variables
    public static final int PICK_FROM_CAMERA = 1<<10;
    /**
     * The flags are distinct powers of two (1024, 2048, 4096) and the caller's REQ is added on
     * top. For example, the camera with REQ 5 sends request code 1029, and onActivityResult tests
     * each flag with BitTool.isIncluded.
     */
    public static final int PICK_FROM_ALBUM = 1<<11;
    public static final int CROP_FROM_CAMERA = 1<<12;

    public static void doTakePhotoAction(int REQ) {
        /*
         * MediaStore.EXTRA_OUTPUT으로 카메라 어플리케이션에게 Uri를 알려주면
         * 카메라 어플리케이션은 해당 경로로 촬영한 이미지를 저장해주게 됩니다.
         * 따라서 나중에 그 경로로 가서 이미지를 획득하면 되겠죠.
         */
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // An empty MediaStore image row is inserted first so the camera has a content URI to write
        // into. Its file path is kept because onActivityResult copies from that path, not from the
        // URI.
        Uri photoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        tmpImgPath = FileTool.getRealPath(activity, photoUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(intent, PICK_FROM_CAMERA + REQ);
    }

    public static void doTakeAlbumAction(int REQ) {
        /*
         *  앨범에서 이미지 획득과 카메라에서 이미지 획득의 차이점은
         *  후자는 사용자에게서 카메라 촬영을 통해 이미지를 받을 Uri를 미리 지정해줬지만,
         *  전자는 사용자가 고르는 시점에 그 이미지가 결정되기 때문에 고른 다음에 그 이미지의 Uri를 받아와야합니다.
         *  즉, 사용자가 고른 이미지의 Uri가 data의 Uri로 넘어오게 됩니다.
         */
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        activity.startActivityForResult(intent, PICK_FROM_ALBUM + REQ);
    }

    /*--------------------------------------*/
    /* handle thread (to Activity.OnActivityResult) */
    /*--------------------------------------*/

    private static Bitmap getPhotoAndFinalize(boolean doDontUseCrop) {
        // Without crop, the cache copy is loaded, resized and rotated but not saved back; with
        // crop, the cropped file is read as is. Either way the cache copy is then deleted, so the
        // picture lives on only in the returned Bitmap, which is null after an IOException.
        Bitmap bitmap = null;

        if (doDontUseCrop) {
            bitmap = checkAndResizeRotatePhoto(tmpImgUri, tmpImgPath, false);
        } else {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), tmpImgUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File file = new File(tmpImgPath);
        if(file.exists()){
            file.delete();
        }

        return bitmap;
    }

    public static Bitmap onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return null and leave the static state as it was.
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        // The crop flag is tested first because a crop result is the second round trip of an
        // earlier pick.
        if (BitTool.isIncluded(requestCode, CROP_FROM_CAMERA)) {
            return getPhotoAndFinalize(false);

        } else {
            String pathOfImgFile = null;
            if (BitTool.isIncluded(requestCode, PICK_FROM_ALBUM)) {
                // A gallery pick comes back as a content URI in data, which is turned into a file
                // path so it can be copied.
                pathOfImgFile = FileTool.getRealPath(activity, data.getData());

            } else if (BitTool.isIncluded(requestCode, PICK_FROM_CAMERA)) {
                pathOfImgFile = tmpImgPath;
            }

            // The image is copied into the external cache directory under its own file name, so
            // IMG_1.jpg stays IMG_1.jpg there. The resize, rotate and crop writes then touch only
            // the copy.
            final String fileCopyFilePath = activity.getExternalCacheDir()+"/"+ new File(pathOfImgFile).getName();
            tmpImgPath = fileCopyFilePath;

            // copy to cache sdcard dir
            tutoring.framework.tools.FileTool.copyFile(pathOfImgFile, fileCopyFilePath);
            // A FileProvider URI is used so the crop activity can be granted access to the cache
            // file.
            tmpImgUri = FileProvider.getUriForFile(activity, "tutoring.app.provider", new File(fileCopyFilePath));

            if(useCrop) {
                // Crop mode falls through to return null here; the bitmap arrives with the later
                // crop result.
                gotoCropFirst(requestCode);
            } else {
                return getPhotoAndFinalize(true);
            }
        }

        return null;
    }

    //---------------------------------------------------------------------------------------------------
    // Crop
    //---------------------------------------------------------------------------------------------------
    private static void gotoCropFirst(final int REQ) {
        // The cache file is overwritten with the resized, rotated image first, so the crop starts
        // from that version at the target width.
        checkAndResizeRotatePhoto(tmpImgUri, tmpImgPath, true);
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Read and write grants let the crop activity open the FileProvider URI and write its
        // output back to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(tmpImgUri, "image/*");

        // Output size and aspect both use width and height; for example, 1000 by 1000 gives a
        // square crop frame and a 1000-pixel square output.
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpImgUri);
        activity.startActivityForResult(intent, CROP_FROM_CAMERA + REQ); // go to onActivityResult()
    }

    private static Bitmap checkAndResizeRotatePhoto(Uri tmpImgUri, String tmpImgPath, boolean doResize) {
        Bitmap bitmap = null;

        try {
            // Loads through the content resolver, scales to width, then hands rotateBitmap the
            // file path along with the bitmap.
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), tmpImgUri);
            bitmap = GraphicsTool.resizeToWidth(bitmap, width, true);
            Bitmap rotated = GraphicsTool.rotateBitmap(tmpImgPath, bitmap);

            // The file is rewritten whenever resizing is requested, so the saved copy is resized and upright.
            if(doResize) {
                GraphicsTool.saveBitmapToJpegFile(rotated, tmpImgPath, 100);
            }

            return rotated;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException; bitmap holds whatever was assigned before it and is
        // null if loading itself failed.
        return bitmap;
    }

    /*--------------------------------------*/
    /* public methods */
    /*--------------------------------------*/

    public static void pickAndResizeToWidth(Activity _activity, int _width, final int REQ) {
        // Non-crop mode, so the result comes back from the first onActivityResult call.
        useCrop = false;
        width = _width;

        init(_activity, REQ);
    }

    public static void pickAndCrop(Activity _activity, int _width, int _height, final int REQ) {
        useCrop = true;
        width = _width;
        height = _height;

        init(_activity, REQ);
    }

    /*--------------------------------------*/
    /* private methods */
    /*--------------------------------------*/

    private static void init(Activity _activity, final int REQ) {
        // The activity is stored before the dialog opens, because both pick actions and the later
        // result handling read it.
        activity = _activity;

        DialogTool.select(_activity, TheApp.instance.getString("dialog_set_ppic"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first label passed below (take photo) and 1 the second
                        // (album).
                        if(which == 0) {
                            doTakePhotoAction(REQ);
                        } else if(which == 1) {
                            doTakeAlbumAction(REQ);
                        }
                    }
                },
                TheApp.instance.getString("dialog_take_photo"), TheApp.instance.getString("dialog_choose_from_album")
        );
    }
}
