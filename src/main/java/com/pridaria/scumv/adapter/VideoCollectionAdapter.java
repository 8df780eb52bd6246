/*
 * Binds a list of VideoCollectionItem entries into RecyclerView rows, each showing a cover, title,
 * last-update text, status label, episode count and a colour-banded watch-progress bar.
 * onCreateViewHolder inflates the row layout, and MyViewHolder caches its child views once.
 * onBindViewHolder fills those views from the item at the bound position and then calls
 * handleCallback. An optional AdapterCallback, set through setAdapterCallback, receives the bound
 * position and click and long-click events; while it is null, this adapter attaches no click
 * listeners. The list is held by reference, so its current size decides the row count.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.VideoCollectionItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideoCollectionAdapter extends RecyclerView.Adapter<VideoCollectionAdapter.MyViewHolder>{
    private Context context;
    private List<VideoCollectionItem> list;
    /**
     * Null until setAdapterCallback is called; handleCallback checks it on each bind, so a
     * callback set later only reaches rows bound after that.
     */
    private AdapterCallback mAdapterCallback = null;

    public VideoCollectionAdapter(Context context, List<VideoCollectionItem> list) {
        this.context = context;
        this.list = list;
    }

    public void setAdapterCallback(AdapterCallback adapterCallback) {
        this.mAdapterCallback = adapterCallback;
    }

    /**
     * Reads the holder's layout position at bind time and reports it through onPositionChanged.
     * The click listeners capture that same position, so they report where the row was when last
     * bound. Rebinding replaces them, since a View keeps a single click listener.
     */
    private void handleCallback(final MyViewHolder holder) {
        // notify the parent activity of the position
        final int position = holder.getLayoutPosition();
        if (this.mAdapterCallback != null) {
            // do callback
            this.mAdapterCallback.onPositionChanged(position);
            // handle item onClick event
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapterCallback.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mAdapterCallback.onItemLongClick(holder.itemView, position);
                    // Returning true consumes the long press, so no ordinary click is delivered
                    // for the same touch.
                    return true;
                }
            });
        }
    }

    @Override
    public VideoCollectionAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // XML root's layout params are applied.
        return new VideoCollectionAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_video_collection, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoCollectionAdapter.MyViewHolder holder, int position) {
        String title = list.get(position).getTitle();
        holder.title.setText(title);

        String update = list.get(position).getLastUpdate();
        holder.updateTv.setText(update);

        int status = list.get(position).getStatus();
        // Status 0 and 1 each map to their own fixed label; any other value gets a third, fallback
        // label.
        if(status == 0)
            holder.statusTv.setText("连载");
        else if(status == 1)
            holder.statusTv.setText("完结");
        else
            holder.statusTv.setText("未知");

        int watched = list.get(position).getWatchedEpisode();
        int total = list.get(position).getTotalEpisode();
        // Integer percent watched, truncated: watched 7 of total 12 gives 700 / 12 = 58. A total
        // of 0 yields 0 instead of dividing by zero, and watched above total gives more than 100.
        int progress;
        if(total == 0)
            progress = 0;
        else
            progress = watched * 100 / total;

        // Status 1 uses one fixed prefix for the total count; every other status, unknown ones
        // included, uses the other.
        if(status != 1)
            holder.episodeTv.setText("更新至"+total+"集");
        else
            holder.episodeTv.setText("全"+total+"集");


        holder.progress.setProgress(progress);
        holder.progressTv.setText(progress + "%");
        // Four 25-point bands pick the bar drawable: 0–24, 25–49, 50–74, and 75 or more; the 58
        // from the example above falls in the third band.
        if(progress < 25)
            holder.progress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_danger));
        else if(progress < 50)
            holder.progress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_warning));
        else if(progress < 75)
            holder.progress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_info));
        else
            holder.progress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_success));

        String cover = list.get(position).getImage();
        // Picasso loads the cover asynchronously, resizes it to 180x240 with a centre crop, and
        // shows the default drawable until the image arrives.
        Picasso.with(context).load(cover).resize(180, 240).centerCrop().placeholder(R.drawable.default_v).into(holder.image);

        handleCallback(holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's child views once per holder, so binding needs no findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;
        TextView title;
        ProgressBar progress;
        TextView progressTv;
        TextView updateTv;
        TextView statusTv;
        TextView episodeTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            progress = itemView.findViewById(R.id.progress);
            progressTv = itemView.findViewById(R.id.progress_num);
            updateTv = itemView.findViewById(R.id.update);
            statusTv = itemView.findViewById(R.id.status);
            episodeTv = itemView.findViewById(R.id.episode);
        }
    }
}
