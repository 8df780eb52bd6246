/*
 * Supplies a two-tab drop-down filter for live streams: tab 0 is a grid of platforms, tab 1 a
 * two-level list of that platform's categories and subcategories. getView builds each panel from
 * scratch, and both panels start on the first platform. Picking a platform refills the category
 * panel through the shared comTypeDoubleListView field and reports the platform key; picking a
 * subcategory reports the category and subcategory keys joined by "&". Both report through the
 * OnFilterDoneListener with the tab index and a new tab title, so the category panel must exist
 * before a platform is picked.
 */
package com.pridaria.scumv.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baiiu.filter.adapter.MenuAdapter;
import com.baiiu.filter.adapter.SimpleTextAdapter;
import com.baiiu.filter.interfaces.OnFilterDoneListener;
import com.baiiu.filter.interfaces.OnFilterItemClickListener;
import com.baiiu.filter.typeview.DoubleListView;
import com.baiiu.filter.typeview.SingleGridView;
import com.baiiu.filter.util.UIUtil;
import com.baiiu.filter.view.FilterCheckedTextView;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.LivePlatform;

import java.util.List;

public class LiveDropMenuAdapter implements MenuAdapter {
	private final Context mContext;
	private List<LivePlatform> filters;
	private OnFilterDoneListener onFilterDoneListener;
	private SingleGridView<LivePlatform> singleGridView = null;
	/**
	 * Set only by createDoubleListView and read by the platform grid's click handler, which fails
	 * while it is still null.
	 */
	private DoubleListView<LivePlatform.Categorys, LivePlatform.ChildCategory> comTypeDoubleListView = null;

	
	public LiveDropMenuAdapter(Context context, List<LivePlatform> filters, OnFilterDoneListener listener) {
		mContext = context;
		this.filters = filters;
		this.onFilterDoneListener = listener;
	}

	@Override
	public int getMenuCount() {
		// Two fixed tabs: 0 for the platform grid, 1 for the category lists.
		return 2;
	}
	
	@Override
	public String getMenuTitle(int position) {
		if (position == 0) {
			// The initial title names the first platform, matching the panels' starting selection,
			// so filters must not be empty.
			return "平台: " + this.filters.get(0).getName();
		}
		else {
			return "分类: 全部";
		}
	}

	@Override
	public int getBottomMargin(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, FrameLayout parentContainer) {
		// The existing child is replaced for positions 0 and 1; any other position returns it
		// unchanged.
		View view = parentContainer.getChildAt(position);

		switch (position) {
			case 0:
				view = createSingleGridView(position, filters);
				break;
			case 1:
				view = createDoubleListView(position, filters.get(0));
				break;
		}

		return view;
	}

	private View createSingleGridView(final int position, List<LivePlatform> pairList) {
		singleGridView = new SingleGridView<LivePlatform>(mContext)
				.adapter(new SimpleTextAdapter<LivePlatform>(null, mContext) {
					@Override
					public String provideText(LivePlatform item) {
						return item.getName();
					}

					@Override
					protected void initCheckedTextView(FilterCheckedTextView checkedTextView) {
						checkedTextView.setPadding(0, UIUtil.dp(context, 3), 0, UIUtil.dp(context, 3));
						checkedTextView.setGravity(Gravity.CENTER);
						checkedTextView.setBackgroundResource(R.drawable.selector_filter_grid);
					}
				})
				.onItemClick(new OnFilterItemClickListener<LivePlatform>() {
					@Override
					public void onItemClick(LivePlatform item) {
						// Switching platform reloads the category lists
						comTypeDoubleListView.setLeftList(item.getCategorys(), 0);
						// Each platform needs at least one category, since the first category's
						// children fill the right list.
						comTypeDoubleListView.setRightList(item.getCategorys().get(0).getChilds(), 0);
						// position is 0 here, so the listener learns the platform tab changed and
						// receives the platform key.
						onFilterDoneListener.onFilterDone(position,  "平台: " + item.getName(), item.getKey());
					}
				});
		// Fills the grid with every platform, with index 0 as the initially checked entry.
		singleGridView.setList(pairList, 0);

		return singleGridView;
	}

	private View createDoubleListView(final int position, final LivePlatform plat) {
		comTypeDoubleListView = new DoubleListView<LivePlatform.Categorys, LivePlatform.ChildCategory>(mContext)
				.leftAdapter(new SimpleTextAdapter<LivePlatform.Categorys>(null, mContext) {
					@Override
					public String provideText(LivePlatform.Categorys item) {
						return item.getName();
					}

					@Override
					protected void initCheckedTextView(FilterCheckedTextView checkedTextView) {
						checkedTextView.setPadding(UIUtil.dp(mContext, 44), UIUtil.dp(mContext, 15), 0, UIUtil.dp(mContext, 15));
					}
				})
				.rightAdapter(new SimpleTextAdapter<LivePlatform.ChildCategory>(null, mContext) {
					@Override
					public String provideText(LivePlatform.ChildCategory item) {
						return item.getName();
					}

					@Override
					protected void initCheckedTextView(FilterCheckedTextView checkedTextView) {
						checkedTextView.setPadding(UIUtil.dp(mContext, 30), UIUtil.dp(mContext, 15), 0, UIUtil.dp(mContext, 15));
						checkedTextView.setBackgroundResource(android.R.color.white);
					}
				})
				.onLeftItemClickListener(new DoubleListView.OnLeftItemClickListener<LivePlatform.Categorys, LivePlatform.ChildCategory>() {
					@Override
					public List<LivePlatform.ChildCategory> provideRightList(LivePlatform.Categorys item, int position) {
						// Tapping a category shows its own subcategories in the right-hand list.
						return item.getChilds();
					}
				})
				.onRightItemClickListener(new DoubleListView.OnRightItemClickListener<LivePlatform.Categorys, LivePlatform.ChildCategory>() {
					@Override
					public void onRightItemClick(final LivePlatform.Categorys item, final LivePlatform.ChildCategory citem) {
						// A category key "a" and subcategory key "b" are reported as "a&b", with
						// the subcategory name as the new tab title.
						onFilterDoneListener.onFilterDone(position, "分类: " + citem.getName(), item.getKey() + "&" + citem.getKey());
					}
				});
		// Starts on the platform passed in; it must have at least one category.
		comTypeDoubleListView.setLeftList(plat.getCategorys(), 0);
		comTypeDoubleListView.setRightList(plat.getCategorys().get(0).getChilds(), 0);
		// Shades the category column so it stands apart from the white subcategory rows.
		comTypeDoubleListView.getLeftListView().setBackgroundColor(mContext.getResources().getColor(com.baiiu.filter.R.color.b_c_fafafa));

		return comTypeDoubleListView;
	}
}
