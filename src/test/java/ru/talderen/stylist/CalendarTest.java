/*
 * Robolectric tests of the calendar grids: booking counts per day and per month, work, free and
 * special days from the work cycle and from hand marks, opening a day or a month, and cell
 * recycling in AdapterCalendar. Most helpers come from ReceptionsTest: setUp, reception, open, t,
 * day, idle and app. may() opens May 2030 through CalendarController with the getMonth action.
 * cell() builds a cell afresh from the grid's adapter, and kinds() reads each cell's background
 * colour back to a colour resource name. Options are written through OptionsBase, and may() is
 * called again after each change, so every check looks at a newly built grid.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.talderen.stylist.ReceptionsTest.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import ru.talderen.stylist.adapters.AdapterCalendar;
import ru.talderen.stylist.holders.HolderCalendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** May 2030 as the balance screen opens it; the 1st is a Wednesday, so day d is at grid position 8 + d. */
    static CalendarController may() {
        // Month 4 is May, because months in the extras are 0-based.
        return open(CalendarController.class, new Intent().putExtra("action", "getMonth").putExtra("year", 2030).putExtra("month", 4));
    }

    static View cell(Activity a, int position) {
        GridView grid = a.findViewById(R.id.gridView1);
        // The cell is built with a null convertView, so it never reuses a view on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** work, free or special for each of May's days. */
    static String kinds(Activity a, int... days) {
        StringBuilder s = new StringBuilder();
        for (int d : days) {
            // The offset follows the rule above: 1 May is at position 9 and 15 May at 23. The
            // background must be a plain ColorDrawable.
            int color = ((ColorDrawable) cell(a, 8 + d).getBackground()).getColor();
            for (int id : new int[]{R.color.work, R.color.free, R.color.special}) {
                // A colour matching none of the three adds nothing, so a mismatch shows up as a
                // shorter string.
                if (app().getColor(id) == color) s.append(s.length() > 0 ? " " : "").append(app().getResources().getResourceEntryName(id));
            }
        }
        return s.toString();
    }

    @Test
    public void monthCountsBookingsShowsTheWorkCycleAndOpensADay() throws Exception {
        // setUp returns the id of a client that can take receptions.
        long client = setUp();
        // Two work days and two free days from 3 May; 1 and 2 May fall in the cycle before it.
        OptionsBase.putString("date_work", "03.05.2030");
        // 15 May gets a normal booking, a no-show, a deleted booking and one with client -1.
        reception(client, "2030-05-15 10:00:00", "2030-05-15 11:00:00");
        reception(client, "2030-05-15 12:00:00", "2030-05-15 13:00:00", "status_come", 0);
        reception(client, "2030-05-15 16:00:00", "2030-05-15 17:00:00", "del", 1);
        reception(-1, "2030-05-15 14:00:00", "2030-05-15 15:00:00");
        CalendarController month = may();
        // The header reads the month and year, and cell 9 is day 1.
        assertEquals("Май 2030 1", t(month, R.id.tvDate) + " " + t(cell(month, 9), R.id.tvDay));
        // The cycle runs 3 and 4 work, 5 and 6 free, 7 work. The 1st and 2nd are the free half of
        // the cycle before.
        assertEquals("free free work work free free work", kinds(month, 1, 2, 3, 4, 5, 6, 7));
        View day = cell(month, 8 + 15);
        // By default only the normal booking is counted. The -1 booking shows lnPrivate instead.
        assertEquals("1", t(day, R.id.tvClients));
        assertEquals(View.VISIBLE, day.findViewById(R.id.lnPrivate).getVisibility());
        // No-shows count only with violatorCalendar.
        OptionsBase.putBoolean("violatorCalendar", true);
        // With the option on, the no-show is counted as well, giving 2. The deleted booking and
        // the -1 booking still are not.
        assertEquals("2", t(cell(may(), 8 + 15), R.id.tvClients));

        ((GridView) month.findViewById(R.id.gridView1)).performItemClick(day, 8 + 15, 0);
        // follow returns the activity the click started.
        Activity reception = StartTest.follow(month);
        assertEquals("15 мая 2030 (Ср)", t(reception, R.id.tvDate));
        assertEquals(View.GONE, reception.findViewById(R.id.tvAlertHome).getVisibility());
        // 15 May is a work day of the cycle (13 and 14 free, 15 and 16 work), so the alert is
        // hidden. 5 May is free, so it shows.
        assertEquals(View.VISIBLE, day(2030, 4, 5).findViewById(R.id.tvAlertHome).getVisibility());
    }

    @Test
    public void yearCountsBookingsPerMonthAndOpensAMonth() throws Exception {
        long client = setUp();
        int next = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // With hand marks on, the grid has a long-press listener, tested below for the year view.
        OptionsBase.putInt("typeGraph", OptionsFragment.GraphHand);
        reception(client, next + "-03-02 10:00:00", next + "-03-02 11:00:00");
        reception(client, next + "-03-20 10:00:00", next + "-03-20 11:00:00");
        MainActivity main = (MainActivity) StartTest.start();
        // The year view is reached through the side menu, then the looper is idled.
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuYear).performClick();
        idle();
        assertEquals("Год", t(main, R.id.actionbar_title));
        main.findViewById(R.id.btDate_next).performClick();
        assertEquals(String.valueOf(next), t(main, R.id.tvDate));
        // In the year grid, position 2 is March. It shows two bookings.
        View march = cell(main, 2);
        assertEquals("Март 2", t(march, R.id.tvDay) + " " + t(march, R.id.tvClients));
        // A long press on a month marks no day.
        GridView grid = main.findViewById(R.id.gridView1);
        // A long press on a month cell writes no row to free_days.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(main, 8), 8, 0);
        assertNull(value("SELECT date FROM free_days"));
        ((GridView) main.findViewById(R.id.gridView1)).performItemClick(march, 2, 0);
        Activity month = StartTest.follow(main);
        month.findViewById(R.id.btDate_next).performClick();
        // The month opened from March moves on to April.
        assertEquals("Апрель " + next, t(month, R.id.tvDate));
    }

    @Test
    public void longPressMarksDaysWhereTheGraphTakesHandMarks() {
        setUp();
        OptionsBase.putString("date_work", "03.05.2030");
        // The work cycle alone: no long press.
        assertNull(((GridView) may().findViewById(R.id.gridView1)).getOnItemLongClickListener());

        OptionsBase.putInt("typeGraph", OptionsFragment.GraphXXandHand);
        CalendarController month = may();
        GridView grid = month.findViewById(R.id.gridView1);
        View third = cell(month, 8 + 3);
        // Each press on 3 May moves work to free, free to special and special back to work. The
        // del column of free_days holds 0, 2, then 1.
        for (String kind : new String[]{"free 0", "special 2", "work 1"}) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, third, 8 + 3, 0);
            assertEquals(kind, kinds(may(), 3) + " " + value("SELECT del FROM free_days WHERE date = '2030-05-03'"));
        }
        // 5 May is free in the cycle, so a single press makes it special.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(month, 8 + 5), 8 + 5, 0);
        assertEquals("free free work work special", kinds(may(), 1, 2, 3, 4, 5));

        // Marked by hand only: unmarked days are work days.
        OptionsBase.putInt("typeGraph", OptionsFragment.GraphHand);
        // By hand only, 3 May is back to work after three presses, and 5 May stays special.
        assertEquals("work work work work special", kinds(may(), 1, 2, 3, 4, 5));
        OptionsBase.putInt("typeGraph", OptionsFragment.GraphXX);
        // Cycle only, hand marks are ignored, so 5 May is free again.
        assertEquals("free free work work free", kinds(may(), 1, 2, 3, 4, 5));
    }

    static HolderCalendar holder(AdapterCalendar cells, String id, String day, int type, int clients) {
        HolderCalendar h = new HolderCalendar();
        h.id = id;
        h.day = day;
        h.type = type;
        h.clients_count = clients;
        // The holder is registered under its id, and positions follow the order of adding.
        cells.addNewValue(id, h);
        return h;
    }

    @Test
    public void aRecycledCellShowsItsOwnDayAndStyle() {
        setUp();
        CalendarController month = may();
        GridView grid = month.findViewById(R.id.gridView1);
        // This adapter is separate from the grid's and filled only by holder().
        AdapterCalendar cells = new AdapterCalendar(month);
        holder(cells, "2030-05", "Май", 7, 2);
        holder(cells, "2030-06-01", "1", 5, 0);
        // A month cell of type 7 is built, then handed back as convertView for the type 5 day.
        View row = cells.getView(0, null, grid);
        // A month cell of the year view, recycled for a plain day of the next month.
        View day = cells.getView(1, row, grid);
        // Recycling resets the height and the tvDay width to WRAP_CONTENT rather than keeping the
        // month cell's sizes.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, day.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, day.findViewById(R.id.tvDay).getLayoutParams().width);
        // New counts under the same key are shown.
        holder(cells, "2030-06-01", "1", 5, 3);
        // Adding again under the same key replaces the holder, and the recycled view shows the new
        // count.
        assertEquals("3", t(cells.getView(1, day, grid), R.id.tvClients));
    }
}
