// Stand-in for ImagePicker's picker activity (com.github.dhaval2404:imagepicker): picks, crops, scales and compresses an image.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always opens the system content picker for images. The library by default first offers a
        // choice of camera or gallery, and this stub has no camera path.
        if (savedInstanceState == null) startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                setResult(RESULT_OK, new Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, process(uri).getAbsolutePath()));
            } catch (Exception e) {
                setResult(ImagePicker.RESULT_ERROR, new Intent().putExtra(ImagePicker.EXTRA_ERROR, String.valueOf(e.getMessage())));
            }
        }
        finish();
    }

    private File process(Uri uri) throws Exception {
        Intent options = getIntent();
        String name = "IMG_" + System.currentTimeMillis();
        File source = new File(getCacheDir(), name + ".src");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(source)) {
            if (in == null) throw new Exception("Cannot open " + uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        int maxW = options.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0), maxH = options.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (maxW > 0 && maxH > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= maxW && bounds.outHeight / (decode.inSampleSize * 2) >= maxH)
            decode.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), decode);
        source.delete();
        if (bitmap == null) throw new Exception("Not an image: " + uri);
        if (options.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        float scale = maxW > 0 && maxH > 0 ? Math.min(1f, Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight())) : 1f;
        if (scale < 1f) bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        long limit = options.getIntExtra(ImagePicker.EXTRA_MAX_KB, 0) * 1024L;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (int quality = 100; ; quality -= 10) {
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            if (limit <= 0 || jpeg.size() <= limit || quality <= 10) break;
        }
        File result = new File(getCacheDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(result)) {
            jpeg.writeTo(out);
        }
        return result;
    }
}
