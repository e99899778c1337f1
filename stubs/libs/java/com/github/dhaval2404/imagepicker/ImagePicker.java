// Stand-in for ImagePicker (com.github.dhaval2404:imagepicker): options builder and result readers for ImagePickerActivity.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import java.io.File;

public class ImagePicker {
    public static final int REQUEST_CODE = 2404;
    public static final int RESULT_ERROR = 64;
    static final String EXTRA_CROP_SQUARE = "imagepicker.crop_square", EXTRA_MAX_KB = "imagepicker.max_kb",
            EXTRA_MAX_WIDTH = "imagepicker.max_width", EXTRA_MAX_HEIGHT = "imagepicker.max_height",
            EXTRA_FILE_PATH = "imagepicker.file_path", EXTRA_ERROR = "imagepicker.error";

    private final Activity activity;
    private boolean cropSquare;
    private int maxKb, maxWidth, maxHeight;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker cropSquare() {
        cropSquare = true;
        return this;
    }

    public ImagePicker compress(int maxSizeKb) {
        maxKb = maxSizeKb;
        return this;
    }

    public ImagePicker maxResultSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    /**
     * Opens the picker activity at once in this stub, whereas the library first asks the user to
     * choose between camera and gallery unless one of them was set.
     */
    public void start() {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class)
                .putExtra(EXTRA_CROP_SQUARE, cropSquare).putExtra(EXTRA_MAX_KB, maxKb)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth).putExtra(EXTRA_MAX_HEIGHT, maxHeight), REQUEST_CODE);
    }

    public static String getFilePath(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_FILE_PATH);
    }

    public static File getFile(Intent data) {
        String path = getFilePath(data);
        return path == null ? null : new File(path);
    }

    public static String getError(Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        return error == null ? "Unknown error" : error;
    }
}
