/*
 * Shows the SDK's UI pieces over an activity and checks them as a player would see them: the
 * policy dialog's two pages and buttons, the loading dialog's animation and message, the coloured
 * snackbars, and ClearEditText's clear icon. No SDK init is needed; each test builds its own
 * widget on the activity made in setUp. idle and idleFor advance the main looper, so posted work,
 * animations and timeouts run.
 */
package com.lanlalix.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanlalix.harbingers.gp.R;
import com.lanlalix.main.UnityPlayerActivity;
import com.lanlalix.sdk.module.loading.ProgressLayout;
import com.lanlalix.sdk.module.loading.SpotsDialog;
import com.lanlalix.sdk.module.usercenter.PolicyDialog;
import com.lanlalix.sdk.util.ui.ClearEditText;
import com.lanlalix.sdk.util.ui.FSnackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The SDK's dialogs and widgets, shown in a game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A fresh, fully set-up activity for each test.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Runs everything queued on the main looper now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void policyDialogShowsBothPagesAndOnlyAcceptingClosesIt() {
        // A one-element array lets the lambda record the button the listener got; 0 means it
        // hasn't been called.
        final int[] answer = {0};
        PolicyDialog dialog = new PolicyDialog(activity).addListener((d, which) -> answer[0] = which);
        dialog.show();
        idle();
        TabLayout tabs = (TabLayout) dialog.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.privacy), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.terms), tabs.getTabAt(1).getText().toString());
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.view_pager);
        HashSet<String> urls = new HashSet<>();
        // The pager's children are WebViews; the set ignores their order, so either page may come
        // first.
        for (int i = 0; i < pager.getChildCount(); i++) {
            urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        }
        assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.pp_url), activity.getString(R.string.tos_url))), urls);

        dialog.findViewById(R.id.btn_cancel).performClick();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_after_reject),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The exit dialog's negative button must leave the policy dialog up and must not call the
        // listener.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(0, answer[0]);

        // Accept closes the dialog and reports BUTTON_POSITIVE to the listener.
        dialog.findViewById(R.id.btn_accept).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(DialogInterface.BUTTON_POSITIVE, answer[0]);
    }

    @Test
    public void loadingDialogRunsItsSpotsAndShowsItsMessage() {
        // Shown over the game's activity, whose dark theme has white text.
        SpotsDialog dialog = new SpotsDialog(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        dialog.show();
        ProgressLayout spots = (ProgressLayout) dialog.findViewById(R.id.spots_progress);
        TextView message = (TextView) dialog.findViewById(R.id.spots_title);
        // There are five spots, and each moves by translation; after 700 ms of looper time the
        // first one must have moved right.
        assertEquals(5, spots.getChildCount());
        assertEquals(activity.getString(R.string.loading), message.getText().toString());
        int background = ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor();
        // 4.5 is the WCAG minimum contrast ratio for normal text, so the message must meet it
        // against the window's background.
        assertTrue(ColorUtils.calculateContrast(message.getCurrentTextColor(), background) >= 4.5);
        float start = spots.getChildAt(0).getTranslationX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(spots.getChildAt(0).getTranslationX() > start);

        dialog.setMessage("Paying");
        assertEquals("Paying", message.getText().toString());
        // After hide the dialog can be shown again, and dismiss then closes it.
        dialog.hide();
        assertFalse(dialog.isShowing());
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void snackbarsAreGreenRedOrOrangeWithWhiteTextAtTheTopAndGoAway() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Colours are read as colours[type - 1], so the loop from SUCCESS to WARNING must cover
        // types 1 to 3, in green, red, orange order.
        int[] colours = {0xFF31C27C, 0xFFFF0000, 0xFFF0633D};
        for (int type = FSnackbar.SUCCESS; type <= FSnackbar.WARNING; type++) {
            FSnackbar.showSnackbar(activity, "message " + type, type);
            // Each snackbar is added as the content view's last child, which is where it is read
            // from.
            View bar = content.getChildAt(content.getChildCount() - 1);
            TextView text = bar.findViewById(R.id.snackbar_text);
            assertEquals("message " + type, text.getText().toString());
            assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
            assertEquals(colours[type - 1], ((ColorDrawable) bar.getBackground()).getColor());
        }
        // After three seconds of looper time none of the three snackbars is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(activity.findViewById(R.id.snackbar_text));
    }

    /**
     * Sends only an ACTION_UP at x and y 10 straight to onTouchEvent, so no down event is needed
     * for the tap to count.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void clearIconShowsOnlyWhileFocusedWithTextAndTappingItClears() {
        ClearEditText edit = new ClearEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableRight, "@drawable/app_icon").build());
        activity.setContentView(edit, new ViewGroup.LayoutParams(300, 80));
        idle();
        // Index 2 is the right-hand drawable; it stays hidden until the field has both focus and
        // text.
        assertNull(edit.getCompoundDrawables()[2]);
        edit.setText("mira");
        assertNull(edit.getCompoundDrawables()[2]);
        edit.requestFocus();
        assertNotNull(edit.getCompoundDrawables()[2]);
        edit.setText("");
        assertNull(edit.getCompoundDrawables()[2]);
        edit.setText("mira");
        assertNotNull(edit.getCompoundDrawables()[2]);

        // A tap at x 20 falls on the text and leaves it as it is.
        tap(edit, 20);
        assertEquals("mira", edit.getText().toString());
        // The x comes from the width and the two right paddings, so it lands 5 px inside the space
        // the icon takes at the right edge; the tap clears the text, and the icon goes with it.
        tap(edit, edit.getWidth() - edit.getTotalPaddingRight() + edit.getPaddingRight() + 5);
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);

        // Made in code, with no icon to show.
        edit = new ClearEditText(activity);
        // Without a drawableRight attribute there is no icon, so even focus and text show nothing.
        edit.requestFocus();
        edit.setText("mira");
        assertNull(edit.getCompoundDrawables()[2]);
    }
}
