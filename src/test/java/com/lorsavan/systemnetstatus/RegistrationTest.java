/*
 * Opens the registration dialog from the drawer header and fills in its form against the stub
 * server. The tests then read which fields were marked with an error and which message the dialog
 * showed. Each test starts from the fresh activity and dialog that openDialog() sets up. Names use
 * System.nanoTime, so each run registers a name not used before.
 */
package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registration dialog opened from the drawer header, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends TestSupport.AppTest {
    /**
     * Set in openDialog before each test; dialog holds the fragment's root view, not the fragment
     * itself.
     */
    private MainActivity activity;
    private View dialog;

    @Before
    public void openDialog() {
        activity = open();
        View header = ((NavigationView) activity.findViewById(R.id.drawer_navview)).getHeaderView(0);
        // The add button is pressed before the register button, and the idle lets the fragment
        // transaction commit.
        header.findViewById(R.id.fab_uname_add).performClick();
        header.findViewById(R.id.imbut_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialogRegistration");
        assertTrue(f instanceof DialogRegistration);
        dialog = f.getView();
    }

    /** Fills the form (null leaves a field as it is), presses register and returns the field marks. */
    private String send(String name, String pass, String email, String email2, String names) {
        // Values and field ids share positions. A null keeps what an earlier call typed, so a test
        // can build the form one field at a time.
        String[] values = {name, pass, email, email2, names};
        int[] ets = {R.id.dialog_registration_username_et, R.id.dialog_registration_password_et,
                R.id.dialog_registration_email_et, R.id.dialog_registration_email2_et, R.id.dialog_registration_names_et};
        for (int i = 0; i < ets.length; i++)
            if (values[i] != null) ((EditText) dialog.findViewById(ets[i])).setText(values[i]);
        dialog.findViewById(R.id.dialog_registration_butregister).performClick();
        StringBuilder marks = new StringBuilder();
        int[] tils = {R.id.dialog_registration_username_til, R.id.dialog_registration_password_til,
                R.id.dialog_registration_email_til, R.id.dialog_registration_email2_til, R.id.dialog_registration_names_til};
        // One character per field in form order, '-' for unmarked and 'X' for marked; "--XX-"
        // marks both e-mail fields.
        for (int til : tils) marks.append(((TextInputLayout) dialog.findViewById(til)).getError() == null ? '-' : 'X');
        return marks.toString();
    }

    private void waitMessage(String expected) {
        TextView tv = dialog.findViewById(R.id.dialog_registration_tv);
        // The message appears only when the requests answer, so the test polls its visibility and
        // text together.
        TestSupport.waitFor(expected, () -> tv.getVisibility() == View.VISIBLE && expected.equals(tv.getText().toString()));
    }

    @Test
    public void registersAScoutAccountAndReloadsTheHeader() {
        String name = "reg" + System.nanoTime();
        assertEquals("-----", send(name, "pw2026", name + "@example.com", name + "@example.com", "Нова Особа"));
        waitMessage(activity.getString(R.string.reg_checkemail) + "\n" + activity.getString(R.string.users_user)
                + " [ " + name + " ] " + activity.getString(R.string.users_added));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dialog_registration_butregister).getVisibility());
        UserManager um = new UserManager(activity);
        assertEquals(name, um.getUsernameOfCurrentUser());
        // Registration kind 1 is the same value that isUserIn checks in the closing test.
        assertEquals(1, um.getCurrentUserRegistration());
        Spinner users = ((NavigationView) activity.findViewById(R.id.drawer_navview)).getHeaderView(0)
                .findViewById(R.id.ntrip_spinner_username);
        assertEquals(name, users.getSelectedItem());
        // The new account can log in through the Scout API at once.
        assertEquals(200, new ScoutAPI(activity).login());
        dialog.findViewById(R.id.dialog_registration_butclose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogRegistration"));
    }

    @Test
    public void closingTheDialogWhileTheRequestsRunLetsTheRegistrationEnd() throws Exception {
        String name = "reg" + System.nanoTime();
        // The requests hang on the paused server while the dialog closes, and resuming in finally
        // lets them finish.
        TestSupport.pauseStubServer(true);
        try {
            send(name, "pw2026", name + "@example.com", name + "@example.com", "Нова Особа");
            dialog.findViewById(R.id.dialog_registration_butclose).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogRegistration"));
        } finally {
            TestSupport.pauseStubServer(false);
        }
        // The account is stored even though the dialog is gone.
        TestSupport.waitFor("the account", () -> new UserManager(activity).isUserIn(name, 1));
    }

    @Test
    public void missingOrMismatchedFieldsAreMarked() {
        // With every field empty, only the username is marked. Each later call fills one more
        // field and the mark moves on: to the password, then the e-mail format, then the two
        // differing e-mails, then the empty names.
        assertEquals("X----", send("", "", "", "", ""));
        assertEquals("-X---", send("new_user", null, null, null, null));
        assertEquals("--X--", send(null, "pw", "not-an-email", null, null));
        assertEquals("--XX-", send(null, null, "a@example.com", "b@example.com", null));
        assertEquals("----X", send(null, null, null, "a@example.com", null));
        ((Switch) dialog.findViewById(R.id.dialog_registration_switch_changepass)).setChecked(true);
        // Password-reset mode hides the username field, and an empty second e-mail is marked
        // there.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_registration_username_til).getVisibility());
        assertEquals("---X-", send(null, null, "a@example.com", "", "Особа"));
        // None of these attempts stored an account.
        assertNull(new UserManager(activity).getCurrentUserCreds());
    }

    @Test
    public void namesAndEmailsAlreadyTakenGiveTheirMessage() {
        String name = "reg" + System.nanoTime(), email = name + "@example.com";
        // The first attempt fails because the name is already in the local list. Each later
        // attempt hits one name or e-mail already taken at the SBC or Scout server, and fields
        // left null keep their earlier values.
        new UserManager(activity).add(name, "x", "", 0, 1);
        send(name, "pw", email, email, "Особа");
        waitMessage(activity.getString(R.string.reg_userinthelist));
        send("ivan_petrenko", "ivan2026", null, null, null);
        waitMessage(activity.getString(R.string.reg_sbc_usertaken));
        send(name + "b", "pw", "ivan.petrenko@example.com", "ivan.petrenko@example.com", null);
        waitMessage(activity.getString(R.string.reg_sbc_emailtaken));
        send("olena_k", "other", email, email, null);
        waitMessage(activity.getString(R.string.reg_scout_logintaken));
        send(name + "b", null, "taras.n@example.com", "taras.n@example.com", null);
        waitMessage(activity.getString(R.string.reg_scout_emailtaken));
        // Only the account added at the start is stored.
        assertEquals(1, new UserManager(activity).getUserNames().size());
    }

    @Test
    public void passwordResetKnowsOnlyRegisteredEmails() {
        ((Switch) dialog.findViewById(R.id.dialog_registration_switch_changepass)).setChecked(true);
        // An unregistered e-mail gets its own message. A registered one gets the reset
        // instructions, after which the mode switch is hidden.
        send(null, null, "nobody@example.com", "nobody@example.com", null);
        waitMessage(activity.getString(R.string.reg_noemailused));
        send(null, null, "olena.k@example.com", "olena.k@example.com", null);
        waitMessage(activity.getString(R.string.reg_passresetinstructions));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dialog_registration_switch_changepass).getVisibility());
    }
}
