/*
 * Builds each item in code as a 64 dp square ImageView and binds it to the drawable id at its
 * position; taps go to one listener with the current adapter position.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageUtils;

/**
 * A strip of drawables (frames, stickers, patterns); a tap reports its position.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {
    private final Context context;
    private final int[] resIds;
    private final ItemClickListener listener;

    public StickerAdapter(Context context, int[] resIds, ItemClickListener listener) {
        this.context = context;
        this.resIds = resIds;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        int size = ImageUtils.dpToPx(context, 64);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // An eighth of the side on every edge: at density 2, a 128 px cell leaves a 96 px image
        // area.
        imageView.setPadding(size / 8, size / 8, size / 8, size / 8);
        // FIT_CENTER keeps each drawable's aspect ratio inside that area.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final Holder holder = new Holder(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // May be NO_POSITION (-1) while a layout change is pending.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(resIds[position]);
    }

    @Override
    public int getItemCount() {
        return resIds.length;
    }
}
