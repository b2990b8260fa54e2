/*
 * Shows a three-page connection guide while the glasses are unplugged, and waits for the helper's
 * plug callback. setupPager builds the pages and dots. onCreate registers plugListener, which
 * finishes this screen and opens NXTViewSettingsActivity on the Tcl flavor or
 * ThirdPartySettingsActivity otherwise. A static instance, set in onCreate and cleared in
 * onDestroy, lets other code close the screen through tryFinish.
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
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.R;

import java.util.ArrayList;
import java.util.List;

public class NotConnectActivity extends Activity {

    /**
     * Null before onCreate completes and after onDestroy, so tryFinish does nothing at those
     * times.
     */
    public static NotConnectActivity instance;

    private ViewPager viewPager;

    private ImageView firstDot;
    private ImageView secondDot;
    private ImageView thirdDot;

    /**
     * Finishes this screen before starting the next one; the target depends only on the Tcl flavor
     * check.
     */
    private NXTViewProHelper.GlassPlugListener plugListener = () -> {
        finish();
        Intent intent = null;
        if (ProductFlavorUtil.isFlavorTcl()) {
            intent = new Intent(this, NXTViewSettingsActivity.class);
        } else {
            intent = new Intent(this, ThirdPartySettingsActivity.class);
        }
        startActivity(intent);
    };

    private void setupPager() {
        viewPager = findViewById(R.id.view_pager);

        firstDot = findViewById(R.id.dot1);
        secondDot = findViewById(R.id.dot2);
        thirdDot = findViewById(R.id.dot3);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The three step views are inflated once; the adapter adds and removes these same objects
        // as pages come and go.
        View step1View = inflater.inflate(R.layout.comp_step1, null);
        View step2View = inflater.inflate(R.layout.comp_step2, null);
        View step3View = inflater.inflate(R.layout.comp_step3, null);

        List<View> views = new ArrayList<>();
        views.add(step1View);
        views.add(step2View);
        views.add(step3View);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the views themselves, so identity is the match test.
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
                // Only the selected page's dot is filled; other positions are ignored, and the
                // fixed three pages never produce them.
                if (position == 0) {
                    firstDot.setImageResource(R.drawable.shape_dot_gray);
                    secondDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                    thirdDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                } else if (position == 1) {
                    firstDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                    secondDot.setImageResource(R.drawable.shape_dot_gray);
                    thirdDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                } else if (position == 2) {
                    firstDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                    secondDot.setImageResource(R.drawable.shape_dot_gray_hollow);
                    thirdDot.setImageResource(R.drawable.shape_dot_gray);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public static void tryFinish() {
        if (null != instance) {
            instance.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setElevation(0);
        }

        setContentView(R.layout.activity_nxtview_unplug);
        setupPager();
        // Registered through the helper's setter; onDestroy passes null to clear it.
        NXTViewProHelper.setGlassPlugListener(plugListener);

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both the plug listener and the instance, so neither refers to this activity after
        // it is destroyed.
        NXTViewProHelper.setGlassPlugListener(null);
        instance = null;
    }
}
