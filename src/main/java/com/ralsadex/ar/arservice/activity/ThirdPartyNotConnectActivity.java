/*
 * Shows a two-page connection guide for third-party glasses. When the helper's plug callback
 * fires, it finishes and opens ThirdPartySettingsActivity. setupPager builds the pages and dot
 * indicator, onCreate registers the listener after the layout is set, and onDestroy clears it with
 * null. Unlike NotConnectActivity, it keeps no static instance, so no static method can close it.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.R;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartyNotConnectActivity extends Activity {

    private ViewPager viewPager;
    private ImageView firstDot;
    private ImageView secondDot;

    /**
     * Always leads to ThirdPartySettingsActivity, whatever the flavor, after finishing this
     * screen.
     */
    private NXTViewProHelper.GlassPlugListener plugListener = () -> {
        finish();
        startActivity(new Intent(this, ThirdPartySettingsActivity.class));
    };

    private void setupPager() {
        viewPager = findViewById(R.id.view_pager);

        firstDot = findViewById(R.id.dot1);
        secondDot = findViewById(R.id.dot2);

        LayoutInflater inflater = LayoutInflater.from(this);
        View step1View = inflater.inflate(R.layout.comp_step1, null);
        // The second page uses the third-party step layout; the first is the same step layout used
        // by the three-page guide.
        View step2View = inflater.inflate(R.layout.comp_step2_thirdparty, null);

        List<View> views = new ArrayList<>();
        views.add(step1View);
        views.add(step2View);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the two inflated views themselves, so identity is the match test and
                // the adapter reuses the same objects.
                return view == object;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }
        };

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fills the selected page's dot and hollows the other; positions other than 0 and
                // 1 leave the dots unchanged.
                if (position == 0) {
                    firstDot.setImageResource(R.drawable.shape_dot_gray);
                    secondDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                } else if (position == 1) {
                    firstDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                    secondDot.setImageResource(R.drawable.shape_dot_gray);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setElevation(0);
        }

        setContentView(R.layout.activity_nxtview_thirdparty_unplug);
        setupPager();
        NXTViewProHelper.setGlassPlugListener(plugListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes the listener registered in onCreate.
        NXTViewProHelper.setGlassPlugListener(null);
    }
}
