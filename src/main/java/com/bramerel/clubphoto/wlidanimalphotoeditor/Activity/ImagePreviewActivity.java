/*
 * Full-screen preview of one album image, chosen by an int extra that indexes a static list owned
 * by the album screen; the file is decoded at full size with no sampling.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.bramerel.clubphoto.wlidanimalphotoeditor.R;

/**
 * Shows the album image at the extra "position" of AlbumActivity.allImages.
 */
public class ImagePreviewActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        String path = AlbumActivity.allImages.get(getIntent().getIntExtra("position", 0)).getPath();
        ((ImageView) findViewById(R.id.imgPreview)).setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
