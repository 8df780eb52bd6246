/*
 * Loads the index page's list of sections and shows one SectionView per section in a vertical
 * container. getData runs once when the view is built and again on every pull-to-refresh,
 * replacing list wholesale and then calling showPage, which removes the old views before adding
 * new ones. The refresh spinner is switched on before each request and off in both callbacks.
 * onDestroyView cancels the request under the same tag string that getData uses.
 */
package com.pridaria.scumv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.Section;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.widget.SectionView;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends Fragment {

    public static final String TAG = "index";
    private SwipeRefreshLayout swipeRefreshView;
    private LinearLayout contentView;

    private List<Section> list = new ArrayList<>();
    private Section bannerSection = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        swipeRefreshView = view.findViewById(R.id.swipe_layout);
        contentView = view.findViewById(R.id.content);

        initView();
        return view;
    }

    private void initView() {
        swipeRefreshView.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        getData();
    }

    /**
     * Cancels any request under this tag before sending a new one; onDestroyView cancels with the
     * same string, so the two must stay identical.
     */
    private void getData() {
        swipeRefreshView.setRefreshing(true);
        final String tag = "get_index_page";
        RequestManager.cancelRequest(tag);
        RequestManager.get(tag, RequestUrl.getPageIndex(), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object response) {
                List<Section> resList = new ArrayList<>();
                String result = (String) response;
                Gson gson = new Gson();
                // The response body is a JSON array of Section objects.
                resList = gson.fromJson(result, new TypeToken<List<Section>>(){}.getType());
                // Clearing first makes each refresh replace the sections rather than append to
                // them.
                list.clear();
                list.addAll(resList);
                swipeRefreshView.setRefreshing(false);
                showPage();
            }

            @Override
            public void onFailure(int errorType, String msg) {
                swipeRefreshView.setRefreshing(false);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that comes after the view is gone would update it, or toast without a context.
        RequestManager.cancelRequest("get_index_page");
    }

    /**
     * Rebuilds the whole container from list, passing each section its index, e.g. 0 for the first
     * section.
     */
    private void showPage() {
        contentView.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            SectionView sec = new SectionView(getContext());
            sec.setContent(list.get(i), i);
            contentView.addView(sec);
        }
    }
}
