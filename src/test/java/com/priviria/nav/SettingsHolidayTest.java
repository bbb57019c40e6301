/*
 * Drives the holiday-calendar flow from start to finish under Robolectric. setUp fills a local
 * HolidayCalendarServer with holidays for two calendar ids, points the app at it through a system
 * property and saves an account name in the prefs. The test opens Settings from the main screen,
 * registers that account with the shadow AccountManager and picks two rows in the holiday dialog.
 * It then waits for the background fetch to write one pref per chosen country and hands the
 * settings result back to the main screen, which fills Utils.holidaysName and holidaysDate.
 * tearDown stops the server and clears the property.
 */
package com.priviria.nav;

import static com.priviria.nav.SettingsSwitchTest.leave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.calendar.standin.HolidayCalendarServer;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Holiday calendars: the countries chosen in the dialog are fetched from the Calendar server
 * stand-in (with the stand-in sign-in and Play services that its setting brings) and the main
 * screen loads them for its lists. The device holds the Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHolidayTest {

    /**
     * Calendar ids the server answers for; the prefs "0" and "3" checked below show that dialog
     * row 0 maps to AU and row 3 to CA.
     */
    private static final String AU = "en.australian#holiday@group.v.calendar.google.com";
    private static final String CA = "en.canadian#holiday@group.v.calendar.google.com";
    private HolidayCalendarServer server;

    @Before
    public void setUp() throws Exception {
        Utils.savePrefs("isIntro", true);
        // Canada gets three holidays, one of them in a year before the range the fetch asks for,
        // so only two of them should come back; Australia gets one.
        server = new HolidayCalendarServer()
                .addHoliday(CA, "2024-07-01", "Canada Day")
                .addHoliday(CA, "2016-07-01", "Canada Day 2016")
                .addHoliday(CA, "2024-01-01", "New Year's Day")
                .addHoliday(AU, "2024-01-26", "Australia Day").start();
        // Points the calendar fetch at the local server's root URL; tearDown clears it again.
        System.setProperty("decodiary.calendar.rootUrl", server.getRootUrl());
        // Same name as the Account added to the shadow AccountManager in the test.
        Utils.savePrefs("ACCOUNT_NAME", "me@example.com");
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the property keeps a later test in the same JVM from
        // reaching this server.
        server.stop();
        System.clearProperty("decodiary.calendar.rootUrl");
    }

    /** A row click redraws the whole list, so each click lays it out first. */
    static void clickRow(RecyclerView list, int position) {
        // Without a measure and layout pass findViewHolderForAdapterPosition returns null and the
        // click would throw, so the list gets a fixed 1080 x 1920 layout before every click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void chosenCountriesAreFetchedIntoTheLists() throws Exception {
        // The main screen starts first so the settings intent it sends can be answered with
        // receiveResult at the end.
        DecoDiaryActivity main = SettingsSwitchTest.start(DecoDiaryActivity.class, null);
        main.settingsIntent();
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        SettingsActivity a = SettingsSwitchTest.start(SettingsActivity.class, toSettings);
        // The device account whose name matches the saved ACCOUNT_NAME pref.
        shadowOf(AccountManager.get(a)).addAccount(new Account("me@example.com", "com.google"));
        a.findViewById(R.id.calendar_holiday).performClick();
        Dialog d = SettingsDialogsTest.openDialog(a, R.id.calendar_holiday_list);
        RecyclerView list = d.findViewById(R.id.holidays_list);
        // Rows are picked as 3 then 0, yet CountryList is saved in ascending order as Holiday_0_3.
        clickRow(list, 3);
        clickRow(list, 0);
        SettingsDialogsTest.press(d, R.id.toolbar_close);
        assertEquals("Holiday_0_3", Utils.pref.getString("CountryList", ""));

        // Polls up to 100 times at 100 ms, about ten seconds, until the background fetch has
        // written pref "3"; if it never does, the assertions below fail.
        for (int i = 0; i < 100 && !Utils.pref.contains("3"); i++) {
            Thread.sleep(100);
        }
        // Runs what the fetch posted to the main looper before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each country pref holds its row index, then colon-separated name_date entries.
        assertEquals("0:Australia Day_2024-01-26", Utils.pref.getString("0", ""));
        // in the asked time range (2017-2030) and by start date
        assertEquals("3:New Year's Day_2024-01-01:Canada Day_2024-07-01", Utils.pref.getString("3", ""));

        // Back from settings must report that both the holiday and the country lists changed.
        Intent result = leave(a);
        assertTrue(result.getBooleanExtra("isUpdateHoliday", false));
        assertTrue(result.getBooleanExtra("isUpdateCountry", false));
        // the main screen loads them for its lists when settings hands back
        assertTrue(Utils.holidaysName.isEmpty());
        // Handing the result to the main screen loads the lists: three dates in all, Australia's
        // one plus Canada's two in range.
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, result);
        assertTrue(Utils.holidaysName.contains("Canada Day"));
        assertEquals(3, Utils.holidaysDate.size());
    }
}
