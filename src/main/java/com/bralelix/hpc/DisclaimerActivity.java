/*
 * Runs a swipeable onboarding sequence of six pages in a ViewPager, with a row of dot indicators
 * and one shared action button below. onCreate builds the page list and wires the pager's
 * page-change callback so that a page change moves the highlighted dot and relabels the button
 * from the selected page. It also creates one dot per page. The button advances one page at a
 * time. On the last page, endDisclaimer saves acceptance in the default shared preferences if
 * acceptDisclaimer(true) was called earlier, then opens SelectMovementActivity and finishes.
 */
package com.bralelix.hpc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.ui.ConditionsOfUseFragment;
import com.bralelix.hpc.ui.CustomPagerAdapter;
import com.bralelix.hpc.ui.DisclaimerFragment;
import com.bralelix.hpc.ui.EmergencyStopMotors;
import com.bralelix.hpc.ui.GoProWifiWarning;
import com.bralelix.hpc.ui.SafetyAndWarantyFragment;
import com.bralelix.hpc.ui.SafetyDistance;
import com.bralelix.hpc.ui.WelcomeFragment;

import java.util.List;
import java.util.Vector;

import roboguice.RoboGuice;

public class DisclaimerActivity extends FragmentActivity {
    /**
     * The order of this list is the order the pages appear. Every entry must be a
     * DisclaimerFragment, because onCreate and the page-change callback cast to that type to read
     * the button text.
     */
    private List<Fragment> fragments;
    private LinearLayout pageIndicatorLayout;
    private CustomPagerAdapter mPagerAdapter;
    private ViewPager pager;
    private AppCompatButton button;
    /**
     * Stays false unless acceptDisclaimer(true) is called before the user moves past the last
     * page, and only then is the preference written.
     */
    private boolean disclaimerAccepted;

    static {
        // Loads the native library and turns off RoboGuice annotation databases once, when the
        // class is first initialised and before any instance is created.
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.viewpager);

        this.fragments = new Vector<Fragment>();
        this.fragments.add(Fragment.instantiate(this, WelcomeFragment.class.getName()));
        this.fragments.add(Fragment.instantiate(this, ConditionsOfUseFragment.class.getName()));
        this.fragments.add(Fragment.instantiate(this, SafetyAndWarantyFragment.class.getName()));
        this.fragments.add(Fragment.instantiate(this, GoProWifiWarning.class.getName()));
        this.fragments.add(Fragment.instantiate(this, SafetyDistance.class.getName()));
        this.fragments.add(Fragment.instantiate(this, EmergencyStopMotors.class.getName()));
        this.mPagerAdapter = new CustomPagerAdapter(super.getSupportFragmentManager(), fragments);
        this.pager = (ViewPager) super.findViewById(R.id.disclaimer_viewpager);
        this.pager.setAdapter(this.mPagerAdapter);
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Resets every dot to the unselected drawable, then highlights the dot at the
                // selected position, so one dot is lit. This depends on there being one dot per
                // fragment, as createPageIndicator builds them.
                for (int i = 0; i < pageIndicatorLayout.getChildCount(); ++i) {
                    pageIndicatorLayout.getChildAt(i).setBackgroundResource(R.drawable.onboarding_slide_out);
                }
                pageIndicatorLayout.getChildAt(position).setBackgroundResource(R.drawable.onboarding_slide_in);
                DisclaimerFragment fragment = (DisclaimerFragment) fragments.get(position);
                // Each page supplies its own button label, and an empty label hides the button
                // (see setButtonText).
                setButtonText(fragment.getButtonText());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        this.button = (AppCompatButton) findViewById(R.id.disclaimer_welcome_button);
        this.button.setSupportBackgroundTintList(getResources().getColorStateList(R.color.hexo_accent));
        // onPageSelected runs only when the page changes, so the label for page 0 is set directly
        // here.
        setButtonText(((DisclaimerFragment) fragments.get(0)).getButtonText());

        // Must be found before createPageIndicator runs below. The page-change callback also reads
        // it, but only once the user changes page.
        pageIndicatorLayout = (LinearLayout) findViewById(R.id.disclaimer_page_indicator_layout);

        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toNextPage(v);
            }
        });
        createPageIndicator(fragments.size());
        Flurry.onPageView();
    }

    public void toNextPage(View v) {
        // The dot count equals the page count. With six pages, presses on indices 0 to 4 advance
        // one page, and a press on index 5 ends the disclaimer instead.
        if (pager.getCurrentItem() < pageIndicatorLayout.getChildCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            endDisclaimer(v);
        }
        // Logged on every press, including the last one, which leaves the activity.
        Flurry.onPageView();
    }

    public void endDisclaimer(View v) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only an accepted disclaimer is saved. Declining leaves the stored key untouched and just
        // logs an analytics event, and either way the user moves on.
        if (disclaimerAccepted) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(getResources().getString(R.string.disclaimer_key), true);
            editor.apply();
            Flurry.event("GCU_Accepted").add("When", "Disclaimer").log();
        } else {
            Flurry.event("GCU_Not_Accepted").add("When", "Disclaimer").log();
        }
        Intent intent = new Intent(this, SelectMovementActivity.class);
        intent.putExtra("Before Flight", true);
        startActivity(intent);
        // Finishing removes this screen, so Back from the next activity does not return here.
        finish();
    }

    private void createPageIndicator(int numberOfPages) {
        for (int i = 0; i < numberOfPages; i++) {
            View item = new ImageView(this);
            item.setBackgroundResource(R.drawable.onboarding_slide_out);
            // Each dot copies the container's own layout parameters and then gets a start and end
            // margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.pageIndicatorLayout.getLayoutParams());
            float paddingValueInDp = 3;
            // Converts 3 dp to pixels for the current screen density, for example 6.0 px at a
            // density of 2.0. The cast below drops any fraction.
            float paddingInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingValueInDp,
                    getResources().getDisplayMetrics());
            params.setMarginStart((int) paddingInPx);
            params.setMarginEnd((int) paddingInPx);
            this.pageIndicatorLayout.addView(item, params);
        }
        // Highlights the first dot to match the page shown first. This needs numberOfPages to be
        // at least one, otherwise getChildAt(0) returns null.
        this.pageIndicatorLayout.getChildAt(0).setBackgroundResource(R.drawable.onboarding_slide_in);
    }

    public void acceptDisclaimer(boolean accepted) {
        this.disclaimerAccepted = accepted;
    }

    public void setButtonText(String text) {
        this.button.setText(text);
        // text must not be null, because isEmpty is called on it. An empty string clears the label
        // and also takes the button out of the layout with GONE.
        this.button.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

}
