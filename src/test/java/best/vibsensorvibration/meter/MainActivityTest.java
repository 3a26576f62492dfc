/*
 * Drives MainActivity, started through AppTest, and checks what the user sees. It covers the views
 * found at start, the Mercalli and Richter texts after batches of readings, calibration, dialogs,
 * the store pager and the drawer. It also checks the order in which back undoes each step. feed
 * sends each reading and lets 20 ms pass on the main looper; the texts stay empty until a batch of
 * 20 is complete.
 */
package best.vibsensorvibration.meter;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import best.vibsensorvibration.meter.viewpager.ViewPagerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /** Runs the drawer's slide to its end, as frames would, and tells whether it is open. */
    private boolean drawerOpen() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Sixty frames of 16 ms, about one second, let the drawer's slide settle before its state
        // is read.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer));
    }

    private void back() {
        // Down then up, as one key press, then idle so any fragment change runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private int pagerPage() {
        return ((ViewPager) shownFragment().getView()).getCurrentItem();
    }

    private String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was shown and then dismissed counts as no dialog.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void startsWithEveryViewItLooksUp() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        int[] ids = {R.id.drawer_layout, R.id.left_drawer, R.id.adsLayout, R.id.frameLayout, R.id.graphView,
                R.id.graphOverlay, R.id.surfaceViewRelativeLayout, R.id.surfaceView, R.id.richter_circle,
                R.id.mercalli_circle, R.id.richter_circle_description, R.id.mercalli_circle_description,
                R.id.richter_textview, R.id.mercalli_textview, R.id.rate_us_button, R.id.calibrate_button,
                R.id.more_button, R.id.setting_button, R.id.fragments_placeholder};
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceName(id), activity.findViewById(id));
        }
        // Exactly one listener means the app registered once for the sensor it was given.
        assertEquals(1, shadowOf(sensorManager()).getListeners().size());
    }

    @Test
    public void glowButtonShowsItsOwnSourceAndGlowImages() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        GlowButton rate = (GlowButton) activity.findViewById(R.id.rate_us_button);
        assertEquals(R.drawable.rate_button, shadowOf(rate.getSrcImage().getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.rate_button_glow, shadowOf(rate.getGlowImage().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void twentyReadingsShowTheirMeanAsRomanLevelAndRichter() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        for (int i = 0; i < 10; i++) {
            feed(0.016671306f, 0, 0); // level 2.0
        }
        for (int i = 0; i < 9; i++) {
            feed(0, 0.1372931f, 0); // level 4.0
        }
        // After 19 readings the batch is not complete, so the text is still empty.
        assertEquals("", text(R.id.mercalli_textview));
        feed(0, 0, 0.1372931f);
        // The mean of ten readings at 2.0 and ten at 4.0 is 3.0, shown as III.
        assertEquals("III", text(R.id.mercalli_textview));
        assertEquals("3.5", text(R.id.richter_textview));
        for (int i = 0; i < 20; i++) {
            feed(1.37685366f, 0, 0); // level 6.55: Richter 5.5 + 0.5 * 0.5
        }
        // The second batch replaces the first: its mean of 6.55 shows VII, and the Richter value
        // 5.75 is shown to one place as 5.8.
        assertEquals("VII", text(R.id.mercalli_textview));
        assertEquals("5.8", text(R.id.richter_textview));
    }

    @Test
    public void confirmedCalibrationMakesTheReadingLevelOne() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        for (int i = 0; i < 20; i++) {
            feed(0.1f, 0, 0); // level 3.28
        }
        activity.findViewById(R.id.calibrate_button).performClick();
        assertEquals(activity.getString(R.string.calibrate_title), latestDialogTitle());
        // Confirming runs calibrate, which raises the offset by the last mean less 1, here 3.28 -
        // 1 = 2.28, and sends it through LocalBroadcastManager.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (int i = 0; i < 20; i++) {
            feed(0.1f, 0, 0);
        }
        // The same readings now score 3.28 - 2.28 = 1.
        assertEquals("I", text(R.id.mercalli_textview));
        assertEquals("1.0", text(R.id.richter_textview));
        // Another app's broadcasts, with an offset or with no extras, change nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DetectorManager.ACTION_CALIBRATION)
                .putExtra(DetectorManager.CALIBRATION_ARG, 5f));
        // These go through the application's global broadcast, not the LocalBroadcastManager that
        // calibrate uses.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DetectorManager.ACTION_CALIBRATION));
        idle();
        for (int i = 0; i < 20; i++) {
            feed(0.6f, 0, 0); // level 5.42, less the offset 2.28
        }
        // 5.42 - 2.28 = 3.14, shown as III, so the offset is still 2.28 and was not replaced by 5.
        assertEquals("III", text(R.id.mercalli_textview));
    }

    @Test
    public void withNoSensorTheNoticeShows() {
        start(0);
        // start(0) adds no sensor, so the notice is up as soon as setup returns.
        assertEquals(activity.getString(R.string.no_accelerometer_title), latestDialogTitle());
    }

    @Test
    public void aDialogSwitchedOffShowsNothing() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        // Switched off after start, so the check must happen when showDialog runs on the click.
        AppSettings.getInstance().disableDialog(Const.CALIBRATE_DIALOG);
        activity.findViewById(R.id.calibrate_button).performClick();
        assertNull(latestDialogTitle());
    }

    @Test
    public void moreButtonOpensTheStorePageAndBackClosesIt() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        activity.findViewById(R.id.more_button).performClick();
        idle();
        assertTrue(shownFragment() instanceof ViewPagerFragment);
        // The more button opens the pager on page 1.
        assertEquals(1, pagerPage());
        ViewPager pager = (ViewPager) shownFragment().getView();
        String more = activity.getString(R.string.more_apps_button);
        // The pager may hold more than one page view, so the button is found by its text, not by
        // index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button button = (Button) pager.getChildAt(i).findViewById(R.id.page_button);
            if (more.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.more_apps_uri), intent.getDataString());
        back();
        // Back pops the pager and leaves the placeholder empty.
        assertNull(shownFragment());
    }

    @Test
    public void eachDrawerItemRunsItsAction() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        activity.findViewById(R.id.setting_button).performClick();
        idle();
        assertTrue(drawerOpen());
        // Item 0 closes the drawer, items 1 and 2 open the pager on pages 1 and 0, item 3 shows
        // settings, and item 4 clears the placeholder and shows the about dialog titled with the
        // app name.
        drawerItem(0);
        assertFalse(drawerOpen());
        drawerItem(1);
        assertEquals(1, pagerPage());
        drawerItem(2);
        assertEquals(0, pagerPage());
        drawerItem(3);
        assertTrue(shownFragment() instanceof AppSettingsFragment);
        drawerItem(4);
        assertNull(shownFragment());
        assertEquals(activity.getString(R.string.app_name), latestDialogTitle());
    }

    @Test
    public void backClosesDrawerThenSettingsThenPagerThenOpensRatingThenLeaves() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        drawerItem(3);
        // The menu key opens the drawer over the settings fragment.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(drawerOpen());
        back();
        assertFalse(drawerOpen());
        assertTrue(shownFragment() instanceof AppSettingsFragment);
        back();
        assertNull(shownFragment());
        activity.findViewById(R.id.rate_us_button).performClick();
        idle();
        assertEquals(0, pagerPage());
        back();
        assertNull(shownFragment());
        // With nothing shown, back opens the rating page instead of leaving; back from that page
        // then finishes the activity.
        back();
        assertEquals(0, pagerPage());
        back();
        assertTrue(activity.isFinishing());
    }
}
