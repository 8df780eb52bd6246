// Stand-in for DropDownMenu's SingleGridView (com.baiiu.filter): a 4-column single-choice grid.
package com.baiiu.filter.typeview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.baiiu.filter.adapter.SimpleTextAdapter;
import com.baiiu.filter.interfaces.OnFilterItemClickListener;
import com.baiiu.filter.util.UIUtil;

import java.util.List;

public class SingleGridView<T> extends GridView {
    private SimpleTextAdapter<T> adapter;

    public SingleGridView(Context context) {
        super(context);
        setNumColumns(4);
        setChoiceMode(CHOICE_MODE_SINGLE);
        int gap = UIUtil.dp(context, 8);
        setPadding(gap, gap, gap, gap);
        setHorizontalSpacing(gap);
        setVerticalSpacing(gap);
    }

    public SingleGridView<T> adapter(SimpleTextAdapter<T> adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
        return this;
    }

    public SingleGridView<T> onItemClick(final OnFilterItemClickListener<T> listener) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(adapter.getItem(position));
            }
        });
        return this;
    }

    public void setList(List<T> list, int checkedPosition) {
        clearChoices();
        adapter.setList(list);
        if (checkedPosition >= 0) setItemChecked(checkedPosition, true);
    }
}
