/*
 * Callback for a tap on an adapter item, given by its position.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.adapter;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
