/*
 * Robolectric tests of the drawer header's account form, and of UserManager called directly. The
 * first test drives the header like a user: it presses add, done, edit and delete, then checks the
 * spinner and the stored names after each step. The other tests call add, edit, update, delete and
 * the current-user getters and check the stored entries. The click helper idles the main looper so
 * that posted work finishes before the asserts run.
 */
package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Accounts in the drawer header, and the UserManager rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends TestSupport.AppTest {
    /**
     * The header of the opened activity's navigation view. The first test sets it before the
     * helpers use it.
     */
    private View header;

    private void click(int id) {
        header.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types a name and a password, selects registration-system position rg and presses done, as a
     * user saving the form would.
     */
    private void fill(String name, String pass, int rg) {
        ((EditText) header.findViewById(R.id.ntrip_username)).setText(name);
        ((EditText) header.findViewById(R.id.ntrip_password)).setText(pass);
        ((Spinner) header.findViewById(R.id.registration_system_sp)).setSelection(rg);
        click(R.id.fab_uname_done);
    }

    @Test
    public void headerAddsEditsAndDeletesAccounts() {
        MainActivity activity = open();
        header = ((NavigationView) activity.findViewById(R.id.drawer_navview)).getHeaderView(0);
        Spinner users = header.findViewById(R.id.ntrip_spinner_username);
        UserManager um = new UserManager(activity);
        // With no accounts stored, the spinner shows the enter-user prompt.
        assertEquals(activity.getString(R.string.sbc_usr_enteruser), users.getSelectedItem());

        click(R.id.fab_uname_add);
        // An empty name is refused with a toast, and nothing is stored.
        fill("", "secret", 0);
        assertEquals(activity.getString(R.string.users_incorr_norp), ShadowToast.getTextOfLatestToast());
        assertTrue(um.getUserNames().isEmpty());

        fill("ivan_petrenko", "ivan2026", 0);
        click(R.id.fab_uname_add);
        // The newly saved second account becomes both the selected and the current one, with
        // registration position 1.
        fill("olena_k", "olena2026", 1);
        assertEquals(2, users.getCount());
        assertEquals("olena_k", users.getSelectedItem());
        assertEquals(1, um.getCurrentUser());
        assertEquals(1, um.getCurrentUserRegistration());

        users.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, um.getCurrentUser());
        click(R.id.fab_uname_edit);
        assertEquals("ivan_petrenko", ((EditText) header.findViewById(R.id.ntrip_username)).getText().toString());
        // Saving the edit renames the first entry in place, so it stays ahead of the second.
        fill("ivan_p", "ivan2026", 0);
        assertEquals(Arrays.asList("ivan_p", "olena_k"), um.getUserNames());

        click(R.id.fab_uname_edit);
        // Deleting the entry being edited leaves the other account selected.
        click(R.id.fab_uname_del);
        assertEquals(Arrays.asList("olena_k"), um.getUserNames());
        assertEquals("olena_k", users.getSelectedItem());
    }

    @Test
    public void addRefusesTheSameNameAndRegistrationOnly() {
        UserManager um = new UserManager(app);
        assertTrue(um.add("ivan", "p1", "", 0, 0));
        // A duplicate needs the same name and the same registration. The second call fails with
        // the error text prefixed by the registration system's name. The same name under
        // registration 1 is accepted, and the first entry keeps its password.
        assertFalse(um.add("ivan", "p2", "", 0, 0));
        assertEquals(app.getString(R.string.reg_regsystem_spider) + " : " + app.getString(R.string.users_eserexists),
                um.errorGetDescription());
        assertTrue(um.add("ivan", "p3", "", 0, 1));
        assertEquals(Arrays.asList("ivan", "ivan"), um.getUserNames());
        assertEquals("p1", um.getAtPassword(0));
    }

    @Test
    public void editReplacesTheEntryWithoutTokenAndIdAndMakesItCurrentAndUpdateFillsThemIn() {
        UserManager um = new UserManager(app);
        um.add("olena_k", "olena2026", "token", 7, 1);
        um.add("ivan", "p", "", 0, 0);
        // edit drops the stored token and id keys and makes the entry current.
        assertTrue(um.edit(0, "olena", "new", 0));
        JSONObject e = um.getUsersFromSP().optJSONObject(0);
        assertEquals("olena|new|0", e.optString("un") + "|" + e.optString("pw") + "|" + e.optInt("rg"));
        assertFalse(e.has("ut") || e.has("id"));
        assertEquals(0, um.getCurrentUser());

        // as a login does: true once saved, and no toast
        int toasts = ShadowToast.shownToastCount();
        // An update with an empty password keeps the stored one and writes the new token and id.
        assertTrue(um.update("olena", "", "token2", 9, 0));
        e = um.getUsersFromSP().optJSONObject(0);
        assertEquals("new|token2|9", e.optString("pw") + "|" + e.optString("ut") + "|" + e.optInt("id"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteShiftsLaterEntriesAndMakesTheFirstCurrent() {
        UserManager um = new UserManager(app);
        um.add("a", "1", "", 0, 0);
        um.add("b", "2", "", 0, 0);
        um.add("c", "3", "", 0, 1);
        // The last account added is the current one.
        assertEquals(2, um.getCurrentUser());
        um.delete(1);
        assertEquals(Arrays.asList("a", "c"), um.getUserNames());
        assertEquals("3", um.getAtPassword(1));
        // Deleting an entry shifts later entries down one index and makes the first entry current.
        assertEquals("a", um.getUsernameOfCurrentUser());
        um.delete(0);
        um.delete(0);
        // With every entry deleted, there are no current credentials.
        assertNull(um.getCurrentUserCreds());
    }

    @Test
    public void currentUserFallsBackToTheFirstWhenNoneIsFlagged() {
        UserManager um = new UserManager(app);
        // With no accounts, the current index and the registration both default to 0.
        assertEquals(0, um.getCurrentUser());
        assertEquals(0, um.getCurrentUserRegistration());
        um.add("a", "1", "", 0, 1);
        um.add("b", "2", "", 0, 0);
        // An index past the end flags no entry, so the first account is reported as current, with
        // its registration and password.
        um.setUserCurrent(5);
        assertEquals(0, um.getCurrentUser());
        assertEquals(1, um.getCurrentUserRegistration());
        assertEquals("1", um.getPasswordOfCurrentUser());
    }
}
