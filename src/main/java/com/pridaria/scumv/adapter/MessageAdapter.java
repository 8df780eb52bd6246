/*
 * Binds the message list: each row shows the text, a label chosen by message type, the creation
 * time and a navigation indicator shown only when the message has a URI. The text color depends on
 * the status value. Item clicks, long clicks and bound positions go to the AdapterCallback in the
 * same way as in the other list adapters.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.Message;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {
	private Context context;
	private List<Message> list;
	private AdapterCallback mAdapterCallback = null;
	
	public MessageAdapter(Context context, List<Message> list) {
		this.context = context;
		this.list = list;
	
	}
	
	public void setAdapterCallback(AdapterCallback callback) {
		this.mAdapterCallback = callback;
	}
	
	/**
	 * Captures the position at bind time and attaches listeners only when a callback has been set.
	 */
	private void handleCallback(final MyViewHolder viewHolder) {
		final int position = viewHolder.getLayoutPosition();
		if (this.mAdapterCallback != null) {
			mAdapterCallback.onPositionChanged(position);
			
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MessageAdapter.this.mAdapterCallback.onItemClick(viewHolder.itemView, position);
				}
			});
		
			viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					MessageAdapter.this.mAdapterCallback.onItemLongClick(viewHolder.itemView, position);
					return true;
				}
			});
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new MyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_message, viewGroup, false));
	}

	@Override
	public void onBindViewHolder(MyViewHolder viewHolder, int position) {
		// Two full-width spaces indent the message text like the start of a paragraph.
		viewHolder.textTv.setText("　　" + this.list.get(position).getText());
		viewHolder.timeTv.setText(this.list.get(position).getCreateTime());
		
		int type = this.list.get(position).getType();
		// Only types 1 and 2 have their own labels; every other value, including 0, gets the
		// catch-all label.
		if (type == 1) {
			viewHolder.typeTv.setText("系统消息");
		}
		else if (type == 2) {
			viewHolder.typeTv.setText("更新提醒");
		}
		else {
			viewHolder.typeTv.setText("其它");
		}
		
		int stat = this.list.get(position).getStatus();
		// Status 1 gets the dark text color; any other status gets the accent color.
		if (stat == 1) {
			viewHolder.textTv.setTextColor(context.getResources().getColor(R.color.textDark));
		}
		else {
			viewHolder.textTv.setTextColor(context.getResources().getColor(R.color.colorAccent));
		}
		
		// equals is called on the URI itself, so getUri must not return null; an empty URI hides
		// the indicator.
		if (this.list.get(position).getUri().equals("")) {
			viewHolder.go.setVisibility(View.GONE);
		}
		else {
			// Both branches set visibility because a recycled row may still have the other state.
			viewHolder.go.setVisibility(View.VISIBLE);
		}
		
		handleCallback(viewHolder);
	}

	@Override
	public int getItemCount() {
		return this.list.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView textTv;
		TextView typeTv;
		TextView timeTv;
		LinearLayout go;

		public MyViewHolder(View itemView) {
			super(itemView);
			textTv = itemView.findViewById(R.id.text);
			typeTv = itemView.findViewById(R.id.type);
			timeTv = itemView.findViewById(R.id.time);
			go = itemView.findViewById(R.id.go);
		}

	}
}
