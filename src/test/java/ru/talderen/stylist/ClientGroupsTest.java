/*
 * Robolectric tests of the client groups screen, opened from the slide menu of MainActivity. Each
 * action types into etGroupName and presses a button, or opens a row's context menu and picks an
 * entry. The test then compares names(), the stored order of groups not deleted, and the toasts
 * and rows shown.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ClientsTest.*;

import android.widget.*;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** ClientsGroupsFragment from the slide menu: add, rename, delete, drag and open a group. */
@RunWith(RobolectricTestRunner.class)
public class ClientGroupsTest {

    static String names() {
        // Ordered by sort and then name, so the joined string follows the order in which the
        // groups are stored.
        return value("SELECT group_concat(name, ',') FROM (SELECT name FROM clients_groups WHERE del = 0 ORDER BY sort, name)");
    }

    /**
     * Fills the name field, presses the add or edit button, and runs the posted work so any toast
     * or list refresh has happened before the next check.
     */
    static void type(MainActivity main, String name, int button) {
        ((EditText) main.findViewById(R.id.etGroupName)).setText(name);
        main.findViewById(button).performClick();
        idle();
    }

    /** Long-presses a group row: the list's context menu carries the row's id. */
    static void menu(ListView list, int position, int title) {
        // row() is called for its idle(), so the list has laid out its children and getChildAt
        // does not return null.
        row(list, position, R.id.tvGroupName);
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        pick(title);
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() throws Exception {
        MainActivity main = main();
        // Вера belongs to group 2, "Коллеги", which is why row 1 shows a client count of 1.
        long vera = client("Вера", "Смирнова", 2, "");
        ListView list = open(main, R.id.lnMenuClientsGroups, R.id.lvGroups);
        assertEquals("1", row(list, 1, R.id.tvClientCount));

        // "Семья" already exists, so it is refused with the duplicate-name toast.
        type(main, "Семья", R.id.imgAdd);
        assertEquals(main.getString(R.string.clients_groups_isset_groups), ShadowToast.getTextOfLatestToast());
        type(main, "", R.id.imgAdd);
        assertEquals(main.getString(R.string.no_empty_name_clients_groups), ShadowToast.getTextOfLatestToast());
        type(main, "Друзья", R.id.imgAdd);
        assertEquals("Друзья,Семья,Коллеги", names());

        // Rename: a name of another group is refused.
        menu(list, 1, R.string.edit);
        // Row 1 is "Семья", and choosing edit loads its name into the field.
        assertEquals("Семья", ((EditText) main.findViewById(R.id.etGroupName)).getText().toString());
        type(main, "Коллеги", R.id.imgEdit);
        assertEquals(main.getString(R.string.clients_groups_isset_groups), ShadowToast.getTextOfLatestToast());
        type(main, "Родные", R.id.imgEdit);
        assertEquals("Друзья,Родные,Коллеги", names());

        // Delete (class 15): the group and its clients.
        menu(list, 2, R.string.delete);
        confirm();
        assertEquals("Друзья,Родные", names());
        // Deleting "Коллеги" also marks its client Вера as deleted.
        assertEquals("1", value("SELECT del FROM clients WHERE _id = " + vera));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aDroppedGroupKeepsItsPlaceAndOpensItsClients() throws Exception {
        MainActivity main = main();
        DragSortListView list = (DragSortListView) open(main, R.id.lnMenuClientsGroups, R.id.lvGroups);
        type(main, "Арт", R.id.imgAdd);
        type(main, "Юг", R.id.imgAdd);
        assertEquals("Арт", row(list, 0, R.id.tvGroupName));
        // After this drop the rows read Арт, Семья, Юг, Коллеги, the same order names() later
        // shows after Дом.
        list.drop(2, 1);
        assertEquals("Юг", row(list, 2, R.id.tvGroupName));
        // A group added after a drag keeps the dragged order; so does a drag after a pause.
        type(main, "Дом", R.id.imgAdd);
        assertEquals("Дом,Арт,Семья,Юг,Коллеги", names());
        main.getFragmentManager().findFragmentById(R.id.content_frame).onPause();
        // From Дом, Арт, Семья, Юг, Коллеги, moving row 2 to position 1 gives Дом, Семья, Арт, Юг,
        // Коллеги.
        list.drop(2, 1);

        // Leaving the screen stores the order that was shown; a tap opens the tapped group.
        shadowOf(list).performItemClick(3);
        idle();
        assertEquals("Дом,Семья,Арт,Юг,Коллеги", names());
        assertEquals("Юг", text(main, R.id.tvGroupClients));
    }
}
