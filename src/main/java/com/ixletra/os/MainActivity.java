/*
 * Wraps one hosted web site in a full-screen WebView and layers native screens over it inside a
 * single FrameLayout: splash, first-run intro, an account gate built by AccountGate, an
 * offline/error screen, one popup window and two floating buttons. onCreate builds every view,
 * turns any launch deep link into pendingStartUrl and stores the page-loading work in enterAction.
 * That work runs only when enteredApp flips, either in proceedToAppOrGate or when the account gate
 * is dismissed. Every navigation from the main and popup WebViews passes through handleUrl, which
 * keeps web schemes in-app, hands sign-in, wallet and other links to outside apps or the browser,
 * and tracks spotifyAuthInProgress. WebView callbacks drive the splash, progress bar and offline
 * screen, while file picking, media permissions and downloads are bridged to Android activities,
 * permission dialogs and DownloadManager.
 */
package com.ixletra.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Android shell: a WebView around the hosted IxleTra OS site with a
 * branded splash, first-run intro, account gate, offline screen,
 * popup windows, downloads and media permission handling.
 */
public class MainActivity extends Activity implements AccountGate.Host {

    /**
     * Its host is the reference for isStartOrigin, for accepting deep links in resolveDeepLink and
     * for clearing spotifyAuthInProgress in handleUrl; the full URL is also the fallback page for
     * Retry, the offline browser button and walletFallbackToBrowser.
     */
    private static final String START_URL = "https://launcher.example";
    private static final String APP_NAME = "IxleTra OS";
    /**
     * Appended to the user agent of every tuned WebView and shown on the splash and in the info
     * dialog.
     */
    private static final String VERSION = "42.0";
    /**
     * Request code matching the media requestPermissions calls in onPermissionRequest to
     * onRequestPermissionsResult; REQ_FILE plays the same role for the file chooser result.
     */
    private static final int REQ_MEDIA = 4102;

    private WebView web;
    private ProgressBar progress;
    private LinearLayout offline;
    private TextView offlineMsg;
    private View accountGateView;
    private FrameLayout root;
    /**
     * At most one popup exists: popupWeb and popupBox are set together in onCreateWindow and
     * cleared together in closePopup.
     */
    private WebView popupWeb;
    private FrameLayout popupBox;
    /**
     * The URL enterAction loads: START_URL unless a launch deep link, or one arriving through
     * onNewIntent before entry, replaced it.
     */
    private String pendingStartUrl;
    /**
     * Last top-level https page of the main WebView or the latest deep-link target; retryLoad and
     * the offline browser button reopen it, using START_URL while it is null.
     */
    private String lastRequestedUrl;
    /**
     * Kept from onCreate because WebView state is restored only when enterAction finally runs,
     * which may be after the intro or the gate.
     */
    private Bundle savedState;
    /**
     * Flips to true once, either in proceedToAppOrGate or on gate dismissal, and every path that
     * could run enterAction checks it first so the start page is not loaded twice.
     */
    private boolean enteredApp = false;
    private LinearLayout intro;
    /**
     * A page file-chooser callback must receive exactly one value, so a pending one is answered
     * with null before a new chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Page media request waiting on the rationale dialog or the system permission dialog; set back
     * to null as soon as it is granted or denied.
     */
    private PermissionRequest pendingPermission;
    private LinearLayout splash;
    private TextView acctBtn;
    /**
     * Limits the notification permission request to one per activity instance, even when playback
     * starts repeatedly.
     */
    private boolean notifPermAsked = false;
    private android.net.ConnectivityManager.NetworkCallback netCallback;
    /**
     * Set by the main WebView's onPageFinished or by a live state restore; retryLoad clears it so
     * the splash waits again, and the 12 second safety timer reads it.
     */
    private boolean firstLoadDone = false;
    /**
     * Set by showOffline and cleared at each main page start, so the onPageFinished of a failed
     * load's error page leaves the offline screen up.
     */
    private boolean loadFailed = false;
    /** This activity's radio control listener, released at destroy if it is still the current one. */
    private Playback.ControlListener playbackControl;
    private boolean spotifyAuthInProgress = false;
    /**
     * Uptime in milliseconds when the splash was last shown; hideSplash measures its 750 ms floor
     * from here and its delayed hide checks this value is unchanged.
     */
    private long splashShownAt = 0;
    private static final int REQ_FILE = 4101;
    private static final int BG = 0xFF040918;
    private static final int GOLD = 0xFFF5C542;

