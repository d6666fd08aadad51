/*
 * Robolectric tests for DisclaimerActivity: its six-page pager, the page dots, the welcome button,
 * the links in the text, and the disclaimer_key flag kept in the default shared preferences. Each
 * test launches the disclaimer on a fresh phone and holds on to the pager and the button. next()
 * moves one page at a time. The flag is stored only when the conditions checkbox is ticked, but
 * passing the last page opens movement selection either way.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Onboarding: the six disclaimer pages, their links, and the acceptance they store.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OnboardingTest {
    private DisclaimerActivity activity;
    private ViewPager pager;
    private View button;

    @Before
    public void setUp() throws Exception {
        // A fresh phone, so the launcher opens the disclaimer, as StartTest checks.
        Harness.phone();
        activity = (DisclaimerActivity) Harness.launch();
        pager = (ViewPager) activity.findViewById(R.id.disclaimer_viewpager);
        button = activity.findViewById(R.id.disclaimer_welcome_button);
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    /**
     * Sets the page directly instead of swiping, then idles so the dots and the button update for
     * the new page.
     */
    private void next() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Harness.idle(0);
    }

    @Test
    public void acceptingTheConditionsAndPassingTheLastPageOpensMovementSelectionFromThenOn() throws Exception {
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.disclaimer_page_indicator_layout);
        // One dot per page; the current page's dot uses onboarding_slide_in and a page just left
        // uses onboarding_slide_out.
        assertEquals(6, dots.getChildCount());
        assertEquals(R.drawable.onboarding_slide_in, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        // On page 0 the button moves to page 1, and it stays hidden on the middle pages.
        button.performClick();
        Harness.idle(0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.onboarding_slide_in, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.onboarding_slide_out, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, button.getVisibility());
        ((CheckBox) activity.findViewById(R.id.disclaimer_gcu_checkbox)).setChecked(true);

        for (int page = 2; page <= 5; page++) {
            next();
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("I understand", ((TextView) button).getText().toString());
        button.performClick();

        assertTrue(activity.isFinishing());
        // Selection is opened with the Before Flight extra set to true.
        SelectMovementActivity selection = (SelectMovementActivity) Harness.follow();
        assertTrue(selection.getIntent().getBooleanExtra("Before Flight", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disclaimer_key", false));
        // Launching again now goes straight to movement selection because the flag is stored.
        assertEquals(SelectMovementActivity.class, Harness.launch().getClass());
    }

    @Test
    public void passingTheLastPageWithoutAcceptingStoresNothing() {
        // Five steps from page 0 reach the last page without ticking the box.
        for (int page = 1; page <= 5; page++) {
            next();
        }
        button.performClick();

        assertEquals(SelectMovementActivity.class, Harness.follow().getClass());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disclaimer_key", false));
    }

    @Test
    public void eachLinkOpensTheTextItNames() {
        // Page 1 holds the checkbox text with its two links; page 2 holds the security text with
        // its two links.
        next();
        assertLinks((TextView) activity.findViewById(R.id.disclaimer_gcu_checkbox_text),
                R.string.disclaimer_gcu_title, R.string.disclaimer_gcu_content,
                R.string.disclaimer_privacy_title, R.string.disclaimer_privacy_content);
        next();
        assertLinks((TextView) activity.findViewById(R.id.disclaimer_security_text_3),
                R.string.disclaimer_security_title, R.string.disclaimer_safety_content,
                R.string.disclaimer_warranty_title, R.string.disclaimer_warranty_content);
    }

    /**
     * Expects exactly two links, taken in the order getSpans returns them. Each link's text must
     * equal its title, and clicking it must open a dialog with that title and the matching content
     * in disclaimer_text.
     */
    private void assertLinks(TextView text, int firstTitle, int firstContent, int secondTitle, int secondContent) {
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        int[][] expected = {{firstTitle, firstContent}, {secondTitle, secondContent}};
        for (int i = 0; i < 2; i++) {
            // The linked words run from the span's start index to its end index.
            String linked = spanned.subSequence(spanned.getSpanStart(links[i]), spanned.getSpanEnd(links[i])).toString();
            assertEquals(activity.getString(expected[i][0]), linked);
            links[i].onClick(text);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(expected[i][0]), shadowOf(dialog).getTitle().toString());
            assertEquals(activity.getString(expected[i][1]),
                    ((TextView) dialog.findViewById(R.id.disclaimer_text)).getText().toString());
            // Each dialog is closed before the next link is clicked.
            dialog.dismiss();
        }
    }
}
