/*
 * Binds ImageItem entries to inflated album cells, loading thumbnails from file through Glide and
 * showing a mark on selected ones; taps and long presses both go to one listener by position.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.clubphoto.wlidanimalphotoeditor.R;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageItem;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * The album's cells: a thumbnail each, marked while selected. Taps and long presses report their
 * position.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
    private final Context context;
    private final ArrayList<ImageItem> images;
    private final ItemLongClickListener listener;

    public ImageAdapter(Context context, ArrayList<ImageItem> images, ItemLongClickListener listener) {
        this.context = context;
        // The caller's list is kept by reference, so changes to it show only after the matching
        // notify call.
        this.images = images;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View selectedMark;

        Holder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imgCreation);
            selectedMark = itemView.findViewById(R.id.imgSelected);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_creation, parent, false);
        final Holder holder = new Holder(view);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is read at tap time and may be NO_POSITION (-1) while a layout
                // change is pending.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so the plain click does not also fire.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ImageItem item = images.get(position);
        // Glide loads asynchronously and sizes the image to the target view; a reused cell's new
        // request takes the place of its old one.
        Glide.with(context).load(new File(item.getPath())).into(holder.thumbnail);
        // Set on every bind because cells are reused between items.
        holder.selectedMark.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
