/*
 * Shows recently watched live rooms as RecyclerView rows, each inflated from
 * list_item_live_history. onCreateViewHolder looks up the four views once per holder.
 * onBindViewHolder fills them from the list entry, loads both images through Picasso, then calls
 * handleCallback. handleCallback reports the bound position and installs click and long-click
 * listeners that forward to the optional AdapterCallback. The adapter keeps the caller's list
 * reference rather than a copy, so the caller changes that list and notifies the adapter itself.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.LivePlayHisory;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Recently watched live rooms: cover, host avatar, title and host nickname.
 */
public class LiveHistoryAdapter extends RecyclerView.Adapter<LiveHistoryAdapter.MyViewHolder> {
    private Context context;
    private List<LivePlayHisory> list;
    /**
     * While null, handleCallback neither reports positions nor sets listeners.
     */
    private AdapterCallback mAdapterCallback = null;

    public LiveHistoryAdapter(Context context, List<LivePlayHisory> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Only rows bound after this call get listeners for the new callback, because listeners are
     * attached during binding; rows already on screen keep theirs until rebound.
     */
    public void setAdapterCallback(AdapterCallback callback) {
        this.mAdapterCallback = callback;
    }

    /**
     * Runs at the end of every bind; RecyclerView reuses holders, so the listeners set here
     * replace those left from the row the holder showed before.
     */
    private void handleCallback(final MyViewHolder viewHolder) {
        // Read once at bind time; both click handlers report this captured value.
        final int position = viewHolder.getLayoutPosition();
        if (this.mAdapterCallback != null) {
            // Called on every bind, so the callback hears each position as it scrolls into view,
            // not only the first time.
            mAdapterCallback.onPositionChanged(position);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LiveHistoryAdapter.this.mAdapterCallback.onItemClick(viewHolder.itemView, position);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    LiveHistoryAdapter.this.mAdapterCallback.onItemLongClick(viewHolder.itemView, position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false so RecyclerView attaches the row itself, while the parent still
        // supplies the layout params.
        return new MyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_live_history, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        LivePlayHisory item = this.list.get(position);
        viewHolder.title.setText(item.getTitle());
        viewHolder.nickname.setText(item.getNickname());

        // The cover is resized to 320x180 and center-cropped: a 1280x720 frame scales down to fill
        // it exactly, while a 640x480 image scales to 320x240 and loses 30 pixels at the top and
        // bottom.
        String cover = item.getCover();
        String avatar = item.getAvatar();
        // Picasso rejects an empty path; null just shows the placeholder.
        Picasso.with(this.context)
                .load(cover == null || cover.isEmpty() ? null : cover)
                .resize(320, 180)
                .centerCrop()
                .placeholder(R.drawable.default_h)
                .into(viewHolder.cover);
        // The avatar is cropped to a 100x100 square; a 200x300 image scales to 100x150 and loses
        // 25 pixels at the top and bottom.
        Picasso.with(this.context)
                .load(avatar == null || avatar.isEmpty() ? null : avatar)
                .resize(100, 100)
                .centerCrop()
                .placeholder(R.drawable.default_avatar)
                .into(viewHolder.avatar);

        // Must run on every bind, not just on creation, because the captured position changes each
        // time the holder is reused.
        handleCallback(viewHolder);
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so the count changes only when the caller edits that list.
        return this.list.size();
    }

    /**
     * Holds the row's views so findViewById runs once per holder instead of on every bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        RoundedImageView avatar;
        TextView title;
        TextView nickname;

        public MyViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
            nickname = itemView.findViewById(R.id.nickname);
        }
    }
}
