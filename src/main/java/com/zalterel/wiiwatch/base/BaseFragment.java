package com.zalterel.wiiwatch.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates setLayout(), then finds the views, initialises, wires the events and loads the data,
 * in that order.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(setLayout(), container, false);
        findViews(view);
        init();
        initEvent();
        loadData();
        return view;
    }

    protected abstract int setLayout();

    protected abstract void findViews(View view);

    protected abstract void init();

    protected abstract void initEvent();

    protected abstract void loadData();
}
