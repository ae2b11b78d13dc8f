/*
 * Builds each item in code as a fixed 72 dp wide "Abc" sample and applies the font file for its
 * position when it is bound; taps go to one listener with the holder's current adapter position.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageUtils;

/**
 * A strip of samples, each in one of the fonts in the assets; a tap reports its position.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.Holder> {
    private final Context context;
    private final String[] fontFiles;
    private final ItemClickListener listener;

    public FontAdapter(Context context, String[] fontFiles, ItemClickListener listener) {
        this.context = context;
        this.fontFiles = fontFiles;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ImageUtils.dpToPx(context, 72), ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(20);
        textView.setText("Abc");
        final Holder holder = new Holder(textView);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so it follows later inserts and moves,
                // and it can be NO_POSITION (-1) while a layout is pending.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), fontFiles[position]));
    }

    @Override
    public int getItemCount() {
        // The array is stored as given, so the adapter's item count is fixed by its length.
        return fontFiles.length;
    }
}
