/*
 * Drives the account gate of a freshly launched MainActivity through its visible widgets against a
 * local account server process, started once for the class and shared by every test. Each test
 * seeds stored preferences so launch skips the intro, then signs up, signs in or logs out by
 * label, waiting with Ui.until wherever the server answers asynchronously.
 */
package com.ixletra.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** AccountGate as MainActivity shows it, against stubs/AccountServer.java. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One process serves the whole class, so accounts made by one test still exist in the next and
     * emails must never repeat.
     */
    private static Process server;
    /**
     * Static counter behind unique emails; it only grows during the run.
     */
    private static int accounts;
    private MainActivity a;

    @BeforeClass public static void startServer() throws Exception { server = AccountStub.start(); }
    @AfterClass public static void stopServer() { server.destroy(); }

    @Before public void launchPastIntro() {
        // Written before the activity is built, so launch opens on the gate without the intro.
        EntryTest.seed(42, 0);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void fill(String email, String password) {
        Ui.text(a, "Email").setText(email);
        Ui.text(a, "Password").setText(password);
    }

    private String signUp(String username) throws Exception {
        return signUp(username, username + (++accounts) + "@ixletra.test");
    }

    private String signUp(String username, String email) throws Exception {
        Ui.click(a, "New here? Create account with email");
        fill(email, "secret-1");
        Ui.text(a, "@username (letters, numbers, _)").setText("@" + username);
        ((CheckBox) Ui.text(a, "I confirm I am 18 years of age or older")).setChecked(true);
        Ui.click(a, "Create account");
        return email;
    }

    /** Waits for the gate to close, then finds the pill with the user. */
    private void entered(String username) throws Exception {
        Ui.until(() -> Ui.text(a, "Welcome to IxleTra OS") == null);
        assertNotNull(Ui.text(a, "@" + username));
    }

    @Test public void signUpStoresSessionAndShowsPill() throws Exception {
        signUp("ann");
        entered("ann");
        assertTrue(AccountGate.hasSession(a));
    }

    @Test public void existingEmailSwitchesToSignInWhereServerMessagesShow() throws Exception {
        String email = signUp("bob");
        entered("bob");
        // Clearing the stored account drops the local session while the server keeps bob's
        // account, so the gate can be shown again.
        a.getSharedPreferences("ixletra_account", Context.MODE_PRIVATE).edit().clear().commit();
        a.showAccountGate();
        // Reusing the email makes the server report it taken; the gate is expected to switch to
        // its sign-in form and show that message there.
        signUp("bob", email);
        Ui.until(() -> Ui.text(a, "Sign in with email") != null);
        assertNotNull(Ui.text(a, "You already have an IxleTra Account with this email \u2014 sign in with your password. Same email, same account everywhere."));

        fill(email, "wrong");
        Ui.click(a, "Sign in with email");
        Ui.until(() -> Ui.text(a, "Wrong email or password") != null);
        fill(email, "secret-1");
        Ui.click(a, "Sign in with email");
        entered("bob");
        assertEquals("Welcome back \u2014 same IxleTra Account", ShadowToast.getTextOfLatestToast());
    }

    /**
     * No Ui.until in this test: each refusal must be on screen right after the click, which shows
     * the checks run before any request.
     */
    @Test public void badFieldsAreRefusedBeforeAnyRequest() {
        fill("no-at-sign.test", "secret-1");
        Ui.click(a, "Sign in with email");
        assertNotNull(Ui.text(a, "Enter a valid email and your password."));
        fill("cy@ixletra.test", "");
        Ui.click(a, "Sign in with email");
        assertNotNull(Ui.text(a, "Sign in with email"));
        Ui.click(a, "New here? Create account with email");
        fill("cy@ixletra.test", "secret-1");
        Ui.click(a, "Create account");
        assertNotNull(Ui.text(a, "Confirm you are 18 or older to create an account."));
        assertNotNull(Ui.text(a, "Create account"));
    }

    @Test public void linkCodeComesFromServer() throws Exception {
        signUp("dee");
        entered("dee");
        Ui.click(a, "@dee");
        // Tapping the pill opens the account dialog; this item fetches a link code from the
        // server.
        Ui.inDialog("Link Jupiter wallet \u2014 get code").performClick();
        Ui.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && Ui.inDialog("Done") != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String code = Ui.find(d.findViewById(android.R.id.custom), TextView.class).getText().toString();
        // Eight characters from A-Z and 2-9; the code is also the failure message.
        assertTrue(code, code.matches("[A-Z2-9]{8}"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the copy posted by the Done button before the clipboard is read.
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void logOutClearsSession() throws Exception {
        signUp("eve");
        entered("eve");
        Ui.click(a, "@eve");
        Ui.inDialog("Log out of IxleTra Account").performClick();
        // Checked without waiting, so logging out must clear the session at once and bring back
        // the guest pill.
        assertFalse(AccountGate.hasSession(a));
        assertNotNull(Ui.text(a, "\u2709 Email sign-in"));
    }

    @Test public void unknownSessionOnRefreshSignsOut() throws Exception {
        // A token the server does not know, stored before a fresh launch so the activity checks it
        // on startup.
        a.getSharedPreferences("ixletra_account", Context.MODE_PRIVATE).edit()
            .putString("token_plain", "not-a-session").putString("username", "old").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.until(() -> Ui.text(a, "\u2709 Email sign-in") != null);
        assertFalse(AccountGate.hasSession(a));
    }
}
