// Stand-in for the image cropper's view (com.theartofdev.edmodo.cropper.CropImageView): only its guideline option.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
