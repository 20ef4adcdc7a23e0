/*
 * Exercises MainActivity from launch: the intro pager, the account gate without a server, the
 * splash and profile hand-off on the first page, deep links at launch and on later intents, and
 * recreation. Its static helpers are shared with AccountTest and PageTest: seed writes the stored
 * revisions that decide whether intro and gate appear, idle advances the main looper, and web and
 * loaded find the WebView and its last loaded URL.
 */
package com.ixletra.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launch, intro, gate without a server, deep links, and the activity's life across recreation. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * The start page the activity is expected to load; home, fallbacks and deep links are all
     * compared against it.
     */
    private static final String START = "https://launcher.example";

    /**
     * Must run before the activity is built; commit writes synchronously so launch reads the
     * values. (42, 0) opens on the gate without the intro and (42, 2) opens into the app as guest.
     */
    static void seed(int seenRev, int guestRev) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("ixletra_intro", Context.MODE_PRIVATE).edit().putInt("seen_rev", seenRev).commit();
        c.getSharedPreferences("ixletra_account", Context.MODE_PRIVATE).edit().putInt("guest_rev", guestRev).commit();
    }

    /**
     * Advances the paused main looper by that many milliseconds, running delayed posts such as the
     * intro's appearance; 0 runs only what is already due.
     */
    static void idle(int ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static WebView web(MainActivity a) { return Ui.find(a.getWindow().getDecorView(), WebView.class); }

    static String loaded(MainActivity a) { return Shadows.shadowOf(web(a)).getLastLoadedUrl(); }

    /**
     * Down at x=from, up at x=to 50 ms later, both at y=10; 300 to 100 moves left, which the intro
     * treats as next.
     */
    private static void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test public void firstRunIntroThenGateThenAppAndSecondLaunchSkipsIntro() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On first run nothing loads until intro and gate are done, and the intro only appears
        // after the delay.
        assertNull(loaded(a));
        idle(1000);
        assertNotNull(Ui.text(a, "Welcome to IxleTra OS"));
        assertNull(Ui.text(a, "Back"));
        Ui.click(a, "Next");
        assertNotNull(Ui.text(a, "Trade connected, keys stay yours"));
        Ui.click(a, "Back");
        View content = (View) Ui.text(a, "Welcome to IxleTra OS").getParent();
        swipe(content, 300, 100);
        assertNotNull(Ui.text(a, "Trade connected, keys stay yours"));
        swipe(content, 100, 300);
        assertNotNull(Ui.text(a, "Welcome to IxleTra OS"));
        // From the first page three Next taps reach the last page, which has no Skip and offers
        // Get Started.
        Ui.click(a, "Next");
        Ui.click(a, "Next");
        Ui.click(a, "Next");
        assertNull(Ui.text(a, "Skip"));
        Ui.click(a, "Get Started");
        idle(1000);
        assertNotNull(Ui.text(a, "STEP 2 OF 2 \u2014 YOUR ACCOUNT"));
        assertNull(loaded(a));

        Ui.click(a, "Continue as guest");
        assertNull(Ui.text(a, "STEP 2 OF 2 \u2014 YOUR ACCOUNT"));
        assertEquals(START, loaded(a));

        // The second launch sees the revisions stored by the first, so it loads the start page at
        // once and shows no intro even after the delay.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(START, loaded(again));
        idle(1000);
        assertNull(Ui.text(again, "Skip"));
        assertNull(Ui.text(again, "Welcome to IxleTra OS"));
    }

    @Test public void skipAndBackLeaveTheIntro() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());

        c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        Ui.click(c.get(), "Skip");
        idle(1000);
        assertNotNull(Ui.text(c.get(), "Continue as guest"));
    }

    @Test public void guestSignsInLaterAndForgotPasswordAndReplayIntro() {
        seed(42, 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Ui.text(a, "STEP 2 OF 2 \u2014 YOUR ACCOUNT"));
        Ui.click(a, "Forgot password?");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the forgot-password dialog is expected to enter the app as guest: the start
        // page loads and the gate closes.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(START, loaded(a));
        assertNull(Ui.text(a, "Continue as guest"));

        // The guest pill opens a dialog with sign-in and intro replay.
        Ui.click(a, "\u2709 Email sign-in");
        assertNotNull(Ui.inDialog("Browsing as guest"));
        Ui.inDialog("Sign in / Create account").performClick();
        assertNotNull(Ui.text(a, "Sign in with email"));
        Ui.click(a, "Continue as guest");

        Ui.click(a, "\u2709 Email sign-in");
        Ui.inDialog("Replay introduction").performClick();
        idle(500);
        assertNotNull(Ui.text(a, "Welcome to IxleTra OS"));
        // Back during a replay closes the intro and returns to the app, neither to the gate nor
        // out of the activity.
        a.onBackPressed();
        idle(500);
        assertNull(Ui.text(a, "Welcome to IxleTra OS"));
        assertTrue(!a.isFinishing());
        assertNull(Ui.text(a, "Continue as guest"));
    }

    @Test public void firstPageHidesSplashAndGetsProfileOnStartOriginOnly() {
        seed(42, 2);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(a);
        assertNotNull(Ui.text(a, "Your apps. Your wallet. One OS."));
        // The splash text stays until the first page on the start origin reports finished; the
        // profile script then marks the page as guest.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, START + "/social");
        idle(1000);
        assertNull(Ui.text(a, "Your apps. Your wallet. One OS."));
        assertTrue(Shadows.shadowOf(web).getLastEvaluatedJavascript().contains("guest:true"));

        a.getSharedPreferences("ixletra_account", Context.MODE_PRIVATE).edit()
            .putString("token_plain", "t1").putString("profile", "{\"username\":\"ann\"}").commit();
        // A stored profile goes only to the start origin; another origin still gets the guest
        // form.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://other.example/");
        assertTrue(Shadows.shadowOf(web).getLastEvaluatedJavascript().contains("guest:true"));
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, START + "/social");
        assertTrue(Shadows.shadowOf(web).getLastEvaluatedJavascript().contains("ann"));
    }

    @Test public void deepLinksAtLaunchAndLaterLoadTheirPage() {
        seed(42, 0);
        // The custom-scheme link keeps path, query and fragment when mapped onto the start origin.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("orbitxos://radio/live?x=1#top"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertNull(Ui.text(c.get(), "Skip"));
        assertNotNull(Ui.text(c.get(), "Continue as guest"));
        Ui.click(c.get(), "Continue as guest");
        assertEquals(START + "/radio/live?x=1#top", loaded(c.get()));

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "/dex")));
        assertEquals(START + "/dex", loaded(c.get()));
        // A foreign https link is ignored and the current page stays.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/dex")));
        assertEquals(START + "/dex", loaded(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("orbitxos://open?url=" + Uri.encode(START + "/nft"))));
        assertEquals(START + "/nft", loaded(c.get()));
        // An auth return loads the start page with the code and auth=return as query, plus a
        // toast.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("orbitxos://auth?code=7")));
        assertEquals(START + "/?code=7&auth=return", loaded(c.get()));
        assertEquals("Back in IxleTra OS \u2014 checking your sign-in", ShadowToast.getTextOfLatestToast());

        MainActivity foreign = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/"))).setup().get();
        assertEquals(START, loaded(foreign));
    }

    @Test public void stateSurvivesRecreationAndBackWalksHistoryThenLeaves() {
        seed(42, 2);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Two history entries, so back has one step to walk before leaving.
        Shadows.shadowOf(web(c.get())).pushEntryToHistory(START);
        Shadows.shadowOf(web(c.get())).pushEntryToHistory(START + "/dex");
        // After recreation the last URL is shown and the splash stays hidden.
        c.recreate();
        MainActivity a = c.get();
        assertEquals(START + "/dex", web(a).getUrl());
        assertNull(Ui.text(a, "Your apps. Your wallet. One OS."));

        a.onBackPressed();
        assertEquals(START, web(a).getUrl());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void rendererCrashRecreatesTheActivity() {
        seed(42, 2);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = c.get();
        WebView web = web(before);
        // Returning true marks the crash as handled; after a short idle a toast shows and the
        // controller holds a new activity that loads the start page.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().onRenderProcessGone(web,
            new android.webkit.RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            }));
        idle(100);
        assertEquals("WebView restarted", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get() != before);
        assertEquals(START, loaded(c.get()));
    }
}