    /**
     * Converts dp to pixels with the screen density, rounding to nearest; at density 2.75, dp(14)
     * is 38.5 and becomes 39.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Centered TextView factory shared by every native screen; setTextSize treats sizeSp as scaled
     * pixels, so text follows the user font scale.
     */
    private TextView label(String text, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Fixed 240 by 52 dp button with a rounded GOLD background and a 14 dp top margin;
     * onCreateWindow swaps in its own layout params for a full-width bar.
     */
    private Button goldButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(0xFF111111);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(GOLD);
        bg.setCornerRadius(dp(14));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dp(240), dp(52));
        lp.topMargin = dp(14);
        b.setLayoutParams(lp);
        return b;
    }

    // Shared brand background for the splash, intro and offline screens.
    private GradientDrawable brandBg() {
        // A fresh drawable on each call, so the splash, intro and offline screens each own their
        // background.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF0A1230, BG, 0xFF161003 });
    }

    // Dismiss the splash with a 750ms floor so it reads as a brand
    // beat, not an error flash on fast connections.
    private void hideSplash() {
        // Nothing to do once the splash is already gone, for example after a live restore, the
        // offline screen or the 12 second safety timer.
        if (splash == null || splash.getVisibility() != View.VISIBLE) return;
        long shown = splashShownAt;
        // Worked example: splash shown at 10000 ms and page finished at 10300 ms gives remaining
        // 450, so the hide is posted for 10750 ms; at 10900 ms remaining is negative and the
        // splash fades at once.
        long remaining = 750 - (SystemClock.uptimeMillis() - shown);
        if (remaining > 0 && firstLoadDone) {
            splash.postDelayed(new Runnable() { @Override public void run() {
                // Entry and retryLoad reset splashShownAt whenever they re-show the splash;
                // comparing with the captured value stops this older timer from cutting a newer
                // splash short.
                if (splashShownAt == shown) hideSplashNow();
            }}, remaining);
        } else {
            hideSplashNow();
        }
    }

    /**
     * Fades over 260 ms, then hides and restores alpha to 1 so the next setVisibility(VISIBLE)
     * shows an opaque splash.
     */
    private void hideSplashNow() {
        if (splash == null || splash.getVisibility() != View.VISIBLE) return;
        splash.animate().alpha(0f).setDuration(260)
            .withEndAction(new Runnable() { @Override public void run() {
                splash.setVisibility(View.GONE);
                splash.setAlpha(1f);
            }}).start();
    }

    // ------------- first-run intro -------------
    // Shown once per INTRO_REV (a bump re-shows it to returning users);
    // the account gate waits until the intro is finished.
    private static final boolean INTRO_ENABLED = true;
    /**
     * Written to seen_rev by markIntroSeen and compared in introSeen; raising it makes every
     * stored lower value count as unseen.
     */
    private static final int INTRO_REV = 42;
    private Button introBack, introNext;
    private TextView introSkip, introBadge, introTitle, introBody, introChips;
    private View[] introDots;
    private LinearLayout introContent;
    /**
     * Horizontal position of the last ACTION_DOWN on the intro content, the start point for
     * measuring a swipe.
     */
    private float introTouchX = 0f;
    /**
     * Tells showAccountGate whether it follows a first-run intro directly; set in finishIntro and
     * consumed and cleared by showAccountGate.
     */
    private boolean introJustFinished = false;
    /**
     * Index into INTRO_PAGES; every button, swipe and back path checks the bounds before moving,
     * so it stays within 0 to length minus one.
     */
    private int introPage = 0;
    /**
     * Each row holds badge, title, body and chip text, read by renderIntro as p[0] to p[3]; the
     * first page title is replaced by a welcome line.
     */
    private static final String[][] INTRO_PAGES = {
        {"OS", "Everything in one OS",
         "44+ apps on one home screen. DEX, Bubble Maps, Social, NFT, Forge and Radio open right inside the OS \u2014 no link hunting, no separate tabs.",
         "DEX  \u2022  Bubble Maps  \u2022  Social\nNFT  \u2022  Forge  \u2022  Radio"},
        {"JUP", "Trade connected, keys stay yours",
         "Check tokens, open charts and trade through Jupiter signing. IxleTra never holds your wallet or keys \u2014 every trade, tip and mint is signed by your connected wallet.",
         "Jupiter signing  \u2022  Non-custodial\nDEX  \u2022  Bubble Maps"},
        {"@", "One account, everywhere",
         "Apps sign in with your IxleTra Account email; websites stay Jupiter-only. Link the two with the code in the @ menu and your identity syncs across IxleTra. Guest browsing works too.",
         "Email for apps  \u2022  Jupiter for web\nLink once in the @ menu"},
        {"18+", "Before you dive in",
         "IxleTra is for adults (18+). Camera, microphone and notifications are only requested when a feature you open needs them \u2014 never up front.",
         "18+  \u2022  Permissions on demand\nGuest mode available"}
    };

    /**
     * A missing key reads as 0, which is below INTRO_REV, so a fresh install counts as not having
     * seen the intro.
     */
    private boolean introSeen() {
        return getSharedPreferences("ixletra_intro", MODE_PRIVATE).getInt("seen_rev", 0) >= INTRO_REV;
    }
    /**
     * apply() stores the value asynchronously, which is enough because introSeen is only read
     * again in a later onCreate.
     */
    private void markIntroSeen() {
        getSharedPreferences("ixletra_intro", MODE_PRIVATE).edit()
            .putInt("seen_rev", INTRO_REV).apply();
    }

    /**
     * Rounded pill button: a dp(999) corner radius is larger than any button here, so the ends
     * draw as full half-circles.
     */
    private Button pillButton(String text, boolean filled) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(filled ? 0xFF111111 : 0xFFFFFFFF);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(filled ? GOLD : 0x00000000);
        bg.setCornerRadius(dp(999));
        // Only the outline variant gets a stroke, since its transparent fill would otherwise leave
        // no visible edge.
        if (!filled) bg.setStroke(dp(1), 0xFF44444F);
        b.setBackground(bg);
        return b;
    }

    /**
     * Builds the intro hidden; showIntro fills and reveals it. onCreate adds the returned view to
     * root after the account pill, so it draws over everything added before it.
     */
    private View buildIntro() {
        intro = new LinearLayout(this);
        intro.setOrientation(LinearLayout.VERTICAL);
        intro.setBackground(brandBg());
        intro.setPadding(dp(28), dp(24), dp(28), dp(28));
        intro.setVisibility(View.GONE);

        // Header: logo + Skip (swipe also flips pages, store-style)
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setContentDescription("IxleTra OS logo");
        top.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView wordmark = label(APP_NAME, 17f, 0xFFFFFFFF, true);
        wordmark.setGravity(Gravity.CENTER_VERTICAL);
        wordmark.setPadding(dp(10), 0, 0, 0);
        top.addView(wordmark);
        // Zero width with weight 1 takes all spare room in the header row, pushing Skip to the
        // right edge.
        View spacer = new View(this);
        top.addView(spacer, new LinearLayout.LayoutParams(
                0, dp(1), 1f));
        introSkip = label("Skip", 15f, GOLD, true);
        introSkip.setPadding(dp(14), dp(10), dp(4), dp(10));
        introSkip.setContentDescription("Skip introduction");
        // Skip goes through the same finishIntro path as the last Next, so it also records the
        // intro as seen.
        introSkip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finishIntro(); } });
        top.addView(introSkip);
        intro.addView(top);

        // Content (swipe here turns the pages)
        introContent = new LinearLayout(this);
        introContent.setOrientation(LinearLayout.VERTICAL);
        introContent.setGravity(Gravity.CENTER);
        introBadge = label("", 24f, GOLD, true);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.OVAL);
        badgeBg.setColor(0xFF111118);
        badgeBg.setStroke(dp(2), GOLD);
        introBadge.setBackground(badgeBg);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(96), dp(96));
        bl.bottomMargin = dp(26);
        introBadge.setLayoutParams(bl);
        introContent.addView(introBadge);
        introTitle = label("", 29f, 0xFFFFFFFF, true);
        introContent.addView(introTitle);
        introBody = label("", 16f, 0xFFC9C9D6, false);
        introBody.setLineSpacing(dp(4), 1f);
        introBody.setPadding(dp(4), dp(14), dp(4), 0);
        introContent.addView(introBody);
        introChips = label("", 14f, GOLD, true);
        GradientDrawable chipsBg = new GradientDrawable();
        chipsBg.setColor(0x33111118);
        chipsBg.setCornerRadius(dp(16));
        chipsBg.setStroke(dp(1), 0xFF3A3A28);
        introChips.setBackground(chipsBg);
        introChips.setPadding(dp(18), dp(12), dp(18), dp(12));
        introChips.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cl.topMargin = dp(24);
        introChips.setLayoutParams(cl);
        introContent.addView(introChips);
        // A swipe counts only if horizontal travel between down and up exceeds 56 dp; at density 3
        // that is 168 px, left to go forward and right to go back, and swipes past either end of
        // the list are ignored.
        introContent.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    introTouchX = e.getX();
                } else if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
                    float dx = e.getX() - introTouchX;
                    if (dx < -dp(56) && introPage < INTRO_PAGES.length - 1) {
                        introPage++; renderIntro(1);
                    } else if (dx > dp(56) && introPage > 0) {
                        introPage--; renderIntro(-1);
                    }
                }
                // Returning true even for ACTION_DOWN claims the gesture, which is what makes the
                // matching ACTION_UP reach this listener.
                return true;
            }
        });
        intro.addView(introContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Page dots
        LinearLayout dots = new LinearLayout(this);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        // One dot per page, so adding a row to INTRO_PAGES adds a dot without further changes.
        introDots = new View[INTRO_PAGES.length];
        for (int i = 0; i < INTRO_PAGES.length; i++) {
            View d = new View(this);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotLp.leftMargin = dp(4); dotLp.rightMargin = dp(4);
            d.setLayoutParams(dotLp);
            introDots[i] = d;
            dots.addView(d);
        }
        intro.addView(dots);

        // Navigation
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setPadding(0, dp(20), 0, 0);
        introBack = pillButton("Back", false);
        introBack.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (introPage > 0) { introPage--; renderIntro(-1); }
        }});
        // Weights 1 and 2 make Next twice as wide as Back, with a fixed 12 dp gap between them.
        nav.addView(introBack, new LinearLayout.LayoutParams(0, dp(52), 1f));
        View gap = new View(this);
        nav.addView(gap, new LinearLayout.LayoutParams(dp(12), dp(1)));
        introNext = pillButton("Next", true);
        introNext.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // On the last page Next leaves the intro instead of advancing; renderIntro relabels it
            // to match.
            if (introPage < INTRO_PAGES.length - 1) { introPage++; renderIntro(1); }
            else finishIntro();
        }});
        nav.addView(introNext, new LinearLayout.LayoutParams(0, dp(52), 2f));
        intro.addView(nav);

        return intro;
    }

    /**
     * dir is the slide direction: 1 brings the content in from the right, -1 from the left, 0 in
     * place; the content starts 26 dp off and at 30% alpha, then eases back over 280 ms.
     */
    private void renderIntro(int dir) {
        String[] p = INTRO_PAGES[introPage];
        introBadge.setText(p[0]);
        introTitle.setText(introPage == 0 ? "Welcome to " + APP_NAME : p[1]);
        introBody.setText(p[2]);
        introChips.setText(p[3]);
        boolean last = introPage == INTRO_PAGES.length - 1;
        introNext.setText(last ? "Get Started" : "Next");
        // INVISIBLE rather than GONE keeps the layout slots, so the header and the Next button do
        // not jump as pages change.
        introSkip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        introBack.setVisibility(introPage == 0 ? View.INVISIBLE : View.VISIBLE);
        for (int i = 0; i < introDots.length; i++) {
            // A new drawable for each dot on each render, so the highlighted color never leaks
            // into the other dots.
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(i == introPage ? GOLD : 0xFF44444F);
            introDots[i].setBackground(g);
        }
        introContent.setAlpha(0.3f);
        introContent.setTranslationX(dir * dp(26));
        introContent.animate().alpha(1f).translationX(0f)
            .setDuration(280).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
    }

    /**
     * Always starts from the first page, including when the intro is replayed over the running
     * app.
     */
    private void showIntro() {
        introPage = 0;
        renderIntro(0);
        intro.setAlpha(0f);
        intro.setVisibility(View.VISIBLE);
        intro.bringToFront();
        intro.animate().alpha(1f).setDuration(320).start();
    }

    // Re-shows the intro over the running app; leaves enteredApp untouched.
    @Override
    public void replayIntro() {
        // Ignored before buildIntro has run and while the intro is already on screen, so a repeat
        // call does not restart it.
        if (intro == null || intro.getVisibility() == View.VISIBLE) return;
        // Closes any popup first, since it would otherwise stay behind the intro and reappear
        // after it.
        closePopup();
        showIntro();
    }

    /**
     * Assigned in onCreate before any entry path can run; the null checks cover the time before
     * that assignment.
     */
    private Runnable enterAction;

    /**
     * Reached from Skip, the last Next, or Back on the first page of a replay. introJustFinished
     * is true only when the app was not yet entered, so a replayed intro just fades out and
     * returns to the running app.
     */
    private void finishIntro() {
        markIntroSeen();
        introJustFinished = !enteredApp;
        intro.animate().alpha(0f).setDuration(240)
            .withEndAction(new Runnable() { @Override public void run() {
                intro.setVisibility(View.GONE);
                intro.setAlpha(1f);
                if (enteredApp) return;
                proceedToAppOrGate();
            }}).start();
    }

    // App entry: show the account gate when AccountGate asks for it,
    // otherwise enter the app and load the start page.
    private void proceedToAppOrGate() {
        // Guards against a second entry, for example when onNewIntent arrives after the app is
        // already running.
        if (enteredApp) return;
        // The gate replaces the splash; the app is entered and enterAction run later from the
        // gate's dismissal callback.
        if (AccountGate.shouldGate(this)) {
            splash.setVisibility(View.GONE);
            showAccountGate();
        } else {
            enteredApp = true;
            // Restarts the 750 ms splash floor from now, because the page load begins here rather
            // than at onCreate.
            splashShownAt = SystemClock.uptimeMillis();
            splash.setVisibility(View.VISIBLE);
            splash.bringToFront();
            if (enterAction != null) enterAction.run();
            // Re-check the stored session in the background.
            AccountGate.refreshAsync(this, this);
        }
        // Runs on both branches so the account pill reflects the current state whether the gate
        // shows or not.
        AccountGate.refreshPill(acctBtn, this);
    }

    /**
     * Shows the splash again and clears firstLoadDone, so the next main onPageFinished hides it
     * only after the 750 ms floor.
     */
    private void retryLoad() {
        offline.setVisibility(View.GONE);
        splashShownAt = SystemClock.uptimeMillis();
        splash.setVisibility(View.VISIBLE);
        splash.bringToFront();
        firstLoadDone = false;
        web.loadUrl(lastRequestedUrl != null ? lastRequestedUrl : START_URL);
    }

    /**
     * Hides the splash and progress bar so they cannot cover the message; bringToFront lifts the
     * offline screen above the web view and other root children.
     */
    private void showOffline(String message) {
        splash.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        offlineMsg.setText(message);
        loadFailed = true;
        offline.setVisibility(View.VISIBLE);
        offline.bringToFront();
    }

    // --- WebView tuning -------------------------------------------------

    private WebSettings tune(WebView v) {
        // Applied to both the main WebView and each popup, so both get the same JavaScript,
        // storage, window and cookie behaviour.
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Multiple-window support makes window.open reach onCreateWindow, which builds the in-app
        // popup instead of replacing the current page.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets pages start audio or video without a tap, which playback reported through
        // setPlaybackState relies on.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // File URLs stay blocked, and http resources are never loaded into https pages.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Safe Browsing guard against known malware/phishing sites for
        // everything this WebView loads.
        s.setSafeBrowsingEnabled(true);
        // Drops the '; wv' token and appends the app tag; for example '(Linux; Android 14; wv)
        // AppleWebKit/537.36' becomes '(Linux; Android 14) AppleWebKit/537.36 IxleTraAndroid/42.0
        // (IxleTra OS)'.
        String ua = s.getUserAgentString();
        if (ua != null) {
            s.setUserAgentString(ua.replace("; wv", "")
                    + " IxleTraAndroid/" + VERSION + " (" + APP_NAME + ")");
        }
        // CookieManager is process-wide; third-party cookies are enabled per WebView, which is why
        // this runs for each tuned view.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(v, true);
        return s;
    }

    // --- Navigation policy ----------------------------------------------

    private boolean openExternal(Uri uri) {
        // Returns false only when no activity handles the URI, so callers can fall back to the
        // browser or a toast.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Opens the URL in an external browser, excluding this activity;
    // falls back to a plain VIEW intent.
    private boolean openInBrowser(Uri uri) {
        // First attempt asks for a browsable handler and lists this activity in
        // EXTRA_EXCLUDE_COMPONENTS; returns false only if both this and the plain fallback find no
        // activity.
        Intent browse = new Intent(Intent.ACTION_VIEW, uri);
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            browse.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                    new ComponentName[] { new ComponentName(this, MainActivity.class) });
            startActivity(browse);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, uri);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallback);
                return true;
            } catch (ActivityNotFoundException ignored) {
                return false;
            }
        }
    }

    // Sign-in hosts and Jupiter auth paths that are finished in the
    // external browser.
    private boolean isBrowserAuthUrl(Uri uri) {
        // Suffix checks include the leading dot, so they match subdomains only, never the bare
        // domain or a host that just ends in the same letters.
        if (uri == null || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        boolean authHost = host.equals("accounts.google.com")
                || host.equals("appleid.apple.com")
                || host.endsWith(".auth0.com")
                || host.equals("login.microsoftonline.com")
                || host.endsWith(".privy.io")
                || host.endsWith(".dynamic.xyz")
                || host.equals("auth.magic.link")
                || host.endsWith(".web3auth.io");
        // The path test is a substring match after lowercasing, so a path like /v2/connect-wallet
        // counts because it contains /connect.
        boolean jupAuth = (host.equals("jup.ag") || host.endsWith(".jup.ag")
                || host.equals("jupiter.exchange")
                || host.endsWith(".jupiter.exchange"))
                && (path.contains("/auth") || path.contains("/login")
                || path.contains("/connect") || path.contains("/oauth")
                || path.contains("/sign-in") || path.contains("/signin"));
        return authHost || jupAuth;
    }

    /**
     * Compares exact lowercase names, which relies on handleUrl lowercasing the scheme before
     * calling it.
     */
    private boolean isWalletScheme(String s) {
        return s.equals("solana") || s.equals("solana-wallet") || s.equals("phantom")
                || s.equals("solflare") || s.equals("backpack") || s.equals("jupiter")
                || s.equals("trust") || s.equals("glow");
    }

    /**
     * Opens START_URL in the browser, not the link that failed, and tells the user when not even a
     * browser exists.
     */
    private void walletFallbackToBrowser(String from) {
        toast("No wallet app handled " + from + " — opening Jupiter auth in your browser");
        if (!openInBrowser(Uri.parse(START_URL)))
            toast("No browser found either — install Jupiter/Phantom or a browser");
    }

    // Returns true if the URL was handled (i.e. should NOT be loaded by web).
    private boolean handleUrl(Uri uri) {
        // A null URI is left to the WebView to load.
        if (uri == null) return false;
        // A missing scheme becomes an empty string, which matches no branch and ends in
        // openExternal, which then fails with a toast.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

        if (scheme.equals("https") && uri.getHost() != null) {
            String host = uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath();
            // Track an active Spotify sign-in (until the start host loads
            // again); Google/Facebook sign-in is refused while it runs.
            if (host.equals("accounts.spotify.com")) spotifyAuthInProgress = true;
            else if (host.equals(Uri.parse(START_URL).getHost())) spotifyAuthInProgress = false;
            // Only sign-in URLs are blocked while the flag is set; other https pages still load in
            // place.
            if (spotifyAuthInProgress && isBrowserAuthUrl(uri)) {
                toast("Google/Facebook sign-in can't finish inside the app — use your Spotify email + password on this page");
                return true;
            }
            // Wallet universal links (/ul/) go to the wallet app.
            boolean walletHost = host.equals("phantom.app") || host.equals("solflare.com")
                    || host.equals("backpack.app") || host.equals("www.phantom.app")
                    || host.equals("jup.ag") || host.endsWith(".jup.ag");
            // Any /ul/ path on these hosts is consumed, whether the wallet app opened or the
            // browser fallback ran instead.
            if (walletHost && path.startsWith("/ul/")) {
                if (!openExternal(uri)) walletFallbackToBrowser(host);
                return true;
            }
            // Sign-in flows are finished in the external browser.
            if (isBrowserAuthUrl(uri)) {
                // If no browser exists the sign-in page is loaded in the WebView after all rather
                // than dropped.
                if (!openInBrowser(uri)) return false;
                toast("Finishing sign-in in your browser — return to IxleTra OS when done");
                return true;
            }
            // Every other https page with a host loads normally.
            return false;
        }
        // Reached for http and for https without a host, as well as for about, blob and data URLs.
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                || scheme.equals("blob") || scheme.equals("data")) {
            // Web schemes stay in the WebView.
            return false;
        }
        // While spotifyAuthInProgress is set, spotify: links are consumed without opening
        // anything.
        if (scheme.equals("spotify") && spotifyAuthInProgress) return true;
        if (scheme.equals("intent")) {
            // During Spotify sign-in, swallow attempts to open the Spotify app.
            if (spotifyAuthInProgress && uri.toString().toLowerCase().contains("com.spotify")) return true;
            try {
                // parseUri throws for malformed intent: URIs; the outer catch turns that into a
                // toast.
                Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Web content may only reach browsable activities, never
                // an explicit component.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector means the intent resolves by action, data
                // and category alone.
                i.setComponent(null);
                i.setSelector(null);
                // Read before launching, since it is needed only when no activity matches.
                String fallback = i.getStringExtra("browser_fallback_url");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    if (fallback != null) {
                        // Only a fallback on the start host loads in the main WebView; sign-in
                        // and any other fallback URL go to the browser.
                        if (isBrowserAuthUrl(Uri.parse(fallback)) || !isStartOrigin(fallback)) openInBrowser(Uri.parse(fallback));
                        else web.loadUrl(fallback);
                    } else walletFallbackToBrowser("intent");
                }
            } catch (Exception e) {
                toast("Could not open that link");
            }
            // intent: URIs are always consumed, whether something launched, a fallback ran or
            // parsing failed.
            return true;
        }
        // Remaining schemes such as mailto, tel or app links are handed to Android; wallet schemes
        // get the browser fallback when nothing handles them.
        if (!openExternal(uri)) {
            if (isWalletScheme(scheme)) walletFallbackToBrowser(scheme);
            else toast("No app installed to handle: " + scheme);
        }
        return true;
    }

    /**
     * Long toasts are used because most messages here are one or two sentences.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    // --- Clients --------------------------------------------------------

    private WebViewClient client(final boolean popup) {
        // One client class serves both WebViews; the popup flag decides which side effects apply,
        // and only the main view touches splash, offline and retry state.
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Newer Android versions call this request overload and older ones the String
                // overload; both go through the same handleUrl policy.
                return handleUrl(r.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleUrl(Uri.parse(url));
            }
            @Override
            public void onPageStarted(WebView v, String url, android.graphics.Bitmap f) {
                // Shown at each page start; onPageFinished or onProgressChanged at 100 hides it.
                progress.setVisibility(View.VISIBLE);
                if (!popup) loadFailed = false;
                // Only top-level https pages of the main WebView are
                // remembered as the page the offline Retry reloads.
                if (!popup && url != null && url.startsWith("https://")) lastRequestedUrl = url;
                // A popup that turns into a browser-owned sign-in flow is
                // closed: refused during Spotify sign-in, otherwise
                // finished in the browser.
                if (popup && spotifyAuthInProgress && isBrowserAuthUrl(Uri.parse(url))) {
                    // Closes the popup immediately so it never lands on the sign-in page it was
                    // navigating to.
                    toast("Google/Facebook sign-in can't finish inside the app — use your Spotify email + password");
                    closePopup();
                } else if (popup && isBrowserAuthUrl(Uri.parse(url))) {
                    // The popup is closed even when no browser is found, in which case the sign-in
                    // page is not opened anywhere.
                    closePopup();
                    if (openInBrowser(Uri.parse(url)))
                        toast("Finishing sign-in in your browser — return to IxleTra OS when done");
                }
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
                // Only the main WebView drives first-load and splash state.
                if (!popup) {
                    // Main-frame completion marks the first load done before hideSplash runs, so
                    // hideSplash always applies its 750 ms floor from here.
                    firstLoadDone = true;
                    // The error page of a failed load finishes too; the offline screen stays.
                    if (!loadFailed) offline.setVisibility(View.GONE);
                    hideSplash();
                }
                // Writes cookies to storage after each page so a session survives the process
                // being killed.
                CookieManager.getInstance().flush();
                // Mirror the account profile into every loaded page on the
                // start host, popups included.
                if (isStartOrigin(url)) AccountGate.injectProfile(v);
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // A failing main-frame sign-in page is handed to the browser
                // instead of showing the offline screen.
                if (r.isForMainFrame() && isBrowserAuthUrl(r.getUrl())) {
                    // A failing sign-in popup is closed first; the sign-in then reopens in the
                    // browser if one exists.
                    if (popup) closePopup();
                    if (openInBrowser(r.getUrl())) {
                        toast("Sign-in page failed in-app — opening it in your browser");
                        return;
                    }
                }
                // Subframe and popup errors are ignored, so a broken embedded resource never
                // replaces the whole app with the offline screen.
                if (r.isForMainFrame() && !popup)
                    showOffline("Could not load " +
                            (r.getUrl().getHost() != null ? r.getUrl().getHost() : APP_NAME) +
                            "\n(" + e.getDescription() + ")\n\nCheck your connection — this screen retries by itself when you are back online. The same site also works in your browser.");
            }
            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
                // Only main-frame 5xx responses in the main view show the offline screen; 4xx
                // pages are left to the site to display.
                if (r.isForMainFrame() && !popup && resp.getStatusCode() >= 500)
                    showOffline(APP_NAME + " hit a server error (" + resp.getStatusCode() + ").\n\nGive it a moment, then retry — or open the same page in your browser.");
            }
            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Never bypass TLS errors; show retry instead of silence.
                h.cancel();
                // Popup TLS failures are cancelled silently; only the main view shows the message.
                if (!popup) showOffline("The secure connection to " + APP_NAME + " could not be verified, so it was stopped.\n\nCheck your connection (public Wi-Fi can cause this), then retry.");
            }
            @Override
            public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
                // Recreate the activity after the renderer dies.
                toast("WebView restarted");
                // Returning true tells WebView the app handled the crash so the process is not
                // killed; the dead WebView must not be used again, and recreate builds a fresh
                // activity and view tree.
                recreate();
                return true;
            }
        };
    }

    /**
     * Also used for popups, so popups get the same file, permission and dialog handling and can
     * open their own popups.
     */
    private WebChromeClient chrome() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
                // The bar hides itself at 100, matching the hide in onPageFinished.
                progress.setProgress(p);
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Answering the older callback with null cancels its pick, so the page is not left
                // waiting forever.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                // The picker intent is built from the page's accepted types and multiple-selection
                // flag.
                Intent i = p.createIntent();
                try { startActivityForResult(i, REQ_FILE); }
                catch (ActivityNotFoundException e) { fileCallback = null; toast("No file picker available"); return false; }
                return true;
            }
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean userGesture, Message msg) {
                // Closes any existing popup first, so a new window always replaces the current
                // one.
                closePopup(); // never stack popups
                popupWeb = new WebView(MainActivity.this);
                tune(popupWeb);
                popupWeb.setWebViewClient(client(true));
                popupWeb.setWebChromeClient(chrome());
                LinearLayout box = new LinearLayout(MainActivity.this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setBackgroundColor(BG);
                // The shared button factory's fixed size is replaced below by a full-width, 48 dp
                // high bar.
                Button x = goldButton("Close popup");
                LinearLayout.LayoutParams xl = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
                x.setLayoutParams(xl);
                x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View c) { closePopup(); } });
                box.addView(x);
                box.addView(popupWeb, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                popupBox = new FrameLayout(MainActivity.this);
                popupBox.addView(box);
                // Added last to root, so the popup covers the main WebView and native buttons
                // until closed.
                root.addView(popupBox, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The WebViewTransport in msg.obj receives the new view; sending the message lets
                // WebView connect the page's window.open result to popupWeb.
                WebView.WebViewTransport t = (WebView.WebViewTransport) msg.obj;
                t.setWebView(popupWeb);
                msg.sendToTarget();
                return true;
            }
            @Override
            public void onCloseWindow(WebView v) { if (v == popupWeb) closePopup(); }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Answers with deny and no retention, so the prompt returns each time a page asks.
                cb.invoke(origin, false, false); // location is always denied
            }
            @Override
            public void onPermissionRequest(final PermissionRequest r) {
                // Camera/microphone capture needs the matching Android
                // permission before the page gets it.
                java.util.List<String> need = new java.util.ArrayList<>();
                // Pages off the start host are always asked through the dialog below, even when
                // Android already holds the permission.
                final boolean foreign = !isStartOrigin(String.valueOf(r.getOrigin()));
                // Collects the Android permissions still missing, or all of them for a foreign
                // page; audio maps to RECORD_AUDIO and video to CAMERA.
                for (String res : r.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) && (foreign
                            || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                != android.content.pm.PackageManager.PERMISSION_GRANTED))
                        need.add(android.Manifest.permission.RECORD_AUDIO);
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) && (foreign
                            || checkSelfPermission(android.Manifest.permission.CAMERA)
                                != android.content.pm.PackageManager.PERMISSION_GRANTED))
                        need.add(android.Manifest.permission.CAMERA);
                }
                // With nothing missing the whole request is granted at once, including any
                // resource types besides audio and video.
                if (need.isEmpty()) { r.grant(r.getResources()); return; }
                pendingPermission = r;
                final String[] perms = need.toArray(new String[0]);
                // Here 'denied' means the rationale dialog should be shown: true for a foreign page,
                // when the rationale was never seen, or when Android reports a rationale for any
                // needed permission.
                boolean denied = foreign || !getSharedPreferences("ixletra_intro", MODE_PRIVATE)
                        .getBoolean("media_rationale_seen", false);
                for (final String perm : perms) {
                    if (shouldShowRequestPermissionRationale(perm)) denied = true;
                }
                // Once the rationale has been seen and Android asks for none, the system dialog
                // appears without the app's own dialog.
                if (!denied) {
                    // Rationale already seen and not required by Android:
                    // go straight to the system dialog.
                    requestPermissions(perms, REQ_MEDIA);
                    return;
                }
                final boolean wantsCamera = need.contains(android.Manifest.permission.CAMERA);
                final boolean wantsMic = need.contains(android.Manifest.permission.RECORD_AUDIO);
                // Both needed gives 'camera and microphone'; only one gives that single word for
                // the title and message.
                String what = wantsCamera && wantsMic ? "camera and microphone"
                        : wantsCamera ? "camera" : "microphone";
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Allow " + what + "?")
                    .setMessage("The feature you opened in IxleTra OS is asking for your "
                            + what + " — for example a photo, video or voice chat. Nothing is recorded unless you "
                            + "use that feature, and you can change this any time in Android Settings.")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        // The rationale counts as seen only after Continue, so 'Not now' or a
                        // cancel shows it again next time.
                        @Override public void onClick(DialogInterface d, int w) {
                            getSharedPreferences("ixletra_intro", MODE_PRIVATE)
                                .edit().putBoolean("media_rationale_seen", true).apply();
                            requestPermissions(perms, REQ_MEDIA);
                        }
                    })
                    .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // Both 'Not now' and cancelling the dialog deny the page request so it
                            // never stays unanswered.
                            if (pendingPermission != null) {
                                pendingPermission.deny();
                                pendingPermission = null;
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface d) {
                            if (pendingPermission != null) {
                                pendingPermission.deny();
                                pendingPermission = null;
                            }
                        }
                    }).show();
            }
            @Override
            public boolean onJsAlert(WebView v, String url, String msg, final JsResult res) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { res.confirm(); }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface d) { res.cancel(); }
                        })
                        .show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView v, String url, String msg, final JsResult res) {
                // Cancel and back-dismiss both resolve to cancel, so the page's confirm() returns
                // false in either case.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { res.confirm(); }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { res.cancel(); }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface d) { res.cancel(); }
                        })
                        .show();
                return true;
            }
        };
    }

    // True for https URLs on the start host.
    private boolean isStartOrigin(String url) {
        // For example, an http URL or an https URL on another host returns false; the host
        // comparison ignores case.
        if (url == null) return false;
        Uri u = Uri.parse(url);
        String startHost = Uri.parse(START_URL).getHost();
        return "https".equalsIgnoreCase(u.getScheme()) && startHost != null
                && startHost.equalsIgnoreCase(u.getHost());
    }

    /**
     * Detaches the view from root before destroying it, and clears both fields so repeated calls
     * do nothing.
     */
    private void closePopup() {
        if (popupBox != null) { root.removeView(popupBox); popupBox = null; }
        if (popupWeb != null) { popupWeb.destroy(); popupWeb = null; }
    }

    // --- Account gate harness (state/render/handshake live in
    //     AccountGate — this is only its Android plumbing) ---

    // Shows the account gate as an overlay; the first dismissal enters
    // the app if that has not happened yet.
    @Override
    public void showAccountGate() {
        // Only one gate at a time; a second call while one is showing is ignored.
        if (accountGateView != null) return;
        // The flag is read and cleared at once, so only the first gate after a first-run intro is
        // marked as coming from it.
        boolean fromIntro = introJustFinished;
        introJustFinished = false;
        // The Runnable is the gate's dismissal callback; the gate view itself is built by
        // AccountGate.
        accountGateView = AccountGate.buildGate(this, new Runnable() {
            @Override public void run() {
                // Removing the view and nulling the field lets showAccountGate build a fresh gate
                // later.
                if (accountGateView != null) {
                    root.removeView(accountGateView);
                    accountGateView = null;
                }
                AccountGate.refreshPill(acctBtn, MainActivity.this);
                // Not entered yet: enter now and load the pending start URL.
                if (!enteredApp) {
                    enteredApp = true;
                    splashShownAt = SystemClock.uptimeMillis();
                    splash.setVisibility(View.VISIBLE);
                    splash.bringToFront();
                    if (enterAction != null) enterAction.run();
                }
                // Mirror the current account into the page right away.
                if (isStartOrigin(web.getUrl())) AccountGate.injectProfile(web);
            }
        }, fromIntro);
        // Added to root after every other child, so it covers even the intro and the floating
        // buttons.
        root.addView(accountGateView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        accountGateView.bringToFront();
    }

    // Account status changed: re-mirror the profile into the page and
    // refresh the pill.
    @Override
    public void onAccountChanged() {
        // Only pages on the start host get the profile, so other sites never receive it.
        if (isStartOrigin(web.getUrl())) AccountGate.injectProfile(web);
        AccountGate.refreshPill(acctBtn, this);
    }

    /**
     * Both action buttons act on the main view: one opens the current page, or START_URL while
     * there is none, in the browser; the other hides the offline screen and reloads.
     */
    private void showInfo() {
        new android.app.AlertDialog.Builder(this)
            .setTitle(APP_NAME)
            .setMessage(APP_NAME + " v" + VERSION + "\n" + START_URL + "\n\n" +
                "44+ apps in one OS: DEX, Bubble Maps, Social, NFT, Forge and Radio open inside the app. For adults (18+).\n\n" +
                "Accounts: apps sign in with your IxleTra Account email (tap the @ pill); websites stay Jupiter-only. Link the two from the @ menu so your identity syncs everywhere. Jupiter signs trades, tips and mints — IxleTra never holds your wallet or keys. If a wallet flow cannot finish in-app it opens in your default browser and return links bring you back here.\n\n" +
                "Permissions are asked only when a feature needs them: camera/microphone for photo, video or voice; notifications for Radio playback controls.\n\n" +
                "Radio Spotify login stays inside the app — use Spotify email + password there (Google/Facebook can't finish in-app).")
            .setPositiveButton("Jupiter auth in browser", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    String current = web.getUrl();
                    if (!openInBrowser(Uri.parse(current == null ? START_URL : current)))
                        toast("No browser found");
                }
            })
            .setNeutralButton("Reload", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) { offline.setVisibility(View.GONE); web.reload(); }
            })
            .setNegativeButton("Close", null)
            .show();
    }

    // --- Lifecycle ------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Root children are stacked in add order: web, progress bar, splash, offline screen, info
        // button, account pill and intro; popups and the gate, added later, draw above them all.
        super.onCreate(savedInstanceState);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        web = new WebView(this);
        tune(web);
        // Exposed to pages as window.IxleTraAndroid; only the main view gets it, since popups are
        // built without this interface.
        web.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void setPlaybackState(final String title, final String artist,
                                         final boolean playing, final boolean active) {
                // JavascriptInterface methods run on a WebView background thread, so the work
                // moves to the UI thread.
                runOnUiThread(new Runnable() { @Override public void run() {
                    // First real playback: ask for the notification
                    // permission once, contextually (shade controls).
                    if (active && playing && !notifPermAsked
                            && android.os.Build.VERSION.SDK_INT >= 33
                            && checkSelfPermission(
                                android.Manifest.permission.POST_NOTIFICATIONS)
                                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // Marked before asking, so the request happens at most once even if the
                        // result never arrives; 4103 is this request's code.
                        notifPermAsked = true;
                        requestPermissions(new String[] {
                            android.Manifest.permission.POST_NOTIFICATIONS }, 4103);
                    }
                    // Runs on every call, whether or not the notification permission was asked or
                    // granted.
                    Playback.setState(MainActivity.this, title, artist, playing, active);
                }});
            }
        }, "IxleTraAndroid");
        // Playback calls back with a control action; the guard in the script skips the call when
        // the page has not defined __ixletraRadioControl.
        Playback.listener = playbackControl = new Playback.ControlListener() {
            @Override public void onControl(final String action) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (web != null) web.evaluateJavascript(
                        "window.__ixletraRadioControl&&window.__ixletraRadioControl('"
                        + action + "')", null);
                }});
            }
        };
        web.setWebViewClient(client(false));
        web.setWebChromeClient(chrome());
        // Downloads go through DownloadManager with the WebView's cookies
        // and user agent; blob:/data: URLs cannot be fetched by it, so
        // the user is pointed at the browser instead.
        web.setDownloadListener(new DownloadListener() {
            // Receives every download the main view starts; popups have no download listener.
            @Override public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimeType, long contentLength) {
                // blob: and data: URLs are rejected before any DownloadManager request is built.
                if (url.startsWith("blob:") || url.startsWith("data:")) {
                    toast("That download needs the browser — use (i) > Open in browser");
                    return;
                }
                try {
                    DownloadManager.Request req =
                            new DownloadManager.Request(Uri.parse(url));
                    // Derives the file name from the Content-Disposition header, the URL and the
                    // MIME type; the same name is the title and the file name in Downloads.
                    String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    req.setTitle(name);
                    req.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, name);
                    // Forward the WebView session cookies.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // Headers are copied because DownloadManager fetches the file in its own
                    // process without the WebView session.
                    if (cookies != null) req.addRequestHeader("Cookie", cookies);
                    if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                    toast("Downloading " + name);
                } catch (Exception e) {
                    toast("Download failed — try Open in browser");
                }
            }
        });
        // Added first, so every native screen added later draws on top of it.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A horizontal bar 3 dp high across the top, filled by onProgressChanged from 0 to 100.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.getProgressDrawable().setColorFilter(GOLD, android.graphics.PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
        pl.gravity = Gravity.TOP;
        root.addView(progress, pl);

        // Splash: covers the page until the hosted site first reports
        // onPageFinished — otherwise a cold start shows a blank WebView.
        splashShownAt = SystemClock.uptimeMillis();
        // Covers the whole root and starts visible; hideSplash, the offline screen, the gate, the
        // intro or the 12 second timer take it away.
        splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackground(brandBg());
        splash.setPadding(dp(32), dp(32), dp(32), dp(32));
        final ImageView sLogo = new ImageView(this);
        sLogo.setImageResource(R.drawable.splash_logo);
        sLogo.setContentDescription("IxleTra OS logo");
        LinearLayout.LayoutParams sll = new LinearLayout.LayoutParams(dp(136), dp(136));
        sll.bottomMargin = dp(22);
        sLogo.setLayoutParams(sll);
        splash.addView(sLogo);
        final TextView sTitle = label(APP_NAME, 32f, 0xFFFFFFFF, true);
        splash.addView(sTitle);
        final TextView sTag = label("Your apps. Your wallet. One OS.", 16f, 0xFFC9C9D6, false);
        sTag.setPadding(0, dp(8), 0, 0);
        splash.addView(sTag);
        // Brand hairline between the tagline and the spinner.
        View sRule = new View(this);
        // A 52 by 3 dp GOLD bar with 20 dp of space above and below.
        sRule.setBackgroundColor(GOLD);
        LinearLayout.LayoutParams srl = new LinearLayout.LayoutParams(dp(52), dp(3));
        srl.topMargin = dp(20); srl.bottomMargin = dp(20);
        sRule.setLayoutParams(srl);
        splash.addView(sRule);
        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminate(true);
        spin.getIndeterminateDrawable().setColorFilter(GOLD, android.graphics.PorterDuff.Mode.SRC_IN);
        splash.addView(spin, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView sVer = label("v" + VERSION + "  •  18+", 12f, 0xFF8A8A9A, true);
        sVer.setPadding(0, dp(18), 0, 0);
        splash.addView(sVer);
        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Soft entrance — the brand reveal instead of a static frame.
        sLogo.setAlpha(0f); sLogo.setScaleX(0.82f); sLogo.setScaleY(0.82f);
        // Logo, title and tagline come in staggered at 0, 160 and 300 ms of start delay.
        sLogo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(650)
            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        sTitle.setAlpha(0f); sTitle.setTranslationY(dp(14));
        sTitle.animate().alpha(1f).translationY(0f).setDuration(500).setStartDelay(160).start();
        sTag.setAlpha(0f);
        sTag.animate().alpha(1f).setDuration(500).setStartDelay(300).start();

        // Native offline/error screen instead of a blank WebView when the
        // site cannot be reached.
        offline = new LinearLayout(this);
        // Starts hidden; showOffline fills the message and shows it, and retryLoad, deep links or
        // a successful page finish hide it.
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER);
        offline.setBackground(brandBg());
        offline.setPadding(dp(32), dp(32), dp(32), dp(32));
        offline.setVisibility(View.GONE);
        ImageView oLogo = new ImageView(this);
        oLogo.setImageResource(R.drawable.splash_logo);
        LinearLayout.LayoutParams oll = new LinearLayout.LayoutParams(dp(96), dp(96));
        oll.bottomMargin = dp(16);
        oLogo.setLayoutParams(oll);
        offline.addView(oLogo);
        offline.addView(label("You're offline", 24f, 0xFFFFFFFF, true));
        offlineMsg = label("", 14f, 0xFFB8B8C8, false);
        offlineMsg.setPadding(0, dp(10), 0, 0);
        offline.addView(offlineMsg);
        Button retry = goldButton("Retry");
        // Retry reloads lastRequestedUrl, or START_URL when nothing was recorded.
        retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { retryLoad(); } });
        offline.addView(retry);
        Button openBrowser = goldButton("Open in browser");
        openBrowser.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Opens the same page Retry would load, outside the app.
            openInBrowser(Uri.parse(lastRequestedUrl != null ? lastRequestedUrl : START_URL));
        }});
        offline.addView(openBrowser);
        TextView home = label("Go to " + APP_NAME + " home", 14f, GOLD, true);
        home.setPadding(dp(16), dp(18), dp(16), dp(10));
        home.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) {
            // Points retry at the home page first, so this button always reloads START_URL rather
            // than the page that failed.
            lastRequestedUrl = START_URL; retryLoad();
        }});
        offline.addView(home);
        root.addView(offline, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Small native info button.
        TextView info = label("i", 16f, GOLD, true);
        // Round 38 dp button anchored 14 dp from the right and 84 dp from the bottom.
        GradientDrawable ib = new GradientDrawable();
        ib.setShape(GradientDrawable.OVAL);
        ib.setColor(0xCC111118);
        ib.setStroke(dp(1), GOLD);
        info.setBackground(ib);
        info.setContentDescription("IxleTra OS app info and wallet note");
        FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(dp(38), dp(38));
        il.gravity = Gravity.END | Gravity.BOTTOM;
        il.rightMargin = dp(14);
        il.bottomMargin = dp(84);
        info.setLayoutParams(il);
        info.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showInfo(); }
        });
        root.addView(info);

        // Account entry point, bottom-right.
        acctBtn = AccountGate.accountButton(this, this);
        // Wrapped width and 38 dp height, sharing the info button's right margin so the two line
        // up.
        FrameLayout.LayoutParams al = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(38));
        al.gravity = Gravity.END | Gravity.BOTTOM;
        // Above the (i) button (bottom 84 + 38 + 8).
        al.rightMargin = dp(14);
        al.bottomMargin = dp(130);
        acctBtn.setLayoutParams(al);
        root.addView(acctBtn);

        // First-run intro — draws above web/progress/splash but below
        // the account gate (added later in showAccountGate).
        root.addView(buildIntro(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Content is set only after all fixed children are added, fixing their stacking order.
        setContentView(root);

        // Defaults to the home page; a valid deep link below replaces it.
        pendingStartUrl = START_URL;
        boolean hasDeepLink = false;
        Intent launch = getIntent();
        // resolveDeepLink returns null for foreign links, which then fall back to START_URL
        // instead of opening.
        if (launch != null && launch.getData() != null) {
            String deep = resolveDeepLink(launch.getData());
            if (deep != null) { pendingStartUrl = deep; hasDeepLink = true; }
        }
        // The intro is skipped when a deep link was given or the activity is being recreated,
        // which also covers recreate after a renderer crash.
        final boolean firstInstallIntro = !introSeen() && !hasDeepLink && savedInstanceState == null;

        savedState = savedInstanceState;
        // Entry work: restore the saved WebView state, or load the start URL.
        enterAction = new Runnable() { @Override public void run() {
            // Recorded before loading, so Retry on the offline screen reopens the deep link even
            // if its first load fails.
            lastRequestedUrl = pendingStartUrl; // Retry honours the deep link
            if (savedState != null) {
                // Restores history and the current page; when nothing comes back (no URL) the
                // start page loads normally.
                web.restoreState(savedState);
                if (web.getUrl() == null) web.loadUrl(pendingStartUrl);
                else {
                    // Page is live after restore: dismiss the splash
                    // explicitly since no onPageFinished may follow.
                    splash.setVisibility(View.GONE);
                    // Marks the load done so the 12 second timer and later hideSplash calls treat
                    // the page as loaded.
                    firstLoadDone = true;
                }
            } else web.loadUrl(pendingStartUrl);
        }};

        // Auto-retry when connectivity returns.
        try {
            // Failures while registering the callback are ignored; the app then only retries
            // through the Retry button.
            android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            netCallback = new android.net.ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(android.net.Network n) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // Only reloads when the offline screen is up and the app has been entered,
                        // so the intro or gate is never disturbed.
                        if (offline.getVisibility() == View.VISIBLE && enteredApp) {
                            toast("Back online — reloading " + APP_NAME);
                            retryLoad();
                        }
                    }});
                }
            };
            // Watches the default network; onAvailable fires when a usable connection appears.
            if (cm != null) cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignored) {}

        // Only a first launch without a deep link shows the intro; every other start goes straight
        // to the gate or the app.
        if (firstInstallIntro) {
            // Fresh start without a deep link: intro first, then the gate.
            root.postDelayed(new Runnable() { @Override public void run() {
                // Skips the intro if a deep link or the gate took over during the 950 ms wait.
                if (enteredApp || accountGateView != null) return;
                splash.setVisibility(View.GONE);
                showIntro();
            }}, 950);
        } else {
            // Non-intro starts decide between gate and app immediately.
            proceedToAppOrGate();
        }

        // Safety: never trap the user behind the splash — but only
        // while neither the intro nor the gate is showing.
        root.postDelayed(new Runnable() { @Override public void run() {
            // After 12 seconds the splash is removed if no page has finished, but not while the
            // intro or gate is up, since the splash lies below them.
            if (!firstLoadDone && (intro == null || intro.getVisibility() != View.VISIBLE)
                    && accountGateView == null) splash.setVisibility(View.GONE);
        }}, 12000);
    }

    // Maps an incoming deep link to the in-app URL to open, or null when
    // it is not ours. Accepts https links to the start host and the
    // orbitxos:// scheme; anything else is refused so the shell cannot be
    // used as an open redirect.
    private String resolveDeepLink(Uri data) {
        // Returns the URL to load, or null for any link this shell will not open.
        if (data == null || data.getScheme() == null) return null;
        String allowedHost = Uri.parse(START_URL).getHost();
        // An https link on the start host is returned unchanged; https on any other host is
        // refused.
        if ("https".equals(data.getScheme())) {
            return (allowedHost != null && allowedHost.equalsIgnoreCase(data.getHost()))
                    ? data.toString() : null;
        }
        // An opaque orbitxos: link (no //) has no query to read and is refused.
        if (!"orbitxos".equals(data.getScheme()) || data.isOpaque()) return null;
        // A nested url/redirect parameter is accepted only as https on
        // the start host.
        String nestedRaw = data.getQueryParameter("url");
        // url takes precedence; redirect is consulted only when url is absent.
        if (nestedRaw == null) nestedRaw = data.getQueryParameter("redirect");
        // A nested value that fails the https and host check is ignored, and the link falls
        // through to path mapping instead of being refused.
        if (nestedRaw != null) {
            Uri nested = Uri.parse(nestedRaw);
            if ("https".equals(nested.getScheme()) && allowedHost != null
                    && allowedHost.equalsIgnoreCase(nested.getHost()))
                return nestedRaw;
        }
        // The orbitxos host is treated as the first path segment.
        String host = data.getHost();
        String basePath = host == null ? "" : host;
        String path = data.getPath() == null ? "" : data.getPath();
        String query = data.getQuery() == null ? "" : "?" + data.getQuery();
        String fragment = data.getFragment() == null ? "" : "#" + data.getFragment();
        // orbitxos://auth, login and callback return to the start page
        // with auth=return instead of a site path.
        if (basePath.equals("auth") || basePath.equals("login")
                || basePath.equals("callback")) {
            String aq = query.isEmpty() ? "?auth=return" : query + "&auth=return";
            return START_URL + '/' + aq + fragment;
        }
        // Adds the host back as the first segment; a link without a host keeps just its own path.
        if (!basePath.isEmpty()) path = '/' + basePath + path;
        if (path.equals("/") || path.isEmpty()) return START_URL + query + fragment;
        return START_URL + path + query + fragment;
    }

    // Deep links delivered to the running activity.
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when a link reaches the already running activity instead of starting a new one.
        super.onNewIntent(intent);
        // Updates getIntent so later reads see this link rather than the launch intent.
        setIntent(intent);
        if (intent == null || intent.getData() == null) return;
        String target = resolveDeepLink(intent.getData());
        if (target == null) return;
        // Clear the offline screen, popup and intro before opening the link.
        offline.setVisibility(View.GONE);
        // Clears anything that could hide the target page before it loads.
        closePopup();
        if (intro != null && intro.getVisibility() == View.VISIBLE)
            intro.setVisibility(View.GONE);
        if (!enteredApp) {
            // Not entered yet: buffer the link as the start URL and go
            // through the normal entry (gate or app).
            pendingStartUrl = target;
            // While the gate is showing the link is only buffered; the gate's dismissal runs
            // enterAction, which loads pendingStartUrl.
            if (accountGateView == null) proceedToAppOrGate();
        } else {
            // Already entered: the page loads at once, and the splash is hidden rather than
            // waiting for the load.
            splash.setVisibility(View.GONE);
            lastRequestedUrl = target;
            web.loadUrl(target);
        }
        // The auth=return marker is added only by resolveDeepLink's auth, login and callback
        // mapping, or carried in the link itself.
        if (target.contains("auth=return")) toast("Back in " + APP_NAME + " — checking your sign-in");
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Answers only a pending chooser; the callback is cleared so the next chooser starts
        // fresh.
        if (req == REQ_FILE && fileCallback != null) {
            // parseResult gives null when the user cancelled, which tells the page nothing was
            // picked.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(res, data);
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req == REQ_MEDIA && pendingPermission != null) {
            // Starts true only when results exist; an interrupted request arrives with empty
            // results and therefore denies.
            boolean all = results.length > 0;
            for (int r : results) if (r != android.content.pm.PackageManager.PERMISSION_GRANTED) all = false;
            // Grant the page's request only if every permission was granted.
            if (all) pendingPermission.grant(pendingPermission.getResources());
            else pendingPermission.deny();
            // Cleared after answering so a late or repeated result cannot grant or deny twice.
            pendingPermission = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the main view's history in the bundle that onCreate later keeps in savedState and
        // enterAction restores.
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        // Persists cookies before the activity may be stopped or killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the main view and its JavaScript timers; the account pill is refreshed as the
        // sign-in state may have changed while away.
        web.onResume();
        web.resumeTimers();
        AccountGate.refreshPill(acctBtn, this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network callback so a destroyed activity gets no more onAvailable calls;
        // errors while unregistering are ignored.
        if (netCallback != null) {
            try {
                android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(netCallback);
            } catch (Exception ignored) {}
            netCallback = null;
        }
        // Releases the popup, the radio listener and the main WebView so none outlives the activity.
        closePopup();
        if (Playback.listener == playbackControl) Playback.listener = null;
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Order of precedence: intro, then gate, then popup, then offline screen, then the main
        // view's history.
        if (intro != null && intro.getVisibility() == View.VISIBLE) {
            // Back steps through intro pages first; on the first page a replay closes, while the
            // first-run intro leaves the app.
            if (introPage > 0) { introPage--; renderIntro(-1); }
            else if (enteredApp) finishIntro();
            else super.onBackPressed();
            return;
        }
        if (accountGateView != null) {
            // Back on the gate leaves the app rather than skipping it.
            super.onBackPressed();
            // Returns right away so Back never reaches the popup or web history while the gate is
            // up.
            return;
        }
        // Back walks the popup's own history before closing it, leaving the main page untouched.
        if (popupWeb != null) {
            if (popupWeb.canGoBack()) popupWeb.goBack();
            else closePopup();
            return;
        }
        // The offline screen has no history of its own, so Back leaves the app.
        if (offline.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        // Walks back through main view history, leaving the app only when none remains.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
