/*
 * Hosts the sports page and the heart-rate page in a ViewPager, with one indicator dot per page
 * below it that highlights the current page. initDots must run after the fragment list is filled,
 * because onPageSelected expects child i of the dot container to match page i.
 */
package com.zalterel.wiiwatch.module.home.ui;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseFragment;
import com.zalterel.wiiwatch.common.adapter.MyTabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    ViewPager vp_sports;
    LinearLayout dot_container;

    private List<Fragment> fragments;


    @Override
    protected int setLayout() {
        return R.layout.layout_fragment_home;
    }

    @Override
    protected void findViews(View view) {
        vp_sports = (ViewPager) view.findViewById(R.id.vp_sports);
        dot_container = (LinearLayout) view.findViewById(R.id.dot_container);

    }

    @Override
    protected void init() {
        fragments = new ArrayList<>();
        // List order sets page order: index 0 is sports and index 1 is heart rate, and the dot
        // indexes follow it.
        HeartRatesFragment heartRatesFragment = new HeartRatesFragment();
        SportsFragment sportsFragment = new SportsFragment();
        fragments.add(sportsFragment);
        fragments.add(heartRatesFragment);

        // The adapter is built on the activity's fragment manager, not this fragment's child
        // manager.
        MyTabPagerAdapter myTabPagerAdapter = new MyTabPagerAdapter(getActivity().getSupportFragmentManager(), fragments);
        vp_sports.setAdapter(myTabPagerAdapter);

        vp_sports.setCurrentItem(0);

        initDots();

        vp_sports.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                for (int i = 0; i < fragments.size(); i++) {
                    ImageView dot = (ImageView) dot_container.getChildAt(i);
                    // The modulo keeps the index inside the dot range; with two pages, position 1
                    // highlights dot 1 and greys dot 0.
                    if (i == position % fragments.size()) {
                        dot.setImageResource(R.mipmap.dot_c);
                    } else {
                        dot.setImageResource(R.mipmap.dot_u);
                    }
                }
            }
        });

    }


    private void initDots() {
        if (fragments != null) {
            // LayoutParams sizes are in pixels: 18×18 dots with 10 px on each side. All dots share
            // one params object.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18, 18);
            params.gravity = Gravity.CENTER;
            params.leftMargin = 10;
            params.rightMargin = 10;
            for (int i = 0; i < fragments.size(); i++) {
                ImageView iv = new ImageView(getActivity());
                iv.setLayoutParams(params);
                iv.setImageResource(R.mipmap.dot_u);
                // The first dot starts highlighted to match setCurrentItem(0).
                if (i == 0) {
                    iv.setImageResource(R.mipmap.dot_c);
                }
                dot_container.addView(iv);

            }
        }
    }


    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvent() {

    }
}
