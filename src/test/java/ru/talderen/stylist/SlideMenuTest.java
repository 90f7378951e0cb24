/*
 * Checks the slide-out menu on the main screen. The test signs in past the wizard, opens
 * MainActivity through StartTest, and clicks each menu entry in turn. Every click must close the
 * menu and leave the expected fragment in the content frame. The options written by
 * StartTest.signIn must be stored before StartTest.start is called, since they decide which screen
 * the launch reaches. The entries that leave the main screen are checked last, by the intent each
 * one starts.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talderen.stylist.helpers.Helper;

@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

    /**
     * Each pair is a menu view id and the fragment class expected in content_frame after its
     * click. Each click starts from the screen the previous entry left. Year and Calendar both
     * expect CalendarFragment.
     */
    static final Object[][] ITEMS = {
            {R.id.lnMenuClients, ClientsFragment.class},
            {R.id.lnMenuClientsGroups, ClientsGroupsFragment.class},
            {R.id.lnMenuWaitingList, WaitingListFragment.class},
            {R.id.lnMenuClientsAbsenceList, ClientsAbsenceFragment.class},
            {R.id.lnMenuClientsViolatorList, ClientsViolatorFragment.class},
            {R.id.lnMenuYear, CalendarFragment.class},
            {R.id.lnMenuCalendar, CalendarFragment.class},
            {R.id.lnMenuReception, ReceptionFragment.class},
            {R.id.lnMenuListServices, ServicesFragment.class},
            {R.id.lnMenuPaintGroups, PaintGroupsFragment.class},
            {R.id.lnMenuUser, UserFragment.class},
            {R.id.lnMenuAbout, AboutFragment.class},
            {R.id.lnMenuNotificationCenter, NotificationCenterFragment.class},
            {R.id.lnMenuOptions, OptionsFragment.class},
            {R.id.lnMenuPermissions, PermissionsFragment.class},
            {R.id.lnMenuDonate, DonateFragment.class},
            {R.id.lnMenuBalance, BalanceFragment.class},
            {R.id.lnMenuStatistics, GraphFrame.class},
            {R.id.lnMenuDelivery, DeliverySMSFragment.class},
            {R.id.lnMenuHome, MainStatistic.class},
    };

    @Test
    public void everyItemOpensItsScreen() throws Exception {
        // project_start 1 marks the wizard as done, so start reaches MainActivity rather than
        // Help.
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        // As the set-up wizard does: with no group at all, Clients sends the user to Groups.
        new Helper(main).insertDefaultGroupsClients();
        for (Object[] item : ITEMS) {
            main.findViewById(R.id.imgMenu).performClick();
            assertTrue(main.menu.isMenuShowing());
            main.findViewById((Integer) item[0]).performClick();
            // Draining the main looper runs the queued fragment switch and menu closing before the
            // checks read them.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(main.menu.isMenuShowing());
            assertEquals(item[1], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        // The items that hand on to another screen instead of switching the content.
        main.findViewById(R.id.lnShare).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.lnRating).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.imgDownload).performClick();
        // Download starts GetColors as a new activity, which follow launches from the recorded
        // intent.
        assertTrue(StartTest.follow(main) instanceof GetColors);
    }
}
