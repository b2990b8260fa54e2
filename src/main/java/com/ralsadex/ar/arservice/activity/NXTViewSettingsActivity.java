/*
 * Shows the glasses settings screen: a brightness slider with five indicator circles, a two-page
 * guide pager, and, on the Tcl flavor only, panels for choosing audio output and launcher or phone
 * mode. initViews wires the widgets and dialogs once from onCreate, and refreshState re-reads the
 * audio route, desktop mode and DFU flag on every resume. Brightness lives in the shared
 * NXTViewProHelper.brightnessLevel. The slider writes that level, and the static
 * notifyUpdateLuminance and notifyUpdateMode read shared state through the static instance to
 * refresh a live screen. The activity closes itself if neither glasses nor DFU is connected at
 * creation, or when the helper fires glassListener.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralsadex.ar.arservice.DesktopModeUtil;
import com.ralsadex.ar.arservice.NXTViewAudioManager;
import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.R;
import com.ralsadex.ar.arservice.service.GlassControlService;

import java.util.ArrayList;
import java.util.List;

public class NXTViewSettingsActivity extends Activity {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so the static notify methods act only
     * while a created screen exists; it stays null when onCreate exits early.
     */
    private static NXTViewSettingsActivity instance;

    private View modePanel;
    private View audioPanel;

    private ViewPager viewPager;
    private ImageView firstDot;
    private ImageView secondDot;

    private SeekBar brightnessSeekBar;

    private ImageView circle1;
    private ImageView circle2;
    private ImageView circle3;
    private ImageView circle4;
    private ImageView circle5;

    private TextView audioText;
    private TextView modeText;

    /**
     * Both dialog fields are kept so that opening a new dialog can dismiss the previous one, and
     * so that an item click can close the dialog that is showing.
     */
    private Dialog audioDialog;
    private Dialog modeDialog;

    /**
     * Registered with NXTViewProHelper in onCreate and removed in onDestroy; when the helper
     * invokes it, the screen finishes and its task is removed.
     */
    NXTViewProHelper.GlassListener glassListener = () -> {
        finishAndRemoveTask();
    };

    /**
     * Turns a route constant into the audio label; the Ottawa flavor shows the phone label for
     * headset and Bluetooth routes, and an unrecognised route leaves the text as it was. This
     * listener is registered only on the Tcl flavor.
     */
    private NXTViewAudioManager.RouteChangeListener routeChangeListener = routeInfo -> {
        if (routeInfo == NXTViewAudioManager.ROUTE_PHONE) {
            audioText.setText(R.string.route_phone);
        } else if (routeInfo == NXTViewAudioManager.ROUTE_HDMI) {
            audioText.setText(R.string.route_nxtview);
        } else if (routeInfo == NXTViewAudioManager.ROUTE_HEADSET) {
            if (ProductFlavorUtil.isFlavorOttawa()) {
                audioText.setText(R.string.route_phone);
            } else {
                audioText.setText(R.string.route_headset);
            }
        } else if (routeInfo == NXTViewAudioManager.ROUTE_BT) {
            if (ProductFlavorUtil.isFlavorOttawa()) {
                audioText.setText(R.string.route_phone);
            } else {
                audioText.setText(R.string.route_bt);
            }
        }
    };

    private void initViews() {

        modePanel = findViewById(R.id.mode_panel);
        audioPanel = findViewById(R.id.audio_panel);

        viewPager = findViewById(R.id.view_pager);

        // Outside the Tcl flavor both panels are hidden, but they still get click listeners below;
        // refreshState likewise skips their labels.
        if (!ProductFlavorUtil.isFlavorTcl()) {
            modePanel.setVisibility(View.GONE);
            audioPanel.setVisibility(View.GONE);
        }

        audioPanel.setOnClickListener(view -> {
            // Options are built in a fixed order: phone, glasses output, then headset and
            // Bluetooth, each added only on the Boston flavor when present. List indexes therefore
            // depend on what was appended.
            List<String> routes = new ArrayList<>();
            routes.add(getString(R.string.route_phone));
            routes.add(getString(R.string.route_nxtview));
            if (ProductFlavorUtil.isFlavorBoston()) {
                if (NXTViewAudioManager.headset) {
                    routes.add(getString(R.string.route_headset));
                }
                if (NXTViewAudioManager.bluetoothA2DP) {
                    routes.add(getString(R.string.route_bt));
                }
            }
            String[] stringArray = new String[routes.size()];
            routes.toArray(stringArray);
            // -1 leaves no item checked when the current route matches none of the four constants.
            int idx = -1;

            int current = NXTViewAudioManager.getAudioOutput();

            if (current == NXTViewAudioManager.ROUTE_PHONE) {
                idx = 0;
            } else if (current == NXTViewAudioManager.ROUTE_HDMI) {
                idx = 1;
            } else if (current == NXTViewAudioManager.ROUTE_HEADSET) {
                idx = 2;
            } else if (current == NXTViewAudioManager.ROUTE_BT) {
                // Bluetooth follows headset in the list, so with a headset present it is the
                // fourth entry (index 3), otherwise the third (index 2).
                idx = NXTViewAudioManager.headset ? 3 : 2;
            }

            // Follows the listener's Ottawa rule that headset and Bluetooth read as the phone
            // route, so index 2 or 3 falls back to the first entry.
            if (ProductFlavorUtil.isFlavorOttawa()) {
                if (idx >= 2) {
                    idx = 0;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_output)
                    .setSingleChoiceItems(stringArray, idx, (dialogInterface, i) -> {
                        String item = routes.get(i);
                        // Compares against the displayed label, so picking the route already shown
                        // returns early and leaves the dialog open.
                        if (item.equals(audioText.getText().toString())) {
                            return;
                        }
                        audioText.setText(item);
                        // The chosen label is matched back to a route by string, so the four
                        // labels must stay distinct for the right route to be set.
                        if (getString(R.string.route_phone).equals(item)) {
                            NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_PHONE);
                        } else if (getString(R.string.route_nxtview).equals(item)) {
                            NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_HDMI);
                        } else if (getString(R.string.route_headset).equals(item)) {
                            NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_HEADSET);
                        } else if (getString(R.string.route_bt).equals(item)) {
                            NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_BT);
                        }
                        if (null != audioDialog && audioDialog.isShowing()) {
                            audioDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {

                    });
            // Dismissing any earlier dialog first keeps at most one audio dialog on screen, so the
            // field always points at the visible one.
            if (null != audioDialog) {
                audioDialog.dismiss();
                audioDialog = null;
            }
            audioDialog = builder.create();
            audioDialog.show();
        });

        modePanel.setOnClickListener(view -> {
            String[] stringArray = new String[]{getString(R.string.launcher_mode),
                    getString(R.string.phone_mode)};
            // Index 0 is launcher mode and index 1 is phone mode, matching the order of
            // stringArray; the current desktop-mode setting preselects one of them.
            int idx = DesktopModeUtil.isDesktopMode(this) ? 0 : 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.mode_title)
                    .setSingleChoiceItems(stringArray, idx, (dialogInterface, i) -> {
                        if (i == 0) {
                            // Switching to launcher mode also starts the touchpad; phone mode only
                            // clears the setting.
                            DesktopModeUtil.setDesktopMode(this, true);
                            DesktopModeUtil.launchTouchpad(this);
                            modeText.setText(R.string.launcher_mode);
                        } else if (i == 1) {
                            DesktopModeUtil.setDesktopMode(this, false);
                            modeText.setText(R.string.phone_mode);
                        }
                        if (null != modeDialog && modeDialog.isShowing()) {
                            modeDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {

                    });
            if (null != modeDialog) {
                modeDialog.dismiss();
                modeDialog = null;
            }
            modeDialog = builder.create();
            modeDialog.show();
        });

        firstDot = findViewById(R.id.dot1);
        secondDot = findViewById(R.id.dot2);

        brightnessSeekBar = findViewById(R.id.brightness_seekbar);

        circle1 = findViewById(R.id.circle1);
        circle2 = findViewById(R.id.circle2);
        circle3 = findViewById(R.id.circle3);
        circle4 = findViewById(R.id.circle4);
        circle5 = findViewById(R.id.circle5);

        audioText = findViewById(R.id.audio_text);
        modeText = findViewById(R.id.mode_text);

        // The seek bar and dots start from the shared brightness level so they match other screens.
        brightnessSeekBar.setProgress(NXTViewProHelper.brightnessLevel);
        updateDots(NXTViewProHelper.brightnessLevel);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                // Only user drags are acted on; setProgress calls from initViews and
                // notifyUpdateLuminance also arrive here, with byUser false.
                if (byUser) {
                    // Slider position -> luminance mode sent to the glasses
                    int[] supportedLux = {1, 2, 0, 3, 4};
                    // Clamped to 0..4 so supportedLux is never indexed out of range; for example,
                    // slider position 2 sends supportedLux[2], which is 0.
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (progress > 4) {
                        progress = 4;
                    }
                    updateDots(progress);
                    // The level is stored before the mode is sent and the service is notified, so
                    // the shared value already holds the new position when they run.
                    NXTViewProHelper.brightnessLevel = progress;
                    NXTViewProHelper.setLuminanceMode(supportedLux[progress]);
                    GlassControlService.notifyUpdateLuminance();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent once when the finger lifts, after any number of per-step luminance changes
                // during the drag.
                NXTViewProHelper.sendUsbCommand(
                        (byte) 31,
                        (byte) 0
                );
            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);
        // Both guide pages are inflated once; the adapter adds and removes these same View objects
        // instead of creating new ones.
        View step1View = inflater.inflate(R.layout.comp_guide1_inner, null);
        View step2View = inflater.inflate(R.layout.comp_guide2_inner, null);

        List<View> views = new ArrayList<>();
        views.add(step1View);
        views.add(step2View);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity is the match test.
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
                // Fills the dot for the selected page and hollows the other, one dot per page.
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

    /**
     * Runs on every resume, so the labels catch up with route or mode changes made while the
     * screen was hidden.
     */
    private void refreshState() {
        if (ProductFlavorUtil.isFlavorTcl()) {
            int idx = NXTViewAudioManager.getAudioOutput();
            if (idx == NXTViewAudioManager.ROUTE_PHONE) {
                audioText.setText(R.string.route_phone);
            } else if (idx == NXTViewAudioManager.ROUTE_HDMI) {
                audioText.setText(R.string.route_nxtview);
            } else if (idx == NXTViewAudioManager.ROUTE_HEADSET) {
                if (ProductFlavorUtil.isFlavorOttawa()) {
                    audioText.setText(R.string.route_phone);
                } else {
                    audioText.setText(R.string.route_headset);
                }
            } else if (idx == NXTViewAudioManager.ROUTE_BT) {
                if (ProductFlavorUtil.isFlavorOttawa()) {
                    audioText.setText(R.string.route_phone);
                } else {
                    audioText.setText(R.string.route_bt);
                }
            }
            if (DesktopModeUtil.isDesktopMode(this)) {
                modeText.setText(R.string.launcher_mode);
            } else {
                modeText.setText(R.string.phone_mode);
            }
        }
        // The slider is disabled while DFU is connected, in every flavor.
        brightnessSeekBar.setEnabled(!NXTViewProHelper.dfuConnected);
    }

    /**
     * Shows the brightness position on the five circles. The Ottawa layout is handled by stacking
     * order, the others by colour.
     */
    private void updateDots(int progress) {
        if (ProductFlavorUtil.isFlavorOttawa()) {
            // Every circle is raised above the seek bar (Z 20 over 10), then the selected one is
            // dropped to 0 beneath it. A progress outside 0..4 returns with all circles still
            // raised.
            brightnessSeekBar.setZ(10);
            circle1.setZ(20);
            circle2.setZ(20);
            circle3.setZ(20);
            circle4.setZ(20);
            circle5.setZ(20);
            ImageView imageView = circle1;
            if (progress == 0) {
                imageView = circle1;
            } else if (progress == 1) {
                imageView = circle2;
            } else if (progress == 2) {
                imageView = circle3;
            } else if (progress == 3) {
                imageView = circle4;
            } else if (progress == 4) {
                imageView = circle5;
            } else {
                return;
            }
            imageView.setZ(0);
        } else {
            // Resets to one blue and four light gray circles, then fills up to the position. For
            // example, progress 2 colours circles 1 to 3 blue and leaves 4 and 5 light gray.
            circle1.setImageResource(R.drawable.shape_dot_blue);
            circle2.setImageResource(R.drawable.shape_dot_light_gray);
            circle3.setImageResource(R.drawable.shape_dot_light_gray);
            circle4.setImageResource(R.drawable.shape_dot_light_gray);
            circle5.setImageResource(R.drawable.shape_dot_light_gray);

            if (progress >= 1) {
                circle2.setImageResource(R.drawable.shape_dot_blue);
            }
            if (progress >= 2) {
                circle3.setImageResource(R.drawable.shape_dot_blue);
            }
            if (progress >= 3) {
                circle4.setImageResource(R.drawable.shape_dot_blue);
            }
            if (progress >= 4) {
                circle5.setImageResource(R.drawable.shape_dot_blue);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without glasses or DFU, the screen closes before any layout, listener or instance is set
        // up.
        if (!NXTViewProHelper.glassesConnected && !NXTViewProHelper.dfuConnected) {
            Toast.makeText(this, R.string.please_connect, Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
            return;
        }

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setElevation(0);
        }

        // Ottawa uses its own layout, which updateDots drives by Z order instead of images.
        setContentView(ProductFlavorUtil.isFlavorOttawa()
                ? R.layout.activity_nxtview_settings_ottawa
                : R.layout.activity_nxtview_settings);
        initViews();

        NXTViewProHelper.addGlassListener(glassListener);

        if (ProductFlavorUtil.isFlavorTcl()) {
            NXTViewAudioManager.setRouteChangeListener(routeChangeListener);
        }

        // A positive upgrade extra opens FirmwareUpgradeActivity on top and passes the same value;
        // 0 or a missing extra does nothing.
        int upgrade = getIntent().getIntExtra("upgrade", 0);
        if (upgrade > 0) {
            Intent intent = new Intent(this, FirmwareUpgradeActivity.class);
            intent.putExtra("upgrade", upgrade);
            startActivity(intent);
        }

        // Set last, after initViews, so the static notify methods never reach unassigned widgets.
        instance = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        // Forces the first menu item to stay visible in the action bar.
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NXTViewProHelper.removeGlassListener(glassListener);
        // Clears the route listener in every flavor, although it was set only on Tcl.
        NXTViewAudioManager.setRouteChangeListener(null);
        instance = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int upgrade = intent.getIntExtra("upgrade", 0);
        if (upgrade > 0) {
            Intent it = new Intent(this, FirmwareUpgradeActivity.class);
            it.putExtra("upgrade", upgrade);
            startActivity(it);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only action_settings opens MoreSettingsActivity.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, MoreSettingsActivity.class));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshState();
    }

    /**
     * Refreshes the slider and dots from the shared brightness level. Nothing is resent because the
     * listener ignores non-user changes.
     */
    public static void notifyUpdateLuminance() {
        if (null != instance) {
            instance.brightnessSeekBar.setProgress(NXTViewProHelper.brightnessLevel);
            instance.updateDots(NXTViewProHelper.brightnessLevel);
        }
    }

    public static void notifyUpdateMode() {
        if (null != instance) {
            // Reads the desktop-mode setting through the live instance and updates only the mode
            // label, which may sit in a hidden panel outside Tcl.
            if (DesktopModeUtil.isDesktopMode(instance)) {
                instance.modeText.setText(R.string.launcher_mode);
            } else {
                instance.modeText.setText(R.string.phone_mode);
            }
        }
    }
}
