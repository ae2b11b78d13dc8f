/*
 * Callback pair for a tap and a long press on album items, by position.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.adapter;

import android.view.View;

public interface ItemLongClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
