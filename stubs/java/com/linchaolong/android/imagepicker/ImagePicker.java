/*
 * Small stand-in written for this project for the Android-ImagePicker library
 * (com.linchaolong.android.imagepicker), which no registry serves. Camera: ACTION_IMAGE_CAPTURE
 * into a file under cacheDir/imagepicker shared through the app's FileProvider
 * (authority packageName + ".myprovider"). Gallery: ACTION_PICK of images, copied into such a
 * file. There is no crop screen: the picked file itself is handed to onCropImage as a file:// Uri.
 */
package com.linchaolong.android.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.linchaolong.android.imagepicker.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {

    private static final String TAG = "ImagePicker";
    private static final String DIR = "imagepicker";
    private static final int REQUEST_CAMERA = 7401;
    private static final int REQUEST_GALLERY = 7402;
    private static final int REQUEST_CAMERA_PERMISSION = 7403;

    private CharSequence title;
    private boolean cropImage;
    private Callback callback;
    private File cameraFile;

    public void setTitle(CharSequence title) {
        // The title is only stored, because this stub shows no chooser; the library uses it as the
        // title of its camera-or-gallery chooser.
        this.title = title;
    }

    public void setCropImage(boolean cropImage) {
        // The flag is only stored and never read. deliver always calls onCropImage with the
        // uncropped file, while the library calls it only after its crop screen, when cropping is
        // on.
        this.cropImage = cropImage;
    }

    /** Takes a picture; asks for the camera permission first when it is not granted. */
    public void startCamera(Activity activity, Callback callback) {
        this.callback = callback;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        openCamera(activity);
    }

    public void startGallery(Activity activity, Callback callback) {
        this.callback = callback;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(activity, intent, REQUEST_GALLERY);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || callback == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            File file = cameraFile;
            cameraFile = null;
            if (file != null && file.isFile() && file.length() > 0) {
                deliver(file);
            }
        } else if (requestCode == REQUEST_GALLERY) {
            Uri picked = data != null ? data.getData() : null;
            if (picked == null) {
                return;
            }
            String type = activity.getContentResolver().getType(picked);
            File file = newFile(activity, "image/png".equals(type) ? ".png" : ".jpg");
            try (InputStream in = activity.getContentResolver().openInputStream(picked);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new IOException("no stream for " + picked);
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "cannot copy " + picked, e);
                file.delete();
                return;
            }
            deliver(file);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION || callback == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (granted) {
            openCamera(activity);
        } else {
            callback.onPermissionDenied(requestCode, permissions, grantResults);
        }
    }

    private void openCamera(Activity activity) {
        File file = newFile(activity, ".jpg");
        Uri output = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".myprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraFile = file;
        start(activity, intent, REQUEST_CAMERA);
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
        }
    }

    private static File newFile(Activity activity, String suffix) {
        File dir = new File(activity.getCacheDir(), DIR);
        dir.mkdirs();
        return new File(dir, "image_" + System.currentTimeMillis() + suffix);
    }

    /** Hands the picked file on; with no crop screen, the crop result is the same file. */
    private void deliver(File file) {
        Uri uri = Uri.fromFile(file);
        callback.onPickImage(uri);
        // The builder is discarded once cropConfig returns, so the options the app sets on it have
        // no effect here.
        callback.cropConfig(new CropImage.ActivityBuilder(uri));
        callback.onCropImage(uri);
    }

    public abstract static class Callback {

        public abstract void onPickImage(Uri imageUri);

        public void onCropImage(Uri imageUri) {
        }

        public void cropConfig(CropImage.ActivityBuilder builder) {
        }

        public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
        }
    }
}
