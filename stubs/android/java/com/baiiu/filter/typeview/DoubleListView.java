// Stand-in for DropDownMenu's DoubleListView (com.baiiu.filter): two single-choice lists side by side;
// picking on the left swaps the right list.
package com.baiiu.filter.typeview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baiiu.filter.adapter.SimpleTextAdapter;

import java.util.List;

public class DoubleListView<L, R> extends LinearLayout {
    private final ListView left, right;
    private SimpleTextAdapter<L> leftAdapter;
    private SimpleTextAdapter<R> rightAdapter;

    public DoubleListView(Context context) {
        super(context);
        left = new ListView(context);
        right = new ListView(context);
        for (ListView v : new ListView[]{left, right}) {
            v.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            addView(v, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public DoubleListView<L, R> leftAdapter(SimpleTextAdapter<L> adapter) {
        leftAdapter = adapter;
        left.setAdapter(adapter);
        return this;
    }

    public DoubleListView<L, R> rightAdapter(SimpleTextAdapter<R> adapter) {
        rightAdapter = adapter;
        right.setAdapter(adapter);
        return this;
    }

    public DoubleListView<L, R> onLeftItemClickListener(final OnLeftItemClickListener<L, R> listener) {
        left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<R> rightList = listener.provideRightList(leftAdapter.getItem(position), position);
                setRightList(rightList, -1);
            }
        });
        return this;
    }

    public DoubleListView<L, R> onRightItemClickListener(final OnRightItemClickListener<L, R> listener) {
        right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onRightItemClick(leftAdapter.getItem(left.getCheckedItemPosition()),
                        rightAdapter.getItem(position));
            }
        });
        return this;
    }

    public void setLeftList(List<L> list, int checkedPosition) {
        left.clearChoices();
        leftAdapter.setList(list);
        if (checkedPosition >= 0) left.setItemChecked(checkedPosition, true);
    }

    public void setRightList(List<R> list, int checkedPosition) {
        right.clearChoices();
        rightAdapter.setList(list);
        if (checkedPosition >= 0) right.setItemChecked(checkedPosition, true);
    }

    public ListView getLeftListView() {
        return left;
    }

    public interface OnLeftItemClickListener<L, R> {
        List<R> provideRightList(L item, int position);
    }

    public interface OnRightItemClickListener<L, R> {
        void onRightItemClick(L item, R rightItem);
    }
}
