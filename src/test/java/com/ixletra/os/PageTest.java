/*
 * Calls MainActivity's WebViewClient, WebChromeClient and download listener directly, as the
 * WebView would, and checks the activity's reply: which URLs stay in the WebView and which start
 * other apps, fallbacks when nothing handles a link, popups, the offline screen, the info dialog,
 * file chooser, camera and microphone requests, JavaScript dialogs and downloads. Each test starts
 * from a fresh activity seeded to open past the gate and reads outcomes from Robolectric shadows:
 * started intents, toasts, the latest dialog and the WebView's last load.
 */
package com.ixletra.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the page asks of the shell, as the WebView would hand it to MainActivity's clients. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String START = "https://launcher.example";
    private MainActivity a;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before public void enterApp() {
        EntryTest.seed(42, 2);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = EntryTest.web(a);
        client = Shadows.shadowOf(web).getWebViewClient();
        chrome = Shadows.shadowOf(web).getWebChromeClient();
    }

    /**
     * False means the WebView keeps the load; true means the activity handled it, usually by
     * starting another app.
     */
    private boolean go(String url) { return client.shouldOverrideUrlLoading(web, url); }

    /**
     * Each call consumes the oldest intent not yet read; null when none is left.
     */
    private Intent started() { return Shadows.shadowOf(a).getNextStartedActivity(); }

    /** Lets only activities that a test registers resolve, so the fallbacks run. */
    private void onlyBrowser() {
        // With checking on, starting an activity fails unless a registered activity resolves it,
        // so only https links reach the browser added below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("https");
        Shadows.shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, f);
    }

    /**
     * Reports a main-frame GET; only getUrl and isForMainFrame carry test data.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private void fail(String url) {
        client.onReceivedError(web, mainFrame(url), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private void press(int which) { dialog().getButton(which).performClick(); EntryTest.idle(0); }

    @Test public void webLinksStayAndOtherLinksLeaveTheApp() {
        // Same-origin pages and plain links to other sites both stay in the WebView.
        assertFalse(go(START + "/dex"));
        assertFalse(go("http://news.example/"));
        assertNull(started());
        // Sign-in, wallet and mail links leave the app as intents carrying BROWSABLE and the
        // unchanged URL.
        assertTrue(go("https://accounts.google.com/o/oauth2"));
        Intent browse = started();
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://accounts.google.com/o/oauth2", browse.getDataString());
        assertTrue(go("https://jup.ag/connect-wallet"));
        assertEquals("https://jup.ag/connect-wallet", started().getDataString());
        assertTrue(go("mailto:help@launcher.example"));
        assertEquals("mailto:help@launcher.example", started().getDataString());
        assertTrue(go("https://phantom.app/ul/v1/connect"));
        assertEquals("https://phantom.app/ul/v1/connect", started().getDataString());
    }

    @Test public void walletSchemesAndIntentUrisFallBack() {
        onlyBrowser();
        // With no wallet app, a wallet scheme falls back to the start page in the browser, with a
        // toast naming the scheme.
        assertTrue(go("phantom://connect"));
        assertEquals("No wallet app handled phantom \u2014 opening Jupiter auth in your browser", ShadowToast.getTextOfLatestToast());
        assertEquals(START, started().getDataString());
        // Other unresolvable schemes only get a toast.
        assertTrue(go("tel:123"));
        assertEquals("No app installed to handle: tel", ShadowToast.getTextOfLatestToast());

        // An intent URI whose app is missing uses browser_fallback_url; a fallback on the start
        // origin loads inside the WebView.
        assertTrue(go("intent://scan/#Intent;scheme=zxing;package=org.example.scan;S.browser_fallback_url="
            + Uri.encode(START + "/scan") + ";end"));
        assertEquals(START + "/scan", EntryTest.loaded(a));
        // A fallback on another site opens in the browser while the WebView keeps its page.
        assertTrue(go("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url="
            + Uri.encode("https://shop.example/app") + ";end"));
        assertEquals("https://shop.example/app", started().getDataString());
        assertEquals(START + "/scan", EntryTest.loaded(a));
        assertTrue(go("intent://x/#Intent;scheme=zxing;S.browser_fallback_url="
            + Uri.encode("https://accounts.google.com/signin") + ";end"));
        assertEquals("https://accounts.google.com/signin", started().getDataString());
    }

    @Test public void spotifySignInKeepsOtherSignInsOut() {
        // Loading the Spotify sign-in page switches on a mode where Google sign-in and Spotify app
        // links are swallowed: each returns true, nothing starts, and a toast explains why.
        assertFalse(go("https://accounts.spotify.com/login"));
        assertTrue(go("https://accounts.google.com/o/oauth2"));
        assertTrue(go("spotify:track:1"));
        assertTrue(go("intent://open/#Intent;package=com.spotify.music;end"));
        assertNull(started());
        assertEquals("Google/Facebook sign-in can't finish inside the app \u2014 use your Spotify email + password on this page",
            ShadowToast.getTextOfLatestToast());
        // Returning to the start origin ends that mode, so Google sign-in leaves the app again.
        assertFalse(go(START + "/radio"));
        assertTrue(go("https://accounts.google.com/o/oauth2"));
        assertNotNull(started());
    }

    private WebView openPopup() {
        // onCreateWindow hands the new WebView back through this transport; isDialog is false and
        // isUserGesture true.
        WebView.WebViewTransport t = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, t)));
        return t.getWebView();
    }

    @Test public void popupOpensAboveThePageAndCloses() {
        WebView popup = openPopup();
        assertNotNull(popup);
        assertTrue(popup.isShown());
        // A popup closes four ways: its close button, Back (which then does not finish the
        // activity), the page's own close, and a navigation to Google sign-in, which opens outside
        // instead.
        Ui.click(a, "Close popup");
        assertFalse(popup.isShown());

        popup = openPopup();
        a.onBackPressed();
        assertFalse(popup.isShown());
        assertFalse(a.isFinishing());

        popup = openPopup();
        Shadows.shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(popup.isShown());

        popup = openPopup();
        Shadows.shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://accounts.google.com/o", null);
        assertFalse(popup.isShown());
        assertEquals("https://accounts.google.com/o", started().getDataString());
    }

    @Test public void offlineScreenRetriesGoesHomeAndOpensBrowser() {
        // The error arrives between start and finish as in a real load; the finish after it must
        // not hide the offline screen.
        client.onPageStarted(web, START + "/radio", null);
        fail(START + "/radio");
        client.onPageFinished(web, START + "/radio");
        assertNotNull(Ui.text(a, "You're offline"));
        assertTrue(Ui.text(a, "Retry").isShown());
        // Retry hides the screen and reloads the URL that failed, not the start page.
        Ui.click(a, "Retry");
        assertNull(Ui.text(a, "You're offline"));
        assertEquals(START + "/radio", EntryTest.loaded(a));

        fail(START + "/radio");
        // Open in browser hands out the failed URL; the home button loads the start page.
        Ui.click(a, "Open in browser");
        assertEquals(START + "/radio", started().getDataString());
        Ui.click(a, "Go to IxleTra OS home");
        assertEquals(START, EntryTest.loaded(a));

        client.onPageStarted(web, START + "/nft", null);
        // An HTTP 503 for the main frame shows the same screen.
        client.onReceivedHttpError(web, mainFrame(START + "/nft"),
            new android.webkit.WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertNotNull(Ui.text(a, "You're offline"));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Signals the network back through every callback the activity registered; the idle call
        // then runs the reload of the failed page and its toast.
        for (ConnectivityManager.NetworkCallback cb : Shadows.shadowOf(cm).getNetworkCallbacks())
            cb.onAvailable(ShadowNetwork.newInstance(1));
        EntryTest.idle(0);
        assertEquals("Back online \u2014 reloading IxleTra OS", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.text(a, "You're offline"));
        assertEquals(START + "/nft", EntryTest.loaded(a));
    }

    @Test public void infoDialogOpensPageInBrowserAndReloads() {
        // The info dialog's positive button opens the current page in the browser and its neutral
        // button reloads the WebView once.
        Ui.click(a, "i");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(START, started().getDataString());
        Ui.click(a, "i");
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, Shadows.shadowOf(web).getReloadInvocations());
    }

    private static WebChromeClient.FileChooserParams picker() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** The WebView provider's result parsing, which the host here does not have. */
    private static Object provider() {
        // FileChooserParams.parseResult reads through WebViewFactory's provider statics, so
        // getStatics returns a proxy whose parseFileChooserResult gives the result intent's data
        // as a one-element array for RESULT_OK and null otherwise; every other method returns
        // null.
        ClassLoader l = PageTest.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(l, new Class<?>[] {WebViewFactoryProvider.Statics.class},
            (p, m, args) -> m.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK
                ? new Uri[] {((Intent) args[1]).getData()} : null);
        return Proxy.newProxyInstance(l, new Class<?>[] {WebViewFactoryProvider.class},
            (p, m, args) -> m.getName().equals("getStatics") ? statics : null);
    }

    @Test public void fileChooserAnswersThePage() {
        // Set in the private static before the test and cleared in finally, so no later test sees
        // it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider());
        try {
            List<Uri[]> answers = new ArrayList<>();
            ValueCallback<Uri[]> cb = answers::add;
            // A second request while the first is pending answers the earlier callback with null
            // at once.
            assertTrue(chrome.onShowFileChooser(web, cb, picker()));
            assertTrue(chrome.onShowFileChooser(web, cb, picker()));
            assertEquals(1, answers.size());
            assertNull(answers.get(0));
            ShadowActivity.IntentForResult req = Shadows.shadowOf(a).getNextStartedActivityForResult();
            // The picker is started for result under 4101, and the result must come back under it.
            assertEquals(4101, req.requestCode);
            Uri picked = Uri.parse("content://media/1");
            // The data reaches the page through parseFileChooserResult above; a later cancel
            // answers with null.
            Shadows.shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[] {picked}, answers.get(1));

            chrome.onShowFileChooser(web, cb, picker());
            Shadows.shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
            assertNull(answers.get(2));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    /**
     * Records grant or deny in answer; origin defaults to the start origin and can be changed per
     * test.
     */
    private static final class Ask extends PermissionRequest {
        final String[] wants;
        String answer;
        Uri origin = Uri.parse(START);
        Ask(String... wants) { this.wants = wants; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return wants; }
        @Override public void grant(String[] r) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test public void cameraAndMicAskWithRationaleThenAnswerThePage() {
        Ask ask = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Camera plus microphone first shows a rationale; declining it denies the page without
        // asking the system.
        chrome.onPermissionRequest(ask);
        assertEquals("Allow camera and microphone?", Shadows.shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("deny", ask.answer);

        ask = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(ask);
        // Accepting asks the system under 4102 for both permissions, and granting both grants the
        // page.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest sys = Shadows.shadowOf(a).getLastRequestedPermission();
        assertEquals(4102, sys.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, sys.requestedPermissions);
        a.onRequestPermissionsResult(4102, sys.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", ask.answer);

        // After reset a null dialog() proves a microphone-only request shows no rationale and goes
        // straight to the system, whose denial denies the page.
        ShadowAlertDialog.reset();
        ask = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(ask);
        assertNull(dialog());
        a.onRequestPermissionsResult(4102, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("deny", ask.answer);

        // With camera already granted a start-origin request is granted at once, but another
        // origin gets a rationale and stays unanswered.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ask = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(ask);
        assertEquals("grant", ask.answer);
        ask = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ask.origin = Uri.parse("https://video.example");
        chrome.onPermissionRequest(ask);
        assertNull(ask.answer);
        assertEquals("Allow camera?", Shadows.shadowOf(dialog()).getTitle());

        boolean[] location = {true};
        chrome.onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> location[0] = allow);
        assertFalse(location[0]);
    }

    @Test public void alertAndConfirmAnswerThePage() {
        List<Boolean> confirmed = new ArrayList<>();
        // The list only collects confirms: the shadowed cancel does not reach this listener, as
        // the final [true, true] shows, so cancels are checked with wasCancelled.
        JsResult alert = new JsResult(r -> confirmed.add(r.getResult()));
        assertTrue(chrome.onJsAlert(web, START, "Saved", alert));
        assertEquals("Saved", Shadows.shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(true), confirmed);
        JsResult refused = new JsResult(r -> confirmed.add(r.getResult()));
        assertTrue(chrome.onJsConfirm(web, START, "Delete?", refused));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((ShadowJsResult) Shadow.extract(refused)).wasCancelled());
        chrome.onJsConfirm(web, START, "Delete?", new JsResult(r -> confirmed.add(r.getResult())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(true, true), confirmed);
    }

    @Test public void downloadsAreQueuedWithCookiesAndBlobsRefused() {
        CookieManager.getInstance().setCookie(START, "sid=abc");
        // The toast names the file from Content-Disposition, and the queued request carries the
        // page's cookie and the reported user agent.
        Shadows.shadowOf(web).getDownloadListener().onDownloadStart(START + "/files/map.pdf", "UA/1",
            "attachment; filename=\"map.pdf\"", "application/pdf", 10);
        assertEquals("Downloading map.pdf", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        assertEquals(1, Shadows.shadowOf(dm).getRequestCount());
        List<Pair<String, String>> headers = Shadows.shadowOf(Shadows.shadowOf(dm).getRequest(0)).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));

        // A blob URL is not http or https, which DownloadManager needs, so it only gets a toast
        // pointing to the browser and no request is queued.
        Shadows.shadowOf(web).getDownloadListener().onDownloadStart("blob:https://launcher.example/1", "UA/1", null, "image/png", 1);
        assertEquals("That download needs the browser \u2014 use (i) > Open in browser", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Shadows.shadowOf(dm).getRequestCount());
    }
}
