/*
 * Drives the extra-credit screen the way a signed-in member reaches it. extraCredit opens the home
 * through LaunchTest.home, taps the menu entry and builds the screen from the Intent the home
 * started. page waits for a tab's fragment, found by the pager's tag "f" plus its position, and
 * returns that fragment's list. The first test taps the location rule, checks the dialog and the
 * server's read flag, then recreates the screen. The second test reads the referral rows and the
 * share chooser.
 */
package com.renrinex.jaltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import app.model.PermissionRule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 10: the extra-credit screen's SETTINGS and REFERRAL tabs, opened from the home's menu. */
@RunWith(RobolectricTestRunner.class)
public class ExtraCreditTest extends ServerTest {
    /**
     * The Intent is read with getNextStartedActivity only after the menu click. setup runs create,
     * start and resume, so the screen's tabs exist when this returns.
     */
    static ActivityController<ExtraCreditActivity> extraCredit() throws Exception {
        Activity home = LaunchTest.home(LaunchTest.PAT, "tok-pat-tester-0001");
        shadowOf(home).clickMenuItem(R.string.menu_extra_credit);
        return Robolectric.buildActivity(ExtraCreditActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The list of tab page position, once the pager has made it. */
    static ListView page(Activity screen, int position) {
        // Gives null until the fragment exists and has a view, so the wait goes on while the pager
        // is still making the page.
        return Await.until(() -> {
            Fragment page = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("f" + position);
            return page == null ? null : (ListView) page.getView();
        });
    }

    @Test
    public void locationRuleIsMarkedReadThenAsksToEnableLocation() throws Exception {
        ActivityController<ExtraCreditActivity> controller = extraCredit();
        Activity screen = controller.get();
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        assertEquals(" SETTINGS", tabs.getTabAt(0).getText().toString());
        ListView list = page(screen, 0);
        // Row 1 is taken as the location rule, and its name is asserted before the click.
        PermissionRule rule = (PermissionRule) list.getAdapter().getItem(1);
        assertEquals("Share your location", rule.getName());
        // performItemClick needs the row's view, so a fresh one is made; position and id are both
        // 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Await.until(() -> MessagesTest.dialog(screen) != null);
        assertTrue(ResultsTest.texts(MessagesTest.dialog(screen)).contains("Enable Location"));
        // The member's server record keys the rule by its id, and read must already be true after
        // the single tap.
        assertTrue(api.server().user(LaunchTest.PAT).getJSONObject("extraCredit")
                .getJSONObject("64d000000000000000000001").getBoolean("read"));
        // Recreated, as on rotation, the screen shows the rule as fetched again: read.
        Activity again = controller.recreate().get();
        ListView rules = page(again, 0);
        // The recreated activity's own list is read, and the wait ends once the rule counts as
        // satisfied for the new activity.
        Await.until(() -> ((PermissionRule) rules.getAdapter().getItem(1)).isSatisfied(again));
    }

    @Test
    public void referralTabShowsTheProgramAndInvites() throws Exception {
        Activity screen = extraCredit().get();
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        assertEquals(" REFERRAL", tabs.getTabAt(1).getText().toString());
        ListView list = page(screen, 1);
        List<String> rows = new java.util.ArrayList<>();
        // Only rows between the first and the last are read; the last row is the invite button
        // clicked below.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            rows.addAll(ResultsTest.texts(list.getAdapter().getView(i, null, list)));
        }
        String link = "https://api.example/r/" + LaunchTest.PAT;
        assertEquals(List.of("Program Status :", "Active", "Your personal referral link :", link,
                "Your referral earnings :", "$0.00", "Current payout for each referral is :", "$5.00"),
                rows);
        // Clicking the last row's view should start a chooser that wraps the share Intent, read
        // back through EXTRA_INTENT.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me and get paid for your opinion", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I get paid to answer questions on my phone. Join me: " + link, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
