package com.gardazo.ksherpospay.utils;

import android.content.Intent;
import android.provider.MediaStore;

/**
 * Intents for system pickers.
 */
public class IntentUtil {

    /**
     * Lets the user pick one image from the gallery; the result's data is the image's content
     * URI.
     */
    public static Intent getImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }
}
