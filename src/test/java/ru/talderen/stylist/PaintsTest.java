/*
 * Drives the paint screens under Robolectric. It covers the group list opened from the slide menu,
 * the Paints grid with its colour wheel, and the path by which a paint tapped in the grid is
 * passed back through the groups screen into a reception form. The private helpers wrap each view
 * action in idle() calls, so that adapter reloads, toasts and started activities have run before
 * the next assertion reads the UI. download() seeds the paints table and the type option as a
 * finished catalog download would, so the tests never touch the network but still exercise the
 * code that reads that data. Tests share state only through the database and OptionsBase.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ServicesTest.confirm;
import static ru.talderen.stylist.ServicesTest.contextItem;
import static ru.talderen.stylist.ServicesTest.idle;
import static ru.talderen.stylist.ServicesTest.rows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaintsTest {

    /** What GetColors stores: the rebuilt paints table and the list of types. */
    private static void download() {
        // Three paints over two types. The fifth column is the stand order within a type, so in
        // the first type 101 comes before 102. Sorted by name, "5/0 Шатен" comes first, because
        // '5' precedes '8'.
        String[][] paints = {{"101", "#D2B48C", "Estel", "8/0 Светло-русый", "1"},
                {"102", "#5A3A22", "Estel", "5/0 Шатен", "2"}, {"201", "#F5DEB3", "Wella", "10/3 Блонд", "1"}};
        // Columns and values are passed as alternating pairs after the table name.
        for (String[] p : paints) StartTest.insert("paints", "id_site", p[0], "color", p[1], "type", p[2], "name", p[3], "sort", p[4]);
        // The tests rely on this order: the first type is at position 0 of the downloaded group
        // list and the second type is at position 1.
        OptionsBase.putString("paintsInternet", "[\"Estel\",\"Wella\"]");
    }

    /**
     * Idles first so the list has attached its rows, since getChildAt only returns attached
     * children. Idles again so that whatever the click started or posted has run.
     */
    private static void tap(AbsListView list, int position) {
        idle();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Position counts attached children, so it matches the adapter position only while the list is
     * not scrolled.
     */
    private static String cell(AbsListView list, int position, int id) {
        idle();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, so only code that reads the field when a button
     * is clicked sees it.
     */
    private static void name(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the listener synchronously; the idle afterwards drains anything the
     * listener posted.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Down, move and up at one point with one time stamp, so a view that takes its value from the
     * touch position gets that point and no drag distance.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    /**
     * Turns an intent captured from getNextStartedActivity into a running activity of the class
     * its component names; setup() takes it through create, start and resume.
     */
    private static Activity launch(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Depth-first search for the first view of the given type whose text equals text. Matching
     * views are cast to TextView, so type must be TextView or a subclass such as CheckBox.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && ((TextView) v).getText().toString().equals(text)) return v;
        // The instanceof check in the loop condition ends the recursion at leaf views without a
        // separate branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        // null when nothing in the subtree matches; callers either click the result or compare it
        // with null.
        return null;
    }

    @Test
    public void paintGroupsFromTheSlideMenu() throws Exception {
        MainActivity main = ServicesTest.openFromMenu(R.id.lnMenuPaintGroups);
        AbsListView internet = main.findViewById(R.id.listPaintInternet), user = main.findViewById(R.id.listPaintUser);
        // Before any download, the list of downloaded groups is empty.
        assertEquals(0, internet.getAdapter().getCount());

        // The download icon runs GetColors; its result reloads the downloaded groups.
        click(main, R.id.imgDownload);
        // The intent is kept so both results below are delivered to the same request.
        Intent getColors = shadowOf(main).getNextStartedActivity();
        assertEquals(GetColors.class.getName(), getColors.getComponent().getClassName());
        // Backed out of: nothing was downloaded, so nothing opens.
        shadowOf(main).receiveResult(getColors, Activity.RESULT_CANCELED, null);
        idle();
        // No toast at all shows that the cancel branch reports nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The data is seeded before the OK result, because that result is what makes the screen
        // reload its groups.
        download();
        shadowOf(main).receiveResult(getColors, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("Краски загружены", ShadowToast.getTextOfLatestToast());
        // Row 1 is the second type, following the order stored by download().
        assertEquals("Wella", cell(internet, 1, R.id.tvGroupName));

        // A name made only of spaces is refused like an empty one.
        name(main, R.id.etNameGroup, "  ");
        click(main, R.id.imgAddPaintGroup);
        assertEquals("Введите название палитры", ShadowToast.getTextOfLatestToast());
        // The first add succeeds; the same name a second time is refused as a duplicate, and the
        // list still holds only one group.
        name(main, R.id.etNameGroup, "Мои краски");
        click(main, R.id.imgAddPaintGroup);
        name(main, R.id.etNameGroup, "Мои краски");
        click(main, R.id.imgAddPaintGroup);
        assertEquals("Такая палитра уже есть", ShadowToast.getTextOfLatestToast());
        assertEquals("Мои краски", cell(user, 0, R.id.tvGroupName));

        // Context item 0 loads the group's name back into the entry field for editing.
        contextItem(user, 0, 0); // Изменить
        assertEquals("Мои краски", ((EditText) main.findViewById(R.id.etNameGroup)).getText().toString());
        name(main, R.id.etNameGroup, "Мои");
        click(main, R.id.imgEditPaintGroup);
        // The rename reaches the stored row, not only the shown one. As the expected strings in
        // these tests show, rows() joins columns with '|' and rows with ';'.
        assertEquals("Мои", rows("SELECT name FROM paint_groups_user WHERE del = 0"));
        assertEquals("Мои", cell(user, 0, R.id.tvGroupName));

        // Tapping a downloaded group opens Paints with action "paint", type "internet" and the
        // group's name.
        tap(internet, 1);
        Intent paints = shadowOf(main).getNextStartedActivity();
        assertEquals(Paints.class.getName(), paints.getComponent().getClassName());
        assertEquals("paint|internet|Wella", paints.getStringExtra("action") + "|"
                + paints.getStringExtra("type_paint") + "|" + paints.getStringExtra("group_paint"));
        // A user group opens as type "user" with its own name.
        tap(user, 0);
        paints = shadowOf(main).getNextStartedActivity();
        assertEquals("user|Мои", paints.getStringExtra("type_paint") + "|" + paints.getStringExtra("group_paint"));

        // Deleting a group (class 9) deletes its paints too.
        StartTest.insert("paints_user", "id_group", 1, "name", "Рыжий", "color", "#B7410E");
        // Context item 1 deletes the group once the confirmation dialog is accepted.
        contextItem(user, 0, 1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Both the group and its paint are kept as rows but marked del 1, and updated stays 0 on
        // each.
        assertEquals("1|0;1|0", rows("SELECT del, updated FROM paint_groups_user UNION ALL SELECT del, updated FROM paints_user"));
        // The list leaves out deleted groups.
        assertEquals(0, user.getAdapter().getCount());
    }

    @Test
    public void ownPaintsWithTheColourWheel() throws Exception {
        MainActivity main = ServicesTest.openFromMenu(R.id.lnMenuPaintGroups);
        name(main, R.id.etNameGroup, "Мои");
        click(main, R.id.imgAddPaintGroup);
        // Opening the new user group leads to a Paints screen where the add-paint panel is shown.
        tap(main.<AbsListView>findViewById(R.id.listPaintUser), 0);
        Activity a = StartTest.follow(main);
        idle();
        AbsListView grid = a.findViewById(R.id.gvPaints);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlAddPaint).getVisibility());

        // The wheel: a touch on its ring at the right is pure red; the bars then lower saturation
        // and value.
        click(a, R.id.tvGetColor);
        ColorPicker picker = a.findViewById(R.id.colorPicker);
        // r is half the picker's width, so the point (1.9r, r) lies near the right edge at
        // mid-height, on the hue ring.
        float r = picker.getWidth() / 2f;
        touch(picker, 1.9f * r, r);
        assertEquals(Color.RED, picker.getColor());
        View saturation = a.findViewById(R.id.SaturationBar), value = a.findViewById(R.id.valueBar);
        touch(saturation, saturation.getWidth() * 0.8f, saturation.getHeight() / 2f);
        touch(value, value.getWidth() * 0.3f, value.getHeight() / 2f);
        int picked = picker.getColor();
        // Lowering saturation lifts green and blue equally above 0, and lowering value pulls red
        // below 255. Only this shape is checked, not exact numbers.
        assertTrue(Color.red(picked) < 255 && Color.green(picked) > 0 && Color.green(picked) == Color.blue(picked));
        // OK closes the colour dialog and keeps the picked colour for the paint being added.
        click(a, R.id.imgColorOk);
        assertEquals(View.GONE, a.findViewById(R.id.rlColorDialog).getVisibility());
        name(a, R.id.etColorName, "Рыжий");
        click(a, R.id.imgAddPaint);
        // The stored colour is the picked one as six upper-case hex digits; masking with 0xFFFFFF
        // drops alpha, so 0xFF993D3D would become #993D3D.
        String hex = String.format("#%06X", picked & 0xFFFFFF);
        assertEquals("1|Рыжий|" + hex, rows("SELECT id_group, name, color FROM paints_user"));
        // The grid tile shows the colour with full alpha, hence picked | 0xFF000000.
        assertEquals(picked | 0xFF000000, ((ColorDrawable) grid.getChildAt(0).findViewById(R.id.tvPaintColor).getBackground()).getColor());

        // No colour picked: near-white; a colour chosen and then cancelled is not taken.
        click(a, R.id.tvGetColor);
        touch(picker, 1.9f * r, r);
        // The wheel was touched, but Cancel keeps the touched red out of the next paint.
        click(a, R.id.imgColorCancel);
        name(a, R.id.etColorName, "Белый");
        // The first add of "Белый" succeeds; the second one below is refused.
        click(a, R.id.imgAddPaint);
        name(a, R.id.etColorName, "Белый");
        click(a, R.id.imgAddPaint);
        assertEquals("Такая краска уже есть", ShadowToast.getTextOfLatestToast());
        name(a, R.id.etColorName, "");
        click(a, R.id.imgAddPaint);
        // An empty name gets its own message, separate from the duplicate one.
        assertEquals("Введите название краски", ShadowToast.getTextOfLatestToast());
        // With the pick cancelled, the paint is stored with the default #FEFFFF rather than the
        // red that was touched.
        assertEquals("#FEFFFF", rows("SELECT color FROM paints_user WHERE name = 'Белый'"));

        // Editing loads the paint; it may keep its own name but not take another paint's.
        contextItem(grid, 0, 0);
        assertEquals("Рыжий", ((EditText) a.findViewById(R.id.etColorName)).getText().toString());
        // While editing, the edit button is shown; after the successful save below, the add button
        // returns.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgEditPaint).getVisibility());
        name(a, R.id.etColorName, "Белый");
        click(a, R.id.imgEditPaint);
        // Taking another paint's name is refused; keeping "Рыжий" on the same paint passes, so the
        // duplicate check leaves out the paint being edited.
        assertEquals("Такая краска уже есть", ShadowToast.getTextOfLatestToast());
        name(a, R.id.etColorName, "Рыжий");
        click(a, R.id.imgEditPaint);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgAddPaint).getVisibility());
        contextItem(grid, 0, 0);
        click(a, R.id.tvGetColor);
        // (0.1r, r) lies on the ring's left side, the hue opposite red, so blue outweighs red.
        touch(picker, 0.1f * r, r);
        int edited = picker.getColor();
        assertTrue(Color.blue(edited) > Color.red(edited));
        click(a, R.id.imgColorOk);
        name(a, R.id.etColorName, "Медный");
        click(a, R.id.imgEditPaint);
        // The new name and colour land on the same row. The rows are ordered by _id, so the edited
        // paint comes first, and updated stays 0 on both.
        assertEquals("Медный|" + String.format("#%06X", edited & 0xFFFFFF) + "|0;Белый|#FEFFFF|0",
                rows("SELECT name, color, updated FROM paints_user ORDER BY _id"));

        contextItem(grid, 1, 1); // Удалить (class 10)
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Deleting marks del on the row, and the grid drops it, leaving one paint.
        assertEquals("1", rows("SELECT del FROM paints_user WHERE name = 'Белый'"));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aSortAfterTheGroupArrowsKeepsTheGroupShown() throws Exception {
        StartTest.signIn(1);
        download();
        // Paints is launched directly on the first downloaded group for a signed-in user.
        Activity paints = launch(new Intent(RuntimeEnvironment.getApplication(), Paints.class)
                .putExtra("type_paint", "internet").putExtra("group_paint", "Estel"));
        idle();
        // Back from a catalog download, the arrows walk the downloaded groups.
        paints.getFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(7, Activity.RESULT_OK, new Intent());
        click(paints, R.id.btGroup_next);
        click(paints, R.id.tvSortName);
        // Next moved to the second group. Sorting afterwards must reload that group, not the one
        // the screen was launched with.
        assertEquals("Wella", ((TextView) paints.findViewById(R.id.tvNameGroup)).getText().toString());
        assertEquals("10/3 Блонд", cell(paints.findViewById(R.id.gvPaints), 0, R.id.tvPaintName));
    }

    @Test
    public void receptionFormGetsTheTappedPaintInEitherSort() throws Exception {
        StartTest.signIn(1);
        download();
        // The service is flagged with paint 1; the form adds a reception at a fixed date and time.
        StartTest.insert("services", "name", "Окрашивание", "price", 2500, "paint", 1, "sort", 1);
        Intent add = new Intent().putExtra("action", "add")
                .putExtra("y", 2030).putExtra("m", 5).putExtra("d", 14).putExtra("h", 10).putExtra("min", 0);
        Activity form = Robolectric.buildActivity(ReceptionForm.class, add).setup().get();
        // The service is ticked first, then the "+ краска" link in the form is clicked.
        find(form.getWindow().getDecorView(), CheckBox.class, "Окрашивание").performClick();
        find(form.getWindow().getDecorView(), TextView.class, "+ краска").performClick();

        Intent toGroups = shadowOf(form).getNextStartedActivity();
        Activity groups = launch(toGroups);
        idle();
        // The form starts the groups screen in getPaint mode; launch() makes that intent a real
        // activity, so its own result can be followed.
        assertEquals("getPaint", toGroups.getStringExtra("action"));
        tap(groups.<AbsListView>findViewById(R.id.listPaintInternet), 0);
        Intent toPaints = shadowOf(groups).getNextStartedActivity();
        Activity paints = launch(toPaints);
        idle();
        AbsListView grid = paints.findViewById(R.id.gvPaints);
        assertEquals("Estel", ((TextView) paints.findViewById(R.id.tvNameGroup)).getText().toString());

        // The stand order first; "by name" is stored and reorders the group.
        assertEquals("8/0 Светло-русый", cell(grid, 0, R.id.tvPaintName));
        click(paints, R.id.tvSortName);
        assertEquals("name", OptionsBase.getString("paint_sort", ""));
        assertEquals("5/0 Шатен", cell(grid, 0, R.id.tvPaintName));

        tap(grid, 0);
        // In this mode, a tap returns the paint instead of editing it: Paints finishes at once.
        assertTrue(paints.isFinishing());
        Intent picked = shadowOf(paints).getResultIntent();
        // The result holds the row id, 2, because "5/0 Шатен" was the second paint inserted; it
        // does not hold the catalogue code.
        assertEquals(2L, picked.getLongExtra("id_paint", 0));
        assertEquals("internet", picked.getStringExtra("type_paint"));

        // Results are handed up by hand. The groups screen finishes and forwards the pick with a
        // non-zero service_id, and that result then goes to the form.
        shadowOf(groups).receiveResult(toPaints, Activity.RESULT_OK, picked);
        assertTrue(groups.isFinishing());
        Intent chosen = shadowOf(groups).getResultIntent();
        assertNotEquals(0, chosen.getIntExtra("service_id", 0));
        shadowOf(form).receiveResult(toGroups, Activity.RESULT_OK, chosen);
        // The form shows the paint as "group - name" and, separately, its catalogue code 102
        // rather than the row id 2.
        assertTrue(find(form.getWindow().getDecorView(), TextView.class, "Estel - 5/0 Шатен") != null);
        assertTrue(find(form.getWindow().getDecorView(), TextView.class, "102") != null);
    }
}
