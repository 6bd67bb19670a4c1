package com.alralia.custom;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for a list placed inside a ScrollView: the list is laid out at the full
 * height of its items and the enclosing ScrollView does the scrolling.
 */
public class LLayoutWrapContentManager extends LinearLayoutManager {

    public LLayoutWrapContentManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
