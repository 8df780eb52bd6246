/*
 * Binds a compact grid of at most sixteen episode buttons, marking played episodes and turning the
 * sixteenth slot into a "more" marker when the list is longer. onBindViewHolder picks each
 * button's text and style from the episode list and the play history, then handleCallback reports
 * the position and wires click and long click to the AdapterCallback. The callback and the history
 * are read only while binding, so set them before the list is bound or refresh it afterwards.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.VideoInfo;

import java.util.List;

public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.MyViewHolder> {
	private Context context = null;
	private AdapterCallback mAdapterCallback = null;
	private List<VideoInfo.VideoEpisode> episodeList = null;
	/**
	 * Highest episode number counted as played; buttons with an episode number at or below it get
	 * the reversed style, so with the default 0 only episodes numbered 0 or less are marked.
	 */
	private int historyEpisode = 0;
	public static int RowNum = 4;
	
	public EpisodeListAdapter(Context context, List<VideoInfo.VideoEpisode> list) {
		this.context = context;
		this.episodeList = list;
	}
	
	public void setAdapterCallback(AdapterCallback callback) {
		this.mAdapterCallback = callback;
	}
	
	public void setPlayHistory(int history) {
		this.historyEpisode = history;
	}

	@Override
	public EpisodeListAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new EpisodeListAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_episode, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(EpisodeListAdapter.MyViewHolder viewHolder, final int position) {
		int count = this.episodeList.size();
		String title = this.episodeList.get(position).getTitle();
		int episode = this.episodeList.get(position).getEpisode();
		
		// With more than 16 episodes, the last visible slot shows a "more" marker
		if (count > 16 && position == 15) {
			// With 20 episodes getItemCount returns 16, so positions 0 to 15 are bound and slot 15
			// shows the marker; with exactly 16 every slot shows its own number.
			viewHolder.button.setText("····");
			viewHolder.button.setTextColor(context.getResources().getColor(R.color.colorAccent));
			viewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.episode));
		}
		else {
			viewHolder.button.setText(episode + "");
			// Compares episode numbers, not list positions, so the marking follows getEpisode even
			// if numbering skips values.
			if (episode <= this.historyEpisode) {
				viewHolder.button.setTextColor(context.getResources().getColor(R.color.textWhite));
				viewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.episode_reverse));
			}
			else {
				viewHolder.button.setTextColor(context.getResources().getColor(R.color.colorAccent));
				viewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.episode));
			}
		}
		
		handleCallback(viewHolder);
	}

	private void handleCallback(final MyViewHolder viewHolder) {
		// The position is captured when the row is bound, and that value is what the click and
		// long-click handlers report.
		final int position = viewHolder.getLayoutPosition();
		// Without a callback no listeners are attached here, so rows bound before
		// setAdapterCallback stay inert until they are bound again.
		if (this.mAdapterCallback != null) {
			mAdapterCallback.onPositionChanged(position);
			
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EpisodeListAdapter.this.mAdapterCallback.onItemClick(viewHolder.itemView, position);
				}
			});
		
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					EpisodeListAdapter.this.mAdapterCallback.onItemLongClick(viewHolder.itemView, position);
					// Returning true consumes the long press, so the ordinary click handler does
					// not fire as well.
					return true;
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		int count = this.episodeList.size();
		// Caps the row count at 16, so episodes beyond the sixteenth are never bound here.
		return count > 16 ? 16 : count;
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		Button button;

		public MyViewHolder(View itemView) {
			super(itemView);
			this.button = itemView.findViewById(R.id.episode);
		}
	}
}
