/*
 * Binds live-room cards showing title, viewer count, streamer nickname, cover image and avatar.
 * Counts above ten thousand are shortened, and both images load through Picasso with a fixed size
 * and a placeholder. As in the other list adapters, each bind reports the position to the
 * AdapterCallback and, when one is set, wires click and long click to it.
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
import com.pridaria.scumv.bean.LiveListItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LiveListAdapter extends RecyclerView.Adapter<LiveListAdapter.MyViewHolder> {
	private Context context;
	private List<LiveListItem> liveList;
	private AdapterCallback  mAdapterCallback = null;
	public static int RowNum = 2;
	
	
	public LiveListAdapter(Context context, List<LiveListItem> list) {
		this.context = context;
		this.liveList = list;
	}
	
	public void setAdapterCallback(AdapterCallback callback) {
		this.mAdapterCallback = callback;
	}
	
	/**
	 * Reports each bound position and attaches click and long-click handlers that pass on the
	 * position captured at bind time; nothing is attached while no callback is set.
	 */
	private void handleCallback(final MyViewHolder viewHolder) {
		final int position = viewHolder.getLayoutPosition();
		if (this.mAdapterCallback != null) {
			mAdapterCallback.onPositionChanged(position);
			
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LiveListAdapter.this.mAdapterCallback.onItemClick(viewHolder.itemView, position);
				}
			});
		
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					LiveListAdapter.this.mAdapterCallback.onItemLongClick(viewHolder.itemView, position);
					// Consumes the long press so the click handler does not also run.
					return true;
				}
			});
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new MyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_live, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(MyViewHolder viewHolder, int position) {
		String title = this.liveList.get(position).getTitle();
		viewHolder.title.setText(title);
		
		int onlineNum = this.liveList.get(position).getOnline();
		String online = null;
		// Strictly greater, so exactly 10000 prints as "10000"; 123456 becomes 12.3456 and prints
		// as "12.3万".
		if (onlineNum > 10000) {
			// Show large counts in units of ten thousand
			float fOnline = onlineNum / 10000f;
			// String.format uses the default locale, so the decimal separator can differ between
			// devices.
			online = String.format("%.1f", fOnline) + "万";
		}
		else {
			online = String.valueOf(onlineNum);
		}
		viewHolder.online.setText(online);
		
		String nickname = this.liveList.get(position).getNickname();
		viewHolder.nickname.setText(nickname);
		
		String cover = this.liveList.get(position).getCover();
		// Only a non-empty cover is loaded; an empty one, which Picasso rejects, shows just the
		// placeholder. getCover must not return null, or isEmpty fails.
		if (!cover.isEmpty()) {
			Picasso.with(this.context)
			.load(cover)
			.resize(320, 180)
			.centerCrop()
			.placeholder(R.drawable.default_h)
			.into(viewHolder.cover);
		}
		else {
			// Still calling into() with no source, rather than skipping the load, clears whatever
			// a recycled view was showing and puts the placeholder in its place.
			Picasso.with(this.context)
			.load((String) null)
			.resize(320, 180)
			.centerCrop()
			.placeholder(R.drawable.default_h)
			.into(viewHolder.cover);
		}

		String avatar = this.liveList.get(position).getAvatar();
		// getAvatar must not return null either; empty avatars get the same treatment as empty
		// covers, at 100 by 100.
		if (!avatar.isEmpty()) {
			Picasso.with(this.context)
				.load(avatar)
				.resize(100, 100)
				.centerCrop()
				.placeholder(R.drawable.default_avatar)
				.into(viewHolder.avatar);
		}
		else {
			Picasso.with(this.context)
			.load((String) null)
			.resize(100, 100)
			.centerCrop()
			.placeholder(R.drawable.default_avatar)
			.into(viewHolder.avatar);
		}
		
		handleCallback(viewHolder);
	}

	@Override
	public int getItemCount() {
		return this.liveList.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		ImageView cover;
		com.makeramen.roundedimageview.RoundedImageView avatar;
		TextView nickname;
		TextView title;
		TextView online;

		public MyViewHolder(View itemView) {
			super(itemView);
			cover = itemView.findViewById(R.id.cover);
			nickname = itemView.findViewById(R.id.nickname);
			title = itemView.findViewById(R.id.title);
			online = itemView.findViewById(R.id.online);
			avatar = itemView.findViewById(R.id.avatar);
		}

	}
}
