package com.pridaria.scumv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaeger.library.StatusBarUtil;
import com.pridaria.scumv.R;
import com.pridaria.scumv.bean.SearchResultItem;
import com.pridaria.scumv.bean.Section;
import com.pridaria.scumv.global.Constant;
import com.pridaria.scumv.global.RequestUrl;
import com.pridaria.scumv.util.RequestManager;
import com.pridaria.scumv.widget.SectionView;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {
    private SearchView mSearchView;
    private TextView backTv;
    private TextView emptyTv;
    private LinearLayout guide;
    private LinearLayout page;
    private AVLoadingIndicatorView loading;

    /**
     * The array order fixes the index: 0 bangumi, 1 tv, 2 movie, 3 variety; selectType and
     * typeName use the same order.
     */
    private TextView[] typeViews;
    private int type = Constant.VideoTypeBangumi;
    private int typeIndex = 0;
    /**
     * The last submitted keyword, already trimmed; switching category reruns it.
     */
    private String lastKeyword;
    private boolean isLoading = false;
    //typeInited: 第一次调用selectType()时为false，不弹出键盘

    private boolean typeInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorWhite));
        StatusBarUtil.setLightMode(this);

        mSearchView = findViewById(R.id.search);
        backTv = findViewById(R.id.back);
        emptyTv = findViewById(R.id.empty);
        guide = findViewById(R.id.guide);
        page = findViewById(R.id.page);
        loading = findViewById(R.id.loading);

        initView();
    }

    private void initView() {
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        typeViews = new TextView[]{
                findViewById(R.id.type_bangumi),
                findViewById(R.id.type_tv),
                findViewById(R.id.type_movie),
                findViewById(R.id.type_variety),
        };
        for (int i=0; i<typeViews.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own index.
            final int index = i;
            typeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectType(index);
                }
            });
        }
        // At startup typeIndex is already 0 but no tab is selected, so the early return in
        // selectType is skipped; typeInited is still false, so focus is not requested.
        selectType(0);

        // Change background of SearchView
        Class<?> c = mSearchView.getClass();
        // Reads SearchView's private mSearchPlate field by reflection to replace its background;
        // if the field is absent or inaccessible, the exception is printed and the default
        // background stays.
        try {
            Field f = c.getDeclaredField("mSearchPlate");
            f.setAccessible(true);
            View v = (View) f.get(mSearchView);
            v.setBackgroundResource(R.drawable.search_view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("输入片名，尽量使用完整名称");
        TextView t = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        t.setTextSize(13);
        ImageView magImage = mSearchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        // Zero-size layout params hide the magnifier icon while leaving it in the view tree.
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Blank or whitespace-only input is rejected with a toast; otherwise the trimmed
                // text is searched.
                if (s == null || s.trim().equals("")) {
                    Toast.makeText(SearchActivity.this, "请选择类型并输入关键词", Toast.LENGTH_SHORT).show();
                    return false;
                }
                search(s.trim());
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    private void selectType(int index) {
        // Tapping the tab that is already selected does nothing; the isSelected check lets the
        // first call at startup through.
        if (index == typeIndex && typeViews[index].isSelected()) {
            return;
        }

        typeIndex = index;
        for (int i=0; i<typeViews.length; i++) {
            typeViews[i].setSelected(i == index);
        }
        // Any index other than 0, 1 or 2 maps to the variety type.
        if (index == 0) {
            type = Constant.VideoTypeBangumi;
        } else if (index == 1) {
            type = Constant.VideoTypeTv;
        } else if (index == 2) {
            type = Constant.VideoTypeMovie;
        } else {
            type = Constant.VideoTypeVariety;
        }

        // With no keyword yet, focus moves to the search box, except on the first call from
        // initView.
        if (lastKeyword == null || lastKeyword.isEmpty()) {
            if (typeInited) mSearchView.requestFocus();
        } else search(lastKeyword);

        typeInited = true;
    }

    /**
     * Category label for the empty message; index 0 and any unexpected index give 动漫.
     */
    private String typeName() {
        if (typeIndex == 1) return "电视剧";
        else if (typeIndex == 2) return "电影";
        else if (typeIndex == 3) return "综艺";
        return "动漫";
    }

    private void search(String keyword) {
        // Drops the previous search by its tag before the page is cleared and a new request
        // starts.
        RequestManager.cancelRequest("search_content");
        isLoading = false;
        lastKeyword = keyword;
        // Captured so the rendered sections and their links use the category in force when this
        // search began.
        final int searchType = type;
        guide.setVisibility(View.GONE);
        page.removeAllViews();
        emptyTv.setVisibility(View.GONE);
        loading.show();
        isLoading = true;

        RequestManager.get("search_content", RequestUrl.getSearchContentUrl(searchType, keyword), new RequestManager.HttpListener() {
            @Override
            public void onSuccess(Object result) {
                loading.hide();
                isLoading = false;
                String res = (String) result;
                List<SearchResultItem> resList = new ArrayList<>();
                // A parse error is caught and leaves the empty list; a null result from Gson is
                // replaced below, so both cases end in the empty message.
                try {
                    Gson gson = new Gson();
                    resList = gson.fromJson(res, new TypeToken<List<SearchResultItem>>() {}.getType());
                } catch (Exception e) { e.printStackTrace(); }
                if (resList == null) resList = new ArrayList<>();
                renderSections(resList, searchType);
            }

            @Override
            public void onFailure(int type, String error) {
                loading.hide();
                isLoading = false;
                Toast.makeText(SearchActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderSections(List<SearchResultItem> resList, int searchType) {
        // Render SectionView from Section objects
        boolean hasData = false;
        for (int i=0; i<resList.size(); i++) {
            SearchResultItem item = resList.get(i);
            // Groups with a null or empty item list get no section.
            if (item.getList() == null || item.getList().size() == 0) continue;

            Section s = new Section();
            s.setTitle(item.getPlatformName());
            s.setIs_vertical(true);
            s.setContent_type(searchType);

            List<Section.Feed> feeds = new ArrayList<>();
            for (int j=0; j<item.getList().size(); j++) {
                SearchResultItem.ListItem obj = item.getList().get(j);
                // Feed is an inner class of Section, so each feed is created bound to this
                // section.
                Section.Feed feed = s.new Feed();
                feed.setTitle(obj.getTitle());
                feed.setThumb(obj.getImage());
                feed.setTag(obj.getExtra());

                // Items open the video page through a 'scumv://video?...' link
                String url = "scumv://video?";
                url += "platform=" + obj.getPlatform();
                url += "&id=" + obj.getId();
                url += "&type=" + searchType;
                feed.setUrl(url);

                feeds.add(feed);
            }
            s.setFeeds(feeds);

            SectionView sec = new SectionView(this);
            // The index passed is the position in resList, so skipped groups leave gaps in the
            // numbering.
            sec.setContent(s, i);
            page.addView(sec);

            hasData = true;
        }

        // True once at least one section has been added.
        if (hasData) {
            emptyTv.setVisibility(View.GONE);
        } else {
            emptyTv.setText("没有找到与「" + lastKeyword + "」相关的" + typeName() + "，换个关键词或类型试试");
            emptyTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending search so its callbacks do not update views of a destroyed activity.
        RequestManager.cancelRequest("search_content");
    }
}
