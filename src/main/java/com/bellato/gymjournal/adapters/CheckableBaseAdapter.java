/*
 * Base list adapter that keeps its items in a list and records checked rows as a set of list
 * positions, leaving getView to subclasses, which read that set when drawing a row. Each change to
 * the checked set ends with notifyDataSetChanged so the list redraws.
 */
package com.bellato.gymjournal.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CheckableBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;

    protected List<T> mDataList;
    /**
     * Checked rows are stored as list indices; a HashSet keeps each position at most once, so
     * checking the same row twice has no extra effect.
     */
    protected Set<Integer> mCheckedPositionsSet;

    public CheckableBaseAdapter(Context context) {
        this.mContext = context;
        this.mDataList = new ArrayList<T>();
        this.mCheckedPositionsSet = new HashSet<Integer>();
    }

    /**
     * The given list is kept as it is rather than copied.
     */
    public CheckableBaseAdapter(Context context, List<T> data) {
        this.mContext = context;
        this.mDataList = data;
        this.mCheckedPositionsSet = new HashSet<Integer>(data.size());
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public T getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateCheckedStateForItem(int position, boolean isChecked) {
        if (isChecked) {
            mCheckedPositionsSet.add(position);
        } else {
            if (mCheckedPositionsSet.contains(position)) {
                mCheckedPositionsSet.remove(position);
            }
        }
        notifyDataSetChanged();
    }

    public void resetCheckedStates() {
        mCheckedPositionsSet.clear();
        notifyDataSetChanged();
    }
}
