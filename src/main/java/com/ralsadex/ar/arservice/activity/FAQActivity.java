/*
 * Shows a FAQ screen with six collapsible answer panels, each toggled by a tap on its own arrow
 * image. Each arrow and panel pair, numbered one to six, gets a listener that flips the panel
 * between GONE and VISIBLE and swaps the arrow between the up and down icons. onCreate inflates
 * the layout before initViews and registers glassListener with NXTViewProHelper, so a call to it
 * closes the task. onDestroy removes the listener.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.R;

public class FAQActivity extends Activity {
    private ImageView arrowImage1;
    private ImageView arrowImage2;
    private ImageView arrowImage3;
    private ImageView arrowImage4;
    private ImageView arrowImage5;
    private ImageView arrowImage6;
    private View answerPanel1;
    private View answerPanel2;
    private View answerPanel3;
    private View answerPanel4;
    private View answerPanel5;
    private View answerPanel6;

    /**
     * Stored so that onDestroy removes the same object that onCreate added.
     */
    NXTViewProHelper.GlassListener glassListener = this::finishAndRemoveTask;

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; an id
     * missing from it leaves a null field that fails at setOnClickListener.
     */
    private void initViews() {
        arrowImage1 = findViewById(R.id.arrow1);
        arrowImage2 = findViewById(R.id.arrow2);
        arrowImage3 = findViewById(R.id.arrow3);
        arrowImage4 = findViewById(R.id.arrow4);
        arrowImage5 = findViewById(R.id.arrow5);
        arrowImage6 = findViewById(R.id.arrow6);
        answerPanel1 = findViewById(R.id.answer1);
        answerPanel2 = findViewById(R.id.answer2);
        answerPanel3 = findViewById(R.id.answer3);
        answerPanel4 = findViewById(R.id.answer4);
        answerPanel5 = findViewById(R.id.answer5);
        answerPanel6 = findViewById(R.id.answer6);

        // Only GONE counts as collapsed, so a panel that starts VISIBLE or INVISIBLE collapses on
        // the first tap. The arrow reads up while open and down while closed, so the layout's
        // initial icon must match the panel's initial state for the first tap to look right.
        arrowImage1.setOnClickListener(v -> {
            if (answerPanel1.getVisibility() == View.GONE) {
                answerPanel1.setVisibility(View.VISIBLE);
                arrowImage1.setImageResource(R.drawable.ic_arrow_up);
            } else {
                answerPanel1.setVisibility(View.GONE);
                arrowImage1.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        arrowImage2.setOnClickListener(v -> {
            if (answerPanel2.getVisibility() == View.GONE) {
                answerPanel2.setVisibility(View.VISIBLE);
                arrowImage2.setImageResource(R.drawable.ic_arrow_up);
            } else {
                answerPanel2.setVisibility(View.GONE);
                arrowImage2.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        arrowImage3.setOnClickListener(v -> {
            if (answerPanel3.getVisibility() == View.GONE) {
                answerPanel3.setVisibility(View.VISIBLE);
                arrowImage3.setImageResource(R.drawable.ic_arrow_up);
            } else {
                answerPanel3.setVisibility(View.GONE);
                arrowImage3.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        arrowImage4.setOnClickListener(v -> {
            if (answerPanel4.getVisibility() == View.GONE) {
                answerPanel4.setVisibility(View.VISIBLE);
                arrowImage4.setImageResource(R.drawable.ic_arrow_up);
            } else {
                answerPanel4.setVisibility(View.GONE);
                arrowImage4.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        arrowImage5.setOnClickListener(v -> {
            if (answerPanel5.getVisibility() == View.GONE) {
                answerPanel5.setVisibility(View.VISIBLE);
                arrowImage5.setImageResource(R.drawable.ic_arrow_up);
            } else {
                answerPanel5.setVisibility(View.GONE);
                arrowImage5.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        // Same pattern as the first pair; a seventh answer would need its own fields, lookup and
        // listener.
        arrowImage6.setOnClickListener(v -> {
            if (answerPanel6.getVisibility() == View.GONE) {
                answerPanel6.setVisibility(View.VISIBLE);
                arrowImage6.setImageResource(R.drawable.ic_arrow_up);
            } else {
                answerPanel6.setVisibility(View.GONE);
                arrowImage6.setImageResource(R.drawable.ic_arrow_down);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        ActionBar bar = getActionBar();
        if (bar != null) {
            // Zero elevation drops the action bar's shadow; getActionBar returns null when the
            // theme has no action bar, hence the check.
            bar.setElevation(0);
        }

        initViews();

        NXTViewProHelper.addGlassListener(glassListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NXTViewProHelper.removeGlassListener(glassListener);
    }
}
