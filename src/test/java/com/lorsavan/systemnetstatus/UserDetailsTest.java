/*
 * Opens MainActivity on the user details screen with accounts stored beforehand, then waits for
 * the screen's check at the stub server to show one of two cards. Each card's page is a WebView
 * whose content is read from its last loadDataWithBaseURL call. A third value of 0 leads to the
 * spider card and 1 to the scout card, with the other card staying gone. With wrong passwords,
 * both kinds must show the wrong-name-or-password snackbar and neither card.
 */
package com.lorsavan.systemnetstatus;

import static com.lorsavan.systemnetstatus.TestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user details screen checks the current account at the stub server and shows its card. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest extends TestSupport.AppTest {

    /** MainActivity opened on the user details screen with the given accounts (name, password, rg), the last current. */
    private MainActivity opened(Object... accounts) {
        // The arguments come in groups of three, so the index steps by 3; a count that is not a
        // multiple of 3 overruns the array.
        for (int i = 0; i < accounts.length; i += 3)
            new UserManager(app).add((String) accounts[i], (String) accounts[i + 1], "", 0, (Integer) accounts[i + 2]);
        return open(R.id.drawer_user);
    }

    /** The card's page once it is shown. */
    private static String card(MainActivity a, int card, int page) {
        // The card is made visible once its page is loaded, so the last loaded data is the page
        // shown.
        TestSupport.waitFor("card", () -> a.findViewById(card).getVisibility() == View.VISIBLE);
        return shadowOf((WebView) a.findViewById(page)).getLastLoadDataWithBaseURL().data;
    }

    private void assertShows(String page, int... strings) {
        for (int s : strings) assertTrue(app.getString(s), page.contains(app.getString(s)));
    }

    @Test
    public void spiderCardShowsNamesStateEmailAndSubscriptions() {
        MainActivity a = opened("ivan_petrenko", "ivan2026", 0);
        String page = card(a, R.id.spidercv, R.id.spiderwv);
        // The quotes in the company name are expected HTML-escaped in the page.
        for (String s : new String[] {"Іван", "Петренко", "ivan.petrenko@example.com", "ТОВ &quot;Геодезія Плюс&quot;", "ЗМ-2026/0147", "ЗМ-2025/0093"})
            assertTrue(s, page.contains(s));
        assertShows(page, R.string.sbc_usr_active, R.string.sbc_art_active, R.string.sbc_art_expired);
        assertEquals(View.GONE, a.findViewById(R.id.scoutcv).getVisibility());
        TestSupport.waitFor("message", () -> snackbar(a).equals(app.getString(R.string.sbc_rx_gotalluserdata)));
    }

    @Test
    public void scoutCardShowsTheScoutUserDataAfterLoggingIn() {
        MainActivity a = opened("olena_k", "olena2026", 1);
        String page = card(a, R.id.scoutcv, R.id.scoutwv);
        for (String s : new String[] {"Олена Коваль", "+380501234567", "olena.k@example.com", "ФОП Коваль О. М."})
            assertTrue(s, page.contains(s));
        assertShows(page, R.string.reg_userdet_emver_yes);
        assertEquals(View.GONE, a.findViewById(R.id.spidercv).getVisibility());
        // the login's token and user id are kept for the next check
        assertEquals(1, new UserManager(app).getCurrentUserCreds().optInt("id"));
    }

    @Test
    public void wrongPasswordGivesTheMessageForSpiderAndScout() {
        MainActivity a = opened("ivan_petrenko", "wrong", 0, "taras_n", "wrong", 1);
        String wrong = app.getString(R.string.sbc_wrong_uname_or_pass);
        TestSupport.waitFor("scout message", () -> snackbar(a).equals(wrong));
        // Advancing the main looper by 5 s lets the snackbar's timed dismissal run, after which
        // the text is empty again.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", snackbar(a));

        // Makes the first, spider, account current and syncs, so the spider login is checked with
        // the wrong password as well.
        new UserManager(app).setUserCurrent(0);
        shadowOf(a).clickMenuItem(R.id.menusync);
        TestSupport.waitFor("spider message", () -> snackbar(a).equals(wrong));
        assertEquals(View.GONE, a.findViewById(R.id.spidercv).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.scoutcv).getVisibility());
    }
}
