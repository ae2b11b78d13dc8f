/*
 * Last screen of the editing flow: it decodes the saved file named by the "path" extra for display
 * and sends that same file to a chooser of share targets.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;

import java.io.File;

/**
 * Shows the image that the editor saved at the extra "path" and shares that file. Back leads to
 * the start screen.
 */
public class ShareActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Final so the click listener can read it; the share uses the path itself, not the decoded
        // bitmap.
        final String path = getIntent().getStringExtra("path");
        ((ImageView) findViewById(R.id.imgShare)).setImageBitmap(BitmapFactory.decodeFile(path));
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                startActivity(Intent.createChooser(share, "Share Image using"));
            }
        });
    }

    public void onBackPressed() {
        // Back opens the start screen instead of returning to the previous activity, and this one
        // finishes so it is not left behind.
        startActivity(new Intent(this, StartAppActivity.class));
        finish();
    }
}
