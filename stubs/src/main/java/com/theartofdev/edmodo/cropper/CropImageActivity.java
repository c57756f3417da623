// Stand-in for the image cropper's activity (com.theartofdev.edmodo.cropper.CropImageActivity): hands back the image it was given, uncropped.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Finishes at once and hands back the source uri uncropped, or code 204 when none came.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Intent result = new Intent();
        if (source == null) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, new IllegalArgumentException("no image to crop"));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        } else {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, source);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
