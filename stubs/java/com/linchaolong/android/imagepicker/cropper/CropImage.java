/*
 * Small stand-in written for this project for the Android-ImagePicker library
 * (com.linchaolong.android.imagepicker), which no registry serves. There is no crop screen: the
 * builder only keeps the options it is given.
 */
package com.linchaolong.android.imagepicker.cropper;

import android.net.Uri;

public final class CropImage {

    private CropImage() {
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private boolean multiTouchEnabled;
        private CropImageView.Guidelines guidelines;
        private CropImageView.CropShape cropShape;
        private int requestedWidth;
        private int requestedHeight;
        private int aspectRatioX;
        private int aspectRatioY;

        public ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            this.multiTouchEnabled = multiTouchEnabled;
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            this.requestedWidth = width;
            this.requestedHeight = height;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            this.aspectRatioX = x;
            this.aspectRatioY = y;
            return this;
        }
    }
}
