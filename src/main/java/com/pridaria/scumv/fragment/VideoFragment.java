/*
 * Hosts the video section as a tab strip over a ViewPager whose pages are the bangumi, TV, movie
 * and variety fragments, plus a search icon. onCreateView finds the views and initView builds the
 * pager adapter, links the tabs to the pager and wires the search button.
 */
package com.pridaria.scumv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.iconics.view.IconicsImageView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.pridaria.scumv.R;
import com.pridaria.scumv.activity.SearchActivity;

/**
 * 视频
 */
public class VideoFragment extends Fragment {
    public static final String TAG = "video";

    private SmartTabLayout tabView;
    private ViewPager viewpager;
    private IconicsImageView searchView;

    private int offset = 0;
    private final int limit = 20;
    private boolean hasMore = true;
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        tabView = view.findViewById(R.id.viewpagertab);
        viewpager = view.findViewById(R.id.viewpager);
        searchView = view.findViewById(R.id.search);

        initView();
        return view;
    }

    private void initView() {
        // Tabs appear in the order added: bangumi, tv, movie, variety. Pages are created through
        // this fragment's child fragment manager.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), FragmentPagerItems.with(getContext())
                .add(R.string.nav_bangumi, BangumiFragment.class)
                .add(R.string.nav_tv, TvFragment.class)
                .add(R.string.nav_movie, MovieFragment.class)
                .add(R.string.nav_varity, VarietyFragment.class)
                .create());

        // The adapter is set before setViewPager, since the tab strip builds its tabs from the
        // pager's adapter.
        viewpager.setAdapter(adapter);
        tabView.setViewPager(viewpager);

        // Opens SearchActivity from this fragment's activity; the pages themselves are not
        // involved.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }
}
