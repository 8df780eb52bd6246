/*
 * Shows video items as RecyclerView cells, each inflated from list_item_video. onBindViewHolder
 * sets the title and extra line, loads the cover through Picasso, then calls handleCallback.
 * handleCallback reports the position and installs click and long-click listeners that forward to
 * the optional AdapterCallback. The adapter uses the caller's list reference, so additions made
 * there appear only after the caller notifies the adapter.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.VideoListItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Video grid showing cover, title and the extra line (e.g. episode info).
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.MyViewHolder> {
    private Context context;
    private List<VideoListItem> list;
    /**
     * While null, handleCallback neither reports positions nor sets listeners.
     */
    private AdapterCallback mAdapterCallback = null;
    /**
     * Static and not final, so one assignment is seen by every user of the class.
     */
    public static int RowNum = 3;

    public VideoListAdapter(Context context, List<VideoListItem> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Only cells bound after this call get listeners for the new callback; cells already on screen
     * keep theirs until rebound.
     */
    public void setAdapterCallback(AdapterCallback callback) {
        this.mAdapterCallback = callback;
    }

    /**
     * Called at the end of every bind; the listeners set here replace those from the holder's
     * previous cell.
     */
    private void handleCallback(final MyViewHolder viewHolder) {
        // Read once at bind time; both click handlers report this captured value.
        final int position = viewHolder.getLayoutPosition();
        if (this.mAdapterCallback != null) {
            // This fires on every bind, including rebinding after a scroll.
            mAdapterCallback.onPositionChanged(position);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VideoListAdapter.this.mAdapterCallback.onItemClick(viewHolder.itemView, position);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    VideoListAdapter.this.mAdapterCallback.onItemLongClick(viewHolder.itemView, position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so RecyclerView attaches the cell itself, while the grid parent
        // supplies the layout params.
        return new MyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_video, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        VideoListItem item = this.list.get(position);
        viewHolder.title.setText(item.getTitle());
        // TextView shows null as empty text, so an item without extra leaves the line blank.
        viewHolder.extra.setText(item.getExtra());

        // The cover is cropped to 180x240: a 480x480 image scales to 240x240 and loses 30 pixels
        // on each side.
        String image = item.getImage();
        // Picasso rejects an empty path; null just shows the placeholder.
        Picasso.with(this.context)
                .load(image == null || image.isEmpty() ? null : image)
                .resize(180, 240)
                .centerCrop()
                .placeholder(R.drawable.default_v)
                .into(viewHolder.image);

        // Must run on every bind, because the captured position changes as holders are reused
        // across cells.
        handleCallback(viewHolder);
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so the count changes only when the caller edits that list.
        return this.list.size();
    }

    /**
     * Holds the cell's views so findViewById runs once per holder.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView extra;

        public MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            extra = itemView.findViewById(R.id.extra);
        }
    }
}
