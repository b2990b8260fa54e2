/*
 * Shows the about screen, whose two panels open FAQActivity and MoreInfoActivity on click, with
 * the more-info panel hidden when isFlavorOttawa holds. onCreate inflates the layout before
 * initViews looks the panels up, then registers glassListener with NXTViewProHelper so that a call
 * to it closes the whole task. onDestroy removes the same listener.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.R;

public class AboutActivity extends Activity {
    private View faqPanel;
    private View moreInfoPanel;
    /**
     * Held in a field so that onDestroy passes removeGlassListener the same object that onCreate
     * registered.
     */
    NXTViewProHelper.GlassListener glassListener = this::finishAndRemoveTask;

    private void initViews() {
        faqPanel = findViewById(R.id.faq_panel);
        moreInfoPanel = findViewById(R.id.more_info_panel);

        faqPanel.setOnClickListener(v -> startActivity(new Intent(this, FAQActivity.class)));
        moreInfoPanel.setOnClickListener(v -> startActivity(new Intent(this, MoreInfoActivity.class)));

        // hide the more info panel for the Ottawa flavor
        if (ProductFlavorUtil.isFlavorOttawa()) {
            moreInfoPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar bar = getActionBar();
        if (bar != null) {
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
