/*
 * Robolectric tests of the services screen, reached from the main slide menu or from ReceptionForm
 * when no services exist. rows() reads the services table through DatabaseManager. The UI is
 * driven through the name and price fields, the add, edit and cancel buttons, the long-press menu
 * and the confirm dialog. Each step is followed by idle(). The tests cover price parsing, the
 * paint flag, name checks against live rows, soft deletion, and the sort order stored after rows
 * are dragged.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a list row and picks an item of the context menu that opens, as a user does. */
    static void contextItem(AbsListView list, int row, int item) {
        // Idles first so the list has laid out its children. row is a child index among the
        // visible rows, which matches the position for these short lists.
        idle();
        list.getChildAt(row).performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    static void confirm(int button) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The rows of a query, each as its columns joined by "|", the rows joined by ";". */
    static String rows(String sql, String... args) {
        // Each open is matched by closeDatabase once the cursor is closed. NULL columns come back
        // as the text "null" through StringBuilder.append.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            if (s.length() > 0) s.append(';');
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : "").append(c.getString(i));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return s.toString();
    }

    static MainActivity openFromMenu(int item) throws Exception {
        // Signing in must come before the main activity starts.
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(item).performClick();
        idle();
        return main;
    }

    private static void type(Activity a, String name, String price) {
        ((EditText) a.findViewById(R.id.etServiceName)).setText(name);
        ((EditText) a.findViewById(R.id.etServicePrice)).setText(price);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addEditDeleteAndDragFromTheSlideMenu() throws Exception {
        MainActivity main = openFromMenu(R.id.lnMenuListServices);
        DragSortListView list = main.findViewById(R.id.lvServices);

        // "1 234,50" is stored as 1234.5: the space is dropped and the comma is read as the
        // decimal point.
        type(main, "Стрижка", "1 234,50");
        // The paint toggle is set before adding, so the new row stores paint 1 and shows an
        // activated icon.
        main.findViewById(R.id.imgPaint).performClick();
        main.findViewById(R.id.imgAddService).performClick();
        assertEquals("Стрижка|1234.5|1", rows("SELECT name, price, paint FROM services"));
        idle();
        assertEquals("1234.50", ((TextView) list.getChildAt(0).findViewById(R.id.tvServicePrice)).getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.imgServicePaint).isActivated());

        // Item 0 of the context menu is Изменить. It loads the row into the fields and shows the
        // edit button.
        contextItem(list, 0, 0); // Изменить
        assertEquals("Стрижка", ((EditText) main.findViewById(R.id.etServiceName)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgEditService).getVisibility());
        type(main, "Окрашивание", "2000");
        main.findViewById(R.id.imgEditService).performClick();
        assertEquals("Окрашивание|2000|1", rows("SELECT name, price, paint FROM services"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgAddService).getVisibility());

        type(main, "Укладка", "");
        main.findViewById(R.id.imgAddService).performClick();
        type(main, "Мелирование", "99.5");
        main.findViewById(R.id.imgAddService).performClick();
        idle();
        // The newest service shows in row 0, so the list reads Мелирование, Укладка, Окрашивание.
        assertEquals("99.50", ((TextView) list.getChildAt(0).findViewById(R.id.tvServicePrice)).getText().toString());

        // Dragged rows get their places stored when the screen goes.
        list.drop(0, 2);
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuHome).performClick();
        idle();
        assertEquals("Окрашивание|0;Укладка|1;Мелирование|2",
                rows("SELECT name, sort FROM services ORDER BY sort"));

        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuListServices).performClick();
        idle();
        list = main.findViewById(R.id.lvServices);
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        list.drop(0, 1);
        // After drop(0, 1), Мелирование is in row 2. The delete reloads the list while keeping the
        // unsaved drag order and closes the old cursor.
        contextItem(list, 2, 1); // Удалить
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", rows("SELECT del FROM services WHERE name = 'Мелирование'"));
        assertEquals(2, list.getAdapter().getCount());
        // The drag made before the delete is kept, and the replaced list's cursor is closed.
        assertEquals("Укладка|0;Окрашивание|1", rows("SELECT name, sort FROM services WHERE del = 0 ORDER BY sort"));
        assertTrue(shown.isClosed());
    }

    @Test
    public void receptionFormWithoutServicesOpensTheServicesScreen() throws Exception {
        StartTest.signIn(1);
        Intent intent = new Intent().putExtra("action", "add")
                .putExtra("y", 2030).putExtra("m", 5).putExtra("d", 14).putExtra("h", 10).putExtra("min", 0);
        Activity form = Robolectric.buildActivity(ReceptionForm.class, intent).setup().get();
        // With no services after sign-in, the form shows this link to the services screen.
        form.findViewById(R.id.tvNoServices).performClick();
        Activity services = StartTest.follow(form);
        idle();
        assertTrue(services.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ServicesFragment);
        type(services, "Маникюр", "800");
        services.findViewById(R.id.imgAddService).performClick();
        assertEquals("Маникюр|800", rows("SELECT name, price FROM services WHERE del = 0"));
    }

    @Test
    public void namesAreChecked() throws Exception {
        MainActivity main = openFromMenu(R.id.lnMenuListServices);
        DragSortListView list = main.findViewById(R.id.lvServices);

        type(main, "", "500");
        main.findViewById(R.id.imgAddService).performClick();
        // An empty name is refused with a toast.
        assertEquals("Введите название услуги", toast());
        type(main, "Стрижка", "500");
        main.findViewById(R.id.imgAddService).performClick();
        type(main, "Стрижка", "700");
        main.findViewById(R.id.imgAddService).performClick();
        assertEquals("Такая услуга уже есть", toast());
        // The unparsable price "abc" is stored as 0.
        type(main, "Укладка", "abc");
        main.findViewById(R.id.imgAddService).performClick();
        assertEquals("Стрижка|500;Укладка|0", rows("SELECT name, price FROM services ORDER BY _id"));

        // Editing keeps its own name, but may not take another service's name or an empty one.
        idle();
        // The same name on the same row passes, and the price becomes 600.
        contextItem(list, 0, 0);
        type(main, "Стрижка", "600");
        main.findViewById(R.id.imgEditService).performClick();
        contextItem(list, 0, 0);
        type(main, "Укладка", "600");
        main.findViewById(R.id.imgEditService).performClick();
        assertEquals("Такая услуга уже есть", toast());
        type(main, "", "600");
        main.findViewById(R.id.imgEditService).performClick();
        assertEquals("Введите название услуги", toast());
        // Cancel discards the refused edit, so the row keeps Стрижка 600.
        main.findViewById(R.id.imgCancelService).performClick();
        assertEquals("Стрижка|600;Укладка|0", rows("SELECT name, price FROM services ORDER BY _id"));

        // A deleted service's name is free again.
        contextItem(list, 1, 1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        type(main, "Укладка", "300");
        main.findViewById(R.id.imgAddService).performClick();
        assertEquals("Укладка|1;Укладка|0", rows("SELECT name, del FROM services WHERE name = 'Укладка' ORDER BY _id"));
    }
}
