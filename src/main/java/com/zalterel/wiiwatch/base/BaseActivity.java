package com.zalterel.wiiwatch.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Sets the layout, then finds the views, initialises, wires the events and loads the data, in
 * that order.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setLayout());
        findViews();
        init();
        initEvent();
        loadData();
    }

    protected abstract int setLayout();

    protected abstract void findViews();

    protected abstract void init();

    protected abstract void initEvent();

    protected abstract void loadData();
}
