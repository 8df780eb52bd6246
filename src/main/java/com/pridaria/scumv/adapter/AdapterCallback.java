/*
 * Receives item clicks, long clicks and each bound position from the list adapters.
 */
package com.pridaria.scumv.adapter;

import android.view.View;

public interface AdapterCallback {

	void onItemClick(View view, int position);
	void onItemLongClick(View view, int position);
	void onPositionChanged(int position);
}
