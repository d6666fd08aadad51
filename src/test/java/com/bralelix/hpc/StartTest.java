/*
 * Runs one Robolectric test of the launcher intent on a fresh phone. It expects a single
 * notification with the disconnected status icon, and the DisclaimerActivity welcome page in
 * front. Before asserting, it prints the notification title, the front activity and its texts, so
 * the output shows what was reached even when an assertion fails.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * The start: the launcher intent on a fresh install. Prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Harness.phone();
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    @Test
    public void launcherStartsTheServiceAndShowsTheFirstDisclaimerPage() {
        Activity front = Harness.launch();

        List<Notification> notifications = shadowOf(Harness.app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Prints none instead of failing on an empty list, so the printout comes out before the
        // assertions below.
        System.out.println("Notification: " + (notifications.isEmpty() ? "none" : notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        System.out.println("Foreground activity: " + front.getClass().getSimpleName());
        // Collects the texts of the front screen for printing and for the checks at the end.
        List<String> texts = Harness.texts(front);
        for (String text : texts) {
            System.out.println("  " + text);
        }

        assertEquals(1, notifications.size());
        assertEquals(R.drawable.icon_status_disconnected, notifications.get(0).getSmallIcon().getResId());
        assertEquals(DisclaimerActivity.class, front.getClass());
        assertTrue(texts.contains("Welcome to HEXO+"));
        assertTrue(texts.contains("Get started"));
    }
}
