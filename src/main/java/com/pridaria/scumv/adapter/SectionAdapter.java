/*
 * Binds feed cards with a title, a thumbnail and an optional tag; the orientation flag fixed at
 * construction chooses portrait or landscape thumbnail sizes and placeholders for every card. A
 * tap looks up the tapped item's URL and hands it with the context to Config.jump.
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
import com.pridaria.scumv.bean.Section;
import com.pridaria.scumv.global.Config;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.MyViewHolder> {
	private Context context = null;
	private List<Section.Feed> list = null;
	/**
	 * Applies to every item: true loads 180 by 240 thumbnails with the vertical placeholder, false
	 * loads 320 by 180 with the horizontal one.
	 */
	private boolean isVertical = false;
	
	public SectionAdapter(Context context, List<Section.Feed> list, boolean isVertical) {
		this.context = context;
		this.list = list;
		this.isVertical = isVertical;
	}

	@Override
	public SectionAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new SectionAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_feed, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(SectionAdapter.MyViewHolder viewHolder, int position) {
		String title = this.list.get(position).getTitle();
		viewHolder.title.setText(title);
		
		String image = this.list.get(position).getThumb();
		if (this.isVertical) {
			Picasso.with(this.context)
					.load(image)
					.resize(180, 240)
					.centerCrop()
					.placeholder(R.drawable.default_v)
					.into(viewHolder.image);
		}
		else {
			Picasso.with(this.context)
					.load(image)
					.resize(320, 180)
					.centerCrop()
					.placeholder(R.drawable.default_h)
					.into(viewHolder.image);
		}
		
		String tag = this.list.get(position).getTag();
		// Null and empty tags are both hidden; both branches set visibility because a recycled
		// view may carry the previous row's state.
		if (tag == null || tag.equals("")) {
			viewHolder.tag.setVisibility(View.GONE);
		}
		else {
			viewHolder.tag.setText(tag);
			viewHolder.tag.setVisibility(View.VISIBLE);
		}
		
		handleCallback(viewHolder);
	}

	private void handleCallback(final SectionAdapter.MyViewHolder viewHolder) {
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read when the tap happens rather than at bind time, so the URL follows the row's
				// current layout position.
				int position = viewHolder.getLayoutPosition();
				String url = SectionAdapter.this.list.get(position).getUrl();
				
				Config.jump(url, SectionAdapter.this.context);
			}
		});
	}
	
	@Override
	public int getItemCount() {
		return this.list.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		ImageView image;
		TextView tag;
		
		public MyViewHolder(View itemView) {
			super(itemView);
			this.title = itemView.findViewById(R.id.title);
			this.image = itemView.findViewById(R.id.image);
			this.tag = itemView.findViewById(R.id.tag);
		}
	}
}
