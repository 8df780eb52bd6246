/*
 * Shows every episode of one video as a grid of buttons that can be flipped between ascending and
 * descending order, marking episodes at or below the play history. The list is obtained by cloning
 * info's episodes; sortChange reverses it in place and rebinds every row, with sortAsc recording
 * which way it currently runs. A tap opens VideoPlayActivity with the whole VideoInfo and the
 * episode's index in the order the list had at construction, so the player gets the same index
 * whichever way the grid is shown.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.pridaria.scumv.R;
import com.pridaria.scumv.activity.VideoPlayActivity;
import com.pridaria.scumv.bean.VideoInfo;

import java.util.Collections;
import java.util.List;

public class EpisodeListAllAdapter extends RecyclerView.Adapter<EpisodeListAllAdapter.MyViewHolder> {
    private Context context;
    private List<VideoInfo.VideoEpisode> episodeList = null;
    private VideoInfo info = null;
    private int historyEpisode = 0;
    /**
     * True while episodeList is in its construction order; sortChange flips it together with the
     * list, and click handling relies on the two staying in step.
     */
    private boolean sortAsc = true;
    public static int RowNum = 4;

    public EpisodeListAllAdapter(Context context, VideoInfo info) {
        this.context = context;
        // clone() returns Object, so the result is cast back to a list of episodes without a type
        // check.
        this.episodeList = (List<VideoInfo.VideoEpisode>)info.getEpisodes().clone();
        this.info = info;
    }

    @Override
    public EpisodeListAllAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new EpisodeListAllAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_episode, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(EpisodeListAllAdapter.MyViewHolder viewHolder, final int position) {
        int episode = this.episodeList.get(position).getEpisode();

        viewHolder.button.setText(episode + "");
        if (episode <= this.historyEpisode) {
            viewHolder.button.setTextColor(context.getResources().getColor(R.color.textWhite));
            viewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.episode_reverse));
        }
        else {
            viewHolder.button.setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.episode));
        }

        handleCallback(viewHolder);
    }

    public boolean isSortAsc() {
        return this.sortAsc;
    }

    public void sortChange() {
        this.sortAsc = !this.sortAsc;
        Collections.reverse(this.episodeList);
        // Rebinding every row is needed because each click handler captures its position at bind
        // time and must see the reversed order.
        this.notifyDataSetChanged();
    }

    public void setPlayHistory(int history) {
        this.historyEpisode = history;
    }

    private void handleCallback(final EpisodeListAllAdapter.MyViewHolder viewHolder) {
        // Captured at bind time; sortChange rebinds every row, so this stays aligned with the
        // current order.
        final int position = viewHolder.getLayoutPosition();

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EpisodeListAllAdapter.this.context, VideoPlayActivity.class);
                if (EpisodeListAllAdapter.this.sortAsc) {
                    // In ascending order the display position already equals the index in the
                    // construction order.
                    intent.putExtra("position", position);
                }
                else {
                    // Map the reversed display position back to the original index
                    int pos = EpisodeListAllAdapter.this.episodeList.size() - position - 1;
                    // With 10 episodes, display position 0 in descending order maps to 10 - 0 - 1
                    // = 9, and position 9 maps to 0.
                    intent.putExtra("position", pos);
                }

                // The whole VideoInfo travels with the index, so the player receives the same
                // episode list this grid was built from.
                intent.putExtra("video_info", info);
                EpisodeListAllAdapter.this.context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // No cap here, unlike the compact grid, so every episode gets a button.
        return this.episodeList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        Button button;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.button = itemView.findViewById(R.id.episode);
        }
    }
}
