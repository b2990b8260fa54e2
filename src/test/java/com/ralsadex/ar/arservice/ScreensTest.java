/*
 * Drives the settings, guide and info screens under Robolectric as a user would, by clicking,
 * dragging and paging. It then checks what each screen shows, which packets the test glasses
 * recorded and which screen ends on top. Every helper acts on phone.top(), so it must be called
 * while the intended screen is topmost. Steps that open a screen call phone.settle() before the
 * next assertion reads the new top.
 */
package com.ralsadex.ar.arservice;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralsadex.ar.arservice.activity.AboutActivity;
import com.ralsadex.ar.arservice.activity.FAQActivity;
import com.ralsadex.ar.arservice.activity.FirmwareUpgradeActivity;
import com.ralsadex.ar.arservice.activity.MoreInfoActivity;
import com.ralsadex.ar.arservice.activity.MoreSettingsActivity;
import com.ralsadex.ar.arservice.activity.NXTViewSettingsActivity;
import com.ralsadex.ar.arservice.activity.NotConnectActivity;
import com.ralsadex.ar.arservice.activity.ThirdPartyNotConnectActivity;
import com.ralsadex.ar.arservice.activity.ThirdPartySettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast lets a caller assign to any View type. A wrong id or a wrong type
        // shows up as a NullPointerException or ClassCastException where the caller uses the
        // result.
        return (T) phone.top().findViewById(id);
    }

    private void click(int id) {
        // performClick runs the click listener at once. settle follows so that a screen the click
        // opens is on top before the test looks.
        view(id).performClick();
        phone.settle();
    }

    private int drawable(int id) {
        // Returns the resource id the drawable was made from, so dots, circles and arrows are
        // compared by resource and not by pixels.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void drag(int id, int progress) {
        SeekBar bar = view(id);
        // Calls the screen's own listener directly with fromUser set to true, then ends the touch
        // as a finished drag would. Tests check the sent packets right after the stop call.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private Intent screen(Class<?> activity) {
        return new Intent(phone.app, activity);
    }

    @Test
    public void launcherStartsTheServiceAndWaitsForPluggedGlasses() {
        // The glasses are plugged before launch, so the launcher must land on the settings screen
        // rather than the guide, within 3 seconds.
        glasses.plug();
        phone.launch();
        assertTrue(phone.waitFor(() -> phone.top() instanceof ThirdPartySettingsActivity, 3000));
    }

    @Test
    public void guideFollowsItsPagesAndOpensSettingsWhenGlassesArePlugged() {
        // Without glasses, the launcher opens the two-page guide.
        assertTrue(phone.launch() instanceof ThirdPartyNotConnectActivity);
        ViewPager pager = view(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // On the second page the first dot is hollow and the second is filled.
        assertEquals(R.drawable.shape_dot_gray_hollow, drawable(R.id.dot1));
        assertEquals(R.drawable.shape_dot_gray, drawable(R.id.dot2));
        // Plugging the glasses while the guide is up must move the app on to the settings screen.
        connect();
        assertTrue(phone.waitFor(() -> phone.top() instanceof ThirdPartySettingsActivity, 3000));
    }

    @Test
    public void settingsShowTheGlassesAndSendBrightness3DAndWakeup() {
        // Set before connect, so the app reads wakeup as on from the glasses' status.
        glasses.wakeup = true;
        connect();
        phone.start(screen(ThirdPartySettingsActivity.class));
        assertTrue(((Switch) view(R.id.wakeup_switch)).isChecked());
        assertFalse(((Switch) view(R.id.three_d_switch)).isChecked());
        // The version text is the glasses' firmware version as read on connect, and the red dot is
        // visible beside it.
        assertEquals("20240307", ((TextView) view(R.id.upgrade_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.red_dot).getVisibility());
        assertEquals(3, ((SeekBar) view(R.id.brightness_seekbar)).getProgress());

        drag(R.id.brightness_seekbar, 1);
        // Progress 1 goes out as value 2 on command 9, one above the bar position. Packet (31, 0)
        // is sent as well.
        assertTrue(sent(9, 2));
        assertTrue(sent(31, 0));
        // For progress 1, circle 2 is blue and circle 3 is light gray.
        assertEquals(R.drawable.shape_dot_blue, drawable(R.id.circle2));
        assertEquals(R.drawable.shape_dot_light_gray, drawable(R.id.circle3));
        click(R.id.three_d_switch);
        assertTrue(sent(6, 0));
        click(R.id.wakeup_switch);
        assertTrue(sent(0x38, 0));
        // The glasses' own state must follow all three commands.
        assertTrue(glasses.mode3D && !glasses.wakeup && glasses.brightnessCode == 2);

        click(R.id.upgrade_panel);
        assertTrue(phone.top() instanceof FirmwareUpgradeActivity);
    }

    @Test
    public void settingsRefuseWithoutGlasses() {
        phone.start(screen(ThirdPartySettingsActivity.class));
        // Without glasses, the settings screen closes at once, leaving nothing on top, and a toast
        // gives the reason.
        assertNull(phone.top());
        assertEquals("Please connect the glasses", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungSettingsUseFourSteps() {
        // The manufacturer override switches the screen to the four-step bar. The usual bar and
        // the fifth circle are hidden.
        ShadowBuild.setManufacturer("samsung");
        connect();
        phone.start(screen(ThirdPartySettingsActivity.class));
        assertEquals(View.GONE, view(R.id.brightness_seekbar).getVisibility());
        assertEquals(View.GONE, view(R.id.circle5).getVisibility());
        drag(R.id.brightness_seekbar_samsung, 3);
        // Unlike the usual bar, progress 3 goes out as value 3, with no added one.
        assertTrue(sent(9, 3));
    }

    @Test
    public void tclSettingsSendBrightnessAndOpenMoreSettingsFromTheMenu() {
        connect();
        // On this other settings screen, progress 0 sends value 1, the same one-above mapping as
        // the usual bar.
        NXTViewSettingsActivity settings = (NXTViewSettingsActivity) phone.start(screen(NXTViewSettingsActivity.class));
        drag(R.id.brightness_seekbar, 0);
        assertTrue(sent(9, 1));
        ((ViewPager) view(R.id.view_pager)).setCurrentItem(1);
        assertEquals(R.drawable.shape_dot_gray, drawable(R.id.dot2));
        // clickMenuItem fires the options-menu handler directly. settle then lets the
        // more-settings screen open.
        shadowOf(settings).clickMenuItem(R.id.action_settings);
        phone.settle();
        assertTrue(phone.top() instanceof MoreSettingsActivity);
    }

    @Test
    public void moreSettingsShowTheVersionSendWakeupAndOpenTheirRows() {
        connect();
        phone.start(screen(MoreSettingsActivity.class));
        assertEquals("20240307", ((TextView) view(R.id.upgrade_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.red_dot).getVisibility());
        // Wakeup starts off here, so the click turns it on. It sends 56 (0x38) with value 1, the
        // same command the other settings screen sent with 0 when turning wakeup off.
        click(R.id.wakeup_switch);
        assertTrue(sent(56, 1));
        click(R.id.upgrade_panel);
        assertTrue(phone.top() instanceof FirmwareUpgradeActivity);
        // Finishing the upgrade screen brings more settings back to the top before its about row
        // is clicked.
        phone.top().finish();
        phone.settle();
        click(R.id.about_panel);
        assertTrue(phone.top() instanceof AboutActivity);
    }

    @Test
    public void aboutOpensFaqAndMoreInfoAndFaqArrowsToggleAnswers() {
        phone.start(screen(AboutActivity.class));
        click(R.id.more_info_panel);
        assertTrue(phone.top() instanceof MoreInfoActivity);
        phone.top().finish();
        phone.settle();
        click(R.id.faq_panel);
        assertTrue(phone.top() instanceof FAQActivity);
        // Answers start hidden. Each click on the arrow toggles its answer and swaps the arrow
        // between up and down.
        assertEquals(View.GONE, view(R.id.answer3).getVisibility());
        click(R.id.arrow3);
        assertEquals(View.VISIBLE, view(R.id.answer3).getVisibility());
        assertEquals(R.drawable.ic_arrow_up, drawable(R.id.arrow3));
        click(R.id.arrow3);
        assertEquals(View.GONE, view(R.id.answer3).getVisibility());
        assertEquals(R.drawable.ic_arrow_down, drawable(R.id.arrow3));
        // Answer 1 was never toggled, so it stays hidden.
        assertFalse(view(R.id.answer1).isShown());
    }

    @Test
    public void closedScreensLeaveNoGlassListenerBehind() {
        connect();
        // Opens and finishes each screen in turn while the glasses are connected.
        for (Class<?> screen : List.of(ThirdPartySettingsActivity.class, NXTViewSettingsActivity.class,
                MoreSettingsActivity.class, FirmwareUpgradeActivity.class, AboutActivity.class,
                FAQActivity.class, MoreInfoActivity.class)) {
            phone.start(screen(screen)).finish();
            phone.settle();
        }
        assertNull(phone.top());
        // Every screen that adds itself to the helper's static glassListeners list must remove
        // itself when it finishes. The field is read by name through reflection, so renaming it
        // breaks this test.
        assertTrue(ReflectionHelpers.<List<?>>getStaticField(NXTViewProHelper.class, "glassListeners").isEmpty());
    }

    @Test
    public void tclGuideHasThreePagesAndOpensSettingsWhenGlassesArePlugged() {
        phone.start(screen(NotConnectActivity.class));
        ViewPager pager = view(R.id.view_pager);
        // This guide has three pages. On the third, the first dot is hollow and the third is
        // filled.
        pager.setCurrentItem(2);
        assertEquals(R.drawable.shape_dot_gray_hollow, drawable(R.id.dot1));
        assertEquals(R.drawable.shape_dot_gray, drawable(R.id.dot3));
        connect();
        // Plugging the glasses from this guide also leads to the same settings screen that the
        // launcher reaches.
        assertTrue(phone.waitFor(() -> phone.top() instanceof ThirdPartySettingsActivity, 3000));
    }
}
