/*
 * Shows a list of AppItem entries in a RecyclerView, one cell per entry with its name and an icon
 * loaded by Glide. onCreateViewHolder and onBindViewHolder pass the work to createAppViewHolder
 * and bindAppView. The click listener is set once per created cell and reads the holder's position
 * only when tapped, so a recycled cell opens the entry it currently shows. The adapter keeps the
 * list reference it was given, so getItemCount follows later changes to that same list.
 */
package com.bramerel.clubphoto.playApps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;

import java.util.ArrayList;

/**
 * Extends the raw RecyclerView.Adapter, so the overridden callbacks take the base ViewHolder type
 * and onBindViewHolder casts it; that cast holds because createAppViewHolder makes every holder.
 */
public class AppListAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<AppItem> appList;

    public AppListAdapter(Context context, ArrayList<AppItem> appList) {
        this.context = context;
        this.appList = appList;
    }


    public static class AppViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.c_appicon);
            title = (TextView) itemView.findViewById(R.id.c_appname);
        }
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.exit_exgv_new_item, parent, false);
        final AppViewHolder viewHolder = new AppViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, no intent is sent and a short toast is shown instead. Online, the
                // tapped entry's link is parsed and opened with ACTION_VIEW, and any exception,
                // such as a bad position or no app to handle the URI, is caught and dropped.
                if (AppConfig.isOnline(context)) {
                    try {

                        // getPosition is read at tap time rather than at creation, so the index
                        // matches the data bound to the cell now; an unbound holder gives -1, and
                        // the resulting exception lands in the catch below.
                        Uri webpage = Uri.parse(appList.get(viewHolder.getPosition()).getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(context, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return viewHolder;
    }

    /**
     * pos indexes appList directly, so it must be below getItemCount. Glide loads the icon
     * asynchronously, and loading into a recycled ImageView replaces the request it had before.
     */
    public void bindAppView(AppViewHolder holder, int pos) {
        holder.title.setText(appList.get(pos).getName());
        Glide
                .with(context)
                .load(appList.get(pos).getIconUrl())
                .into(holder.icon);
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAppView((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }
}
