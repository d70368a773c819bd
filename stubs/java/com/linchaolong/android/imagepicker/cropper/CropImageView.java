/*
 * Small stand-in written for this project for the Android-ImagePicker library
 * (com.linchaolong.android.imagepicker), which no registry serves. Only the option values the
 * app passes to CropImage.ActivityBuilder; there is no crop view.
 */
package com.linchaolong.android.imagepicker.cropper;

public final class CropImageView {

    public enum Guidelines {
        OFF
    }

    public enum CropShape {
        OVAL
    }

    private CropImageView() {
    }
}
