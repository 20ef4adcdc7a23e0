/*
 * Keeps an email account session for the app and builds the native screens that sign in, show and
 * end it. Sign-in, sign-up, profile refresh, link-code and logout requests each run on a new
 * thread through call(), and their results are posted back to the main looper, where views and
 * SharedPreferences are updated. All state is shared through one private preferences file: the
 * session token (encrypted with a Keystore AES-GCM key, or stored plain when that fails), the
 * cached profile fields, and the guest and guest_rev flags that shouldGate reads. hasSession
 * decides between the guest and signed-in views in the pill and panel, and injectProfile mirrors
 * the cached profile into a WebView's localStorage.
 */
package com.ixletra.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * IxleTra Account: native email + password sign-in, the "@" header pill and the account panel.
 *
 * The session token is stored encrypted (Android Keystore AES-GCM in SharedPreferences),
 * falling back to private app storage when the Keystore is unavailable. After sign-in the
 * cached profile is injected into the page's localStorage.
 */
public final class AccountGate {

    /**
     * Callbacks into the embedding screen; replayIntro has an empty default, so hosts that don't
     * offer a replay need not implement it.
     */
    public interface Host {
        /** Called when the session or the cached profile changes. */
        void onAccountChanged();
        /** Show the sign-in gate again. */
        void showAccountGate();
        /** Replay the introduction. */
        default void replayIntro() {}
    }

    /**
     * Base URL that each request path is appended to; call() builds the URL as API + path, so
     * every path starts with a slash. The ixletra.api system property points it at another server.
     */
    private static final String API = System.getProperty("ixletra.api", "https://account-api.example");
    /**
     * Identifier sent in the User-Agent header and written into the page's app marker object by
     * injectProfile.
     */
    private static final String APP_ID = "os-android";
    private static final String APP_NAME = "IxleTra OS";

    /**
     * Name of the single private preferences file holding the token, the cached profile and the
     * guest flags.
     */
    private static final String PREFS = "ixletra_account";
    /**
     * Keystore alias of the AES key; only the alias appears in this code, the key material stays
     * inside the Android Keystore.
     */
    private static final String KEY_ALIAS = "ixletra_account_token_key";
    /**
     * Main-looper handler; background threads post their results through it so views, toasts and
     * dialogs are touched only on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * When true, the gate and the forgot-password dialog add a guest option; guestAllowed exposes
     * the same value to callers.
     */
    private static final boolean GUEST_ALLOWED = true;

    // Theme colours.
    private static final int BG = 0xFF040918, INK = 0xFFF7F7FA, MUTED = 0xFFB8B8C8;
    private static final int ACCENT = 0xFFF5C542;

    /**
     * No instances: every member is static.
     */
    private AccountGate() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int dp(Context c, int v) {
        // Converts density-independent pixels to pixels, rounding to the nearest integer; at
        // density 2.625, 14 dp is 36.75 and rounds to 37 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    // ───────────── encrypted token storage (Android Keystore AES-GCM) ─────────────

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before the AndroidKeyStore can be queried; this keystore takes no
        // stream or password.
        ks.load(null);
        // The existing key is reused so tokens encrypted earlier can still be decrypted; a newly
        // generated key under the same alias would make stored ciphertext unreadable.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // First use only: create a 256-bit AES key limited to GCM with no padding, matching the
        // AES/GCM/NoPadding transformation used by storeToken and token.
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    private static void storeToken(Context c, String token) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks a fresh one; it is read back with getIV and
            // stored beside the ciphertext because decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // The plain copy is removed so that later reads go through the encrypted value;
            // token_encrypted is what the account panel reports.
            prefs(c).edit()
                    .putString("token_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("token_ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                    .putBoolean("token_encrypted", true)
                    .remove("token_plain")
                    .apply();
        } catch (Exception e) {
            // Keystore unavailable: fall back to private (app-sandboxed) storage.
            prefs(c).edit().putString("token_plain", token).putBoolean("token_encrypted", false).apply();
        }
    }

    private static String token(Context c) {
        SharedPreferences p = prefs(c);
        // The encrypted copy takes precedence: when token_ct exists, token_plain is never
        // consulted, even if decryption fails.
        String ct = p.getString("token_ct", null);
        if (ct != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length must match what GCM produced when encrypting; the IV is
                // decoded from the Base64 written by storeToken.
                cipher.init(Cipher.DECRYPT_MODE, key(),
                        new GCMParameterSpec(128, Base64.decode(p.getString("token_iv", ""), Base64.NO_WRAP)));
                // doFinal also verifies the GCM tag, so altered ciphertext or a different key
                // throws instead of returning wrong text.
                return new String(cipher.doFinal(Base64.decode(ct, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Any failure, such as a missing Keystore key, is reported as no token, which
                // hasSession and each caller treat as signed out.
                return null;
            }
        }
        // Reached only when no ciphertext is stored: returns the plain fallback written when
        // encryption failed, or null after clearSession or before any sign-in.
        return p.getString("token_plain", null);
    }

    public static boolean hasSession(Context c) {
        // Each call reads and, in the encrypted case, decrypts the token; nothing is cached in
        // memory, so the answer follows the preferences right after storeToken or clearSession.
        return token(c) != null;
    }

    public static boolean guestAllowed() {
        return GUEST_ALLOWED;
    }

    /** True when the gate must be shown: no session and no recorded choice (guest_rev below 2). */
    public static boolean shouldGate(Context c) {
        // Example: a fresh install has no token and guest_rev defaults to 0, so 0 < 2 and the gate
        // is shown.
        if (hasSession(c)) return false;
        // guest_rev is written as 2 by both guest buttons, by a successful sign-in and by logout,
        // so after any of these the gate stays hidden.
        return prefs(c).getInt("guest_rev", 0) < 2;
    }

    // ───────────── profile cache ─────────────

    private static void saveProfile(Context c, JSONObject user) {
        // Responses without a user object leave the cached profile as it was.
        if (user == null) return;
        // The whole JSON is kept for injectProfile; four fields are copied separately for the pill
        // and panel, with missing fields stored as empty strings so readers can test isEmpty.
        prefs(c).edit()
                .putString("profile", user.toString())
                .putString("username", user.optString("username", ""))
                .putString("email", user.optString("email", ""))
                .putString("displayName", user.optString("displayName", ""))
                .putString("linkedWallet", user.optString("linkedWallet", ""))
                .apply();
    }

    private static void clearSession(Context c) {
        // Removes the token in every stored form and all profile fields; token_encrypted and the
        // guest flags are kept, so callers set guest state themselves, as logout does.
        prefs(c).edit()
                .remove("token_iv").remove("token_ct").remove("token_plain")
                .remove("profile").remove("username").remove("email")
                .remove("displayName").remove("linkedWallet")
                .apply();
    }

    /** Inject the cached profile into the page under the 'ixletra-account-profile-v1' localStorage key. */
    public static void injectProfile(WebView wv) {
        if (wv == null) return;
        String profile = prefs(wv.getContext()).getString("profile", null);
        String js;
        // The profile is injected only while a token also exists, so a profile left behind without
        // a session is removed from the page instead.
        if (profile != null && hasSession(wv.getContext())) {
            // JSONObject.quote turns each value into an escaped JavaScript string literal, so
            // quotes or backslashes in the profile stay inside the string. The dispatched event
            // lets page code react to the change without polling localStorage.
            js = "try{window.__IXLETRA_APP__={app:" + JSONObject.quote(APP_ID)
                    + ",account:true};localStorage.setItem('ixletra-account-profile-v1',"
                    + JSONObject.quote(profile) + ");window.dispatchEvent(new CustomEvent('ixletra-account'));}catch(e){}";
        } else {
            // Signed-out path: mark the page as guest and remove any profile it still holds, then
            // fire the same event.
            js = "try{window.__IXLETRA_APP__={app:" + JSONObject.quote(APP_ID)
                    + ",account:false,guest:true};localStorage.removeItem('ixletra-account-profile-v1');"
                    + "window.dispatchEvent(new CustomEvent('ixletra-account'));}catch(e){}";
        }
        // Errors from the call are swallowed; the try/catch inside the script also keeps a
        // page-side failure from surfacing.
        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    // ───────────── network (background thread, main-looper callback) ─────────────

    private static class Resp { int status; JSONObject json; }

    /**
     * Blocking HTTP helper, so it must run off the main thread. Connection failures propagate as
     * exceptions; HTTP error statuses do not, they come back in status.
     */
    private static Resp call(String path, String method, JSONObject body, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(API + path).openConnection();
        conn.setRequestMethod(method);
        // Connect waits up to 15 seconds and each read up to 20 seconds before throwing.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "IxleTraAndroid (" + APP_ID + ")");
        // The bearer header is added only for authenticated calls; login and signup pass a null
        // token.
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // setDoOutput must be set before getOutputStream; GET calls pass no body and skip this
            // block.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        Resp r = new Resp();
        r.status = conn.getResponseCode();
        // For status 400 and above getInputStream throws, so the error stream is read instead; it
        // can be null when the server sent no body, which the check below handles.
        InputStream in = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
        }
        // An empty or non-JSON body becomes an empty object, so callers can use optString and
        // optJSONObject without null checks and get their defaults.
        try { r.json = new JSONObject(sb.toString()); } catch (Exception e) { r.json = new JSONObject(); }
        return r;
    }

    /**
     * Picks a readable error from the response's "message" or "error" field, or returns the
     * fallback when neither is present.
     */
    private static String errorText(Resp r, String fallback) {
        // Example: {"message":"","error":"bad_password"} skips the empty message and returns
        // "bad_password"; {} returns the fallback.
        String m = r.json.optString("message", "");
        if (!m.isEmpty()) return m;
        String e = r.json.optString("error", "");
        if (!e.isEmpty()) return e;
        return fallback;
    }

    /** Background profile refresh — silent; clears the session only on 401/403. */
    public static void refreshAsync(Activity act, Host host) {
        // The token is read on the calling thread before the worker starts; with no token there is
        // nothing to refresh and no thread is started.
        String tok = token(act);
        if (tok == null) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Resp r = call("/api/me", "GET", null, tok);
                    UI.post(new Runnable() {
                        public void run() {
                            // Only 200 updates the cache and only 401 or 403 signs out; other
                            // statuses and network exceptions leave the session and cached profile
                            // unchanged.
                            if (r.status == 200) {
                                saveProfile(act, r.json.optJSONObject("user"));
                                if (host != null) host.onAccountChanged();
                            } else if (r.status == 401 || r.status == 403) {
                                // After this, hasSession returns false, so whatever the host
                                // redraws on onAccountChanged sees the signed-out state.
                                clearSession(act);
                                if (host != null) host.onAccountChanged();
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        }).start();
    }

    // ───────────────── UI builders ─────────────────

    private static TextView label(Context c, String text, int sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(text);
        // setTextSize with a bare number uses scaled pixels, so text follows the user's font-size
        // setting.
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return v;
    }

    private static EditText field(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(0xFF8A8A9A);
        e.setTextColor(INK);
        e.setTextSize(15);
        e.setInputType(inputType);
        e.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1A1A22);
        bg.setCornerRadius(dp(c, 14));
        bg.setStroke(dp(c, 1), 0xFF33333F);
        e.setBackground(bg);
        e.setPadding(dp(c, 16), dp(c, 13), dp(c, 16), dp(c, 13));
        // Full width, height of one line of text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 10);
        e.setLayoutParams(lp);
        return e;
    }

    private static Button primaryBtn(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextColor(0xFF111111);
        b.setTextSize(15);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ACCENT);
        // A radius far larger than half the 52 dp height rounds both ends fully, giving a pill
        // shape.
        bg.setCornerRadius(dp(c, 999));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 52));
        lp.topMargin = dp(c, 16);
        b.setLayoutParams(lp);
        return b;
    }

    private static Button ghostBtn(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextColor(INK);
        b.setTextSize(14);
        b.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        // Fully transparent fill, so only the outline stroke is drawn.
        bg.setColor(0x00000000);
        bg.setCornerRadius(dp(c, 999));
        bg.setStroke(dp(c, 1), 0xFF44444F);
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 48));
        lp.topMargin = dp(c, 10);
        b.setLayoutParams(lp);
        return b;
    }

    public static View buildGate(Activity act, Runnable onEnter) {
        // Default entry point: the same gate without the step heading.
        return buildGate(act, onEnter, false);
    }

    /**
     * The IxleTra Account email sign-in gate. stepTwo = true adds a "step 2 of 2" heading above
     * the title. Email sign-in never holds the wallet or keys.
     */
    public static View buildGate(final Activity act, final Runnable onEnter, boolean stepTwo) {
        // One-element array so the anonymous listeners below can switch between sign-in (false)
        // and sign-up (true); it is also read on the worker thread when the request body is built.
        final boolean[] signup = {false};

        ScrollView scroll = new ScrollView(act);
        scroll.setBackgroundColor(BG);
        // Fill viewport lets the column stretch to the screen height, so CENTER_VERTICAL centres
        // short content while longer content scrolls.
        scroll.setFillViewport(true);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(dp(act, 28), dp(act, 40), dp(act, 28), dp(act, 40));
        scroll.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setContentDescription("IxleTra OS logo");
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(act, 84), dp(act, 84));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        logoLp.bottomMargin = dp(act, 16);
        logo.setLayoutParams(logoLp);
        col.addView(logo);

        if (stepTwo) {
            TextView step = label(act, "STEP 2 OF 2 — YOUR ACCOUNT", 12, ACCENT, true);
            step.setGravity(Gravity.CENTER);
            step.setPadding(0, 0, 0, dp(act, 8));
            col.addView(step);
        }

        TextView title = label(act, "Welcome to IxleTra OS", 28, INK, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        TextView sub = label(act, "One IxleTra Account — same email, same account in every app", 15, MUTED, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(act, 6), 0, dp(act, 10));
        col.addView(sub);

        // ── email sign-in fields ──
        final EditText emailF = field(act, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The username hint lets autofill services pair this email with the password field below.
        emailF.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        col.addView(emailF);

        final EditText usernameF = field(act, "@username (letters, numbers, _)", InputType.TYPE_CLASS_TEXT);
        // Hidden until sign-up mode; applyMode switches this field and the age checkbox together.
        usernameF.setVisibility(View.GONE);
        col.addView(usernameF);

        final EditText passwordF = field(act, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordF.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        col.addView(passwordF);

        // Age confirmation — signup only.
        final CheckBox ageBox = new CheckBox(act);
        ageBox.setText("I confirm I am 18 years of age or older");
        ageBox.setTextColor(MUTED);
        ageBox.setTextSize(13);
        ageBox.setVisibility(View.GONE);
        ageBox.setPadding(0, dp(act, 10), 0, 0);
        col.addView(ageBox);

        // "Show password" toggle and "Forgot password?" on the same row.
        LinearLayout linkRow = new LinearLayout(act);
        linkRow.setOrientation(LinearLayout.HORIZONTAL);
        linkRow.setGravity(Gravity.CENTER_VERTICAL);
        linkRow.setPadding(0, dp(act, 6), 0, 0);

        final TextView showPwBtn = label(act, "Show password", 13, MUTED, true);
        showPwBtn.setPadding(dp(act, 4), dp(act, 8), dp(act, 12), dp(act, 8));
        showPwBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The password variation shares a bit with the visible variation (0x80 versus
                // 0x90), so the masked value ANDed with 0x90 gives 0x80 and fails the equality; a
                // nonzero test would wrongly report visible.
                boolean visible = (passwordF.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                // setInputType resets the cursor, so the position is saved first and restored,
                // clamped to the current text length.
                int caret = passwordF.getSelectionStart();
                passwordF.setInputType(InputType.TYPE_CLASS_TEXT
                        | (visible ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
                if (caret >= 0) passwordF.setSelection(Math.min(caret, passwordF.getText().length()));
                showPwBtn.setText(visible ? "Show password" : "Hide password");
            }
        });
        linkRow.addView(showPwBtn);

        View spacer = new View(act);
        // Zero width with weight 1 takes all spare space, pushing the forgot link to the right
        // edge.
        linkRow.addView(spacer, new LinearLayout.LayoutParams(0, dp(act, 1), 1f));

        TextView forgotBtn = label(act, "Forgot password?", 13, ACCENT, true);
        forgotBtn.setPadding(dp(act, 12), dp(act, 8), dp(act, 4), dp(act, 8));
        forgotBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Password reset is not offered in the app: offer a way back to sign-in
                // or to continue as a guest.
                AlertDialog.Builder b = new AlertDialog.Builder(act)
                        .setTitle("Forgot password?")
                        .setMessage("Password reset by email is not available in the app yet, so we cannot send a reset link from here.\n\nTry signing in with the password you created your IxleTra Account with — same email, same account in every app. Your Jupiter wallet and funds are never tied to this password.")
                        .setNegativeButton("Back to sign-in", null);
                if (GUEST_ALLOWED) {
                    b.setPositiveButton("Continue as guest", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // Same writes as the guest button: guest_rev 2 makes shouldGate return
                            // false on later launches.
                            prefs(act).edit().putBoolean("guest", true).putInt("guest_rev", 2).apply();
                            onEnter.run();
                        }
                    });
                }
                b.show();
            }
        });
        linkRow.addView(forgotBtn);
        col.addView(linkRow);

        final TextView errorView = label(act, "", 13, 0xFFFF8A8A, true);
        errorView.setPadding(0, dp(act, 12), 0, 0);
        errorView.setVisibility(View.GONE);
        col.addView(errorView);

        // Submit button for both modes; applyMode and the request handlers switch its label and
        // enabled state.
        final Button submit = primaryBtn(act, "Sign in with email");
        col.addView(submit);

        final Button toggle = ghostBtn(act, "New here? Create account with email");
        col.addView(toggle);

        if (GUEST_ALLOWED) {
            final Button guest = ghostBtn(act, "Continue as guest");
            guest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Records the guest choice before onEnter so the host sees it when deciding
                    // what to show next.
                    prefs(act).edit().putBoolean("guest", true).putInt("guest_rev", 2).apply();
                    onEnter.run();
                }
            });
            col.addView(guest);
        }

        // Identity/wallet note.
        TextView foot = label(act,
                "•  Same email = same account everywhere. Already created an IxleTra Account with this email? Sign in — do not create a second one.\n"
                + "•  Websites stay Jupiter-only. After sign-in, tap the @ pill → Link Jupiter wallet to connect the two.\n"
                + "•  Jupiter signs trades, tips and mints. Email never holds your wallet or keys.\n\n"
                + "Heads up: password-reset email is not available in the app yet, so keep your password somewhere safe.",
                12, 0xFF8A8A9A, false);
        foot.setPadding(0, dp(act, 18), 0, 0);
        col.addView(foot);

        // Rebuilds visibility and labels from signup[0]; it also re-enables the submit button and
        // hides the error, so any error text must be set after it runs.
        final Runnable applyMode = new Runnable() {
            public void run() {
                usernameF.setVisibility(signup[0] ? View.VISIBLE : View.GONE);
                ageBox.setVisibility(signup[0] ? View.VISIBLE : View.GONE);
                submit.setEnabled(true);
                submit.setText(signup[0] ? "Create account" : "Sign in with email");
                toggle.setText(signup[0] ? "Already have an account? Sign in"
                        : "New here? Create account with email");
                errorView.setVisibility(View.GONE);
            }
        };
        toggle.setOnClickListener(new View.OnClickListener() {
            // Each tap flips the mode and immediately redraws the form to match; taps while a
            // request runs (submit disabled) are ignored.
            public void onClick(View v) { if (!submit.isEnabled()) return; signup[0] = !signup[0]; applyMode.run(); }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String email = emailF.getText().toString().trim().toLowerCase(java.util.Locale.US);
                final String password = passwordF.getText().toString();
                // Every '@' is stripped, so "@alice" and "alice" send the same username.
                final String username = usernameF.getText().toString().trim().replace("@", "");

                int at = email.indexOf('@');
                if (at <= 0 || email.indexOf('.', at) < at + 2 || password.isEmpty()) {
                    errorView.setText("Enter a valid email and your password.");
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                // The age checkbox is checked only in sign-up mode; sign-in ignores it.
                if (signup[0] && !ageBox.isChecked()) {
                    errorView.setText("Confirm you are 18 or older to create an account.");
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                // Disabled until a response or failure arrives, so repeat taps cannot start a
                // second request.
                submit.setEnabled(false);
                submit.setText(signup[0] ? "Creating account…" : "Signing in…");
                errorView.setVisibility(View.GONE);

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject b = new JSONObject();
                            b.put("email", email);
                            b.put("password", password);
                            // ageAttested is sent only on sign-up, after the checkbox check above;
                            // an empty username is left out of the body.
                            if (signup[0]) {
                                b.put("ageAttested", true);
                                if (!username.isEmpty()) b.put("username", username);
                            }
                            // Sign-up and sign-in share one body shape and differ only in path; no
                            // token is sent.
                            final Resp r = call(signup[0] ? "/api/signup" : "/api/login", "POST", b, null);
                            UI.post(new Runnable() {
                                public void run() {
                                    String tok = r.json.optString("sessionToken", "");
                                    // Success needs both a 200 or 201 status and a non-empty
                                    // sessionToken; a success status without a token falls into
                                    // the failure branch.
                                    if ((r.status == 200 || r.status == 201) && !tok.isEmpty()) {
                                        // Token and profile are stored before onEnter runs, so the
                                        // host already sees a session when it continues.
                                        storeToken(act, tok);
                                        saveProfile(act, r.json.optJSONObject("user"));
                                        // guest false with guest_rev 2 marks a recorded choice, so
                                        // the gate is not shown again while the session lasts.
                                        prefs(act).edit().putBoolean("guest", false).putInt("guest_rev", 2).apply();
                                        Toast.makeText(act, r.json.optBoolean("existing", false)
                                                ? "Welcome back — same IxleTra Account"
                                                : "Signed in to IxleTra Account", Toast.LENGTH_SHORT).show();
                                        onEnter.run();
                                    } else {
                                        // A sign-up for an existing email switches the form to
                                        // sign-in; applyMode runs first because it hides the error
                                        // view, and the message is set after it.
                                        if (signup[0] && r.status == 409
                                                && "account_exists".equals(r.json.optString("error", ""))) {
                                            // Signup email already has an account: switch to sign-in.
                                            signup[0] = false;
                                            applyMode.run();
                                            errorView.setText("You already have an IxleTra Account with this email — sign in with your password. Same email, same account everywhere.");
                                            errorView.setVisibility(View.VISIBLE);
                                        } else {
                                            // Other failures restore the button for the current
                                            // mode and show the server's message, or the fallback
                                            // when it gives none.
                                            submit.setEnabled(true);
                                            submit.setText(signup[0] ? "Create account" : "Sign in with email");
                                            errorView.setText(errorText(r, "Sign-in failed. Check your details and try again."));
                                            errorView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Reached when the request throws, such as on a timeout or no network;
                            // the form is restored the same way as on an error status.
                            UI.post(new Runnable() {
                                public void run() {
                                    submit.setEnabled(true);
                                    submit.setText(signup[0] ? "Create account" : "Sign in with email");
                                    errorView.setText("Couldn't reach IxleTra Account. Check your connection and try again.");
                                    errorView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // Enter submits.
        emailF.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The password field ends the form, so the keyboard shows a done action instead of next.
        passwordF.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // performClick runs the same validation and request as a tap on the button.
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit.performClick(); return true; }
                return false;
            }
        });

        return scroll;
    }

    // ─────────────────── header pill ("@" pill) ───────────────────

    /** The "@" account pill; tapping it opens the account panel. */
    public static TextView accountButton(final Activity act, final Host host) {
        // The click opens the account panel in its guest or signed-in form, as hasSession decides
        // at that moment.
        TextView pill = label(act, "@", 13, ACCENT, true);
        pill.setPadding(dp(act, 12), 0, dp(act, 12), 0);
        pill.setGravity(Gravity.CENTER);
        pill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showAccount(act, host); }
        });
        // Sets the initial label and background; hosts can call refreshPill again after a change.
        refreshPill(pill, act);
        return pill;
    }

    public static void refreshPill(TextView pill, Context c) {
        if (pill == null || c == null) return;
        boolean in = hasSession(c);
        String username = prefs(c).getString("username", "");
        // Three states: signed in with a cached username shows "@name", signed in without one
        // shows a larger bare "@", and signed out shows the sign-in label.
        if (in && !username.isEmpty()) {
            pill.setText("@" + username);
            pill.setTextSize(13);
        } else if (in) {
            pill.setText("@");
            pill.setTextSize(16);
        } else {
            pill.setText("✉ Email sign-in");
            pill.setTextSize(13);
        }
        // A new drawable is built on each call, so repeated refreshes do not share state.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(c, 19));
        bg.setColor(0xCC111118);
        bg.setStroke(dp(c, 1), ACCENT);
        pill.setBackground(bg);
        // Screen readers hear the account name or the sign-in prompt instead of the bare symbol.
        pill.setContentDescription(in
                ? "IxleTra Account" + (username.isEmpty() ? "" : ", @" + username)
                : "Sign in to IxleTra Account with email");
    }

    // ─────────────────── account panel (identity only) ───────────────────

    /** The account panel: sign-in for guests; link wallet, refresh and log out when signed in. */
    public static void showAccount(final Activity act, final Host host) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(act, 22), dp(act, 16), dp(act, 22), dp(act, 8));

        // The dialog only exists once show() returns at the end, so listeners reach it through
        // this holder; the null checks cover that ordering.
        final AlertDialog[] holder = new AlertDialog[1];

        // Guest view: a single sign-in button that closes this panel and asks the host to show the
        // gate again.
        if (!hasSession(act)) {
            col.addView(label(act, "Browsing as guest", 17, 0xFF111111, true));
            TextView note = label(act, "Sign in with your IxleTra Account to sync your identity across IxleTra apps. Jupiter signing inside the app is unchanged.", 13, 0xFF444444, false);
            note.setPadding(0, dp(act, 8), 0, 0);
            col.addView(note);
            Button signIn = primaryBtn(act, "Sign in / Create account");
            signIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder[0] != null) holder[0].dismiss();
                    if (host != null) host.showAccountGate();
                }
            });
            col.addView(signIn);
        } else {
            SharedPreferences p = prefs(act);
            String un = p.getString("username", "");
            String dn = p.getString("displayName", "");
            String email = p.getString("email", "");
            String linked = p.getString("linkedWallet", "");
            // An empty display name falls back to the app name as the heading.
            col.addView(label(act, dn.isEmpty() ? "IxleTra OS" : dn, 17, 0xFF111111, true));
            StringBuilder sub = new StringBuilder();
            if (!un.isEmpty()) sub.append("@").append(un).append("\n");
            if (!email.isEmpty()) sub.append(email).append("\n");
            // A linked address is shortened to its first and last four characters, so
            // "ABCDEFGHWXYZ" shows as "ABCD…WXYZ"; a value of three characters appears in both
            // halves, as "abc…abc".
            sub.append(linked.isEmpty() ? "Jupiter wallet: not linked yet"
                    : "Jupiter wallet linked: " + linked.substring(0, Math.min(4, linked.length())) + "…"
                            + linked.substring(Math.max(0, linked.length() - 4)));
            // Defaults to true when the flag was never written, so the encrypted wording is shown
            // in that case.
            sub.append(p.getBoolean("token_encrypted", true)
                    ? "\nSession stored encrypted (Android Keystore)." : "\nSession stored in private app storage (Keystore unavailable).");
            TextView info = label(act, sub.toString(), 13, 0xFF444444, false);
            info.setPadding(0, dp(act, 8), 0, 0);
            col.addView(info);

            Button link = primaryBtn(act, "Link Jupiter wallet — get code");
            link.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder[0] != null) holder[0].dismiss();
                    // The panel is dismissed first; requestLinkCode shows its own dialog once the
                    // code arrives.
                    requestLinkCode(act, host);
                }
            });
            col.addView(link);

            Button refresh = ghostBtn(act, "Refresh profile");
            refresh.setTextColor(0xFF111111);
            refresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // refreshAsync returns at once; any result reaches the host later through
                    // onAccountChanged.
                    refreshAsync(act, host);
                    Toast.makeText(act, "Refreshing…", Toast.LENGTH_SHORT).show();
                    if (holder[0] != null) holder[0].dismiss();
                }
            });
            col.addView(refresh);

            Button logout = ghostBtn(act, "Log out of IxleTra Account");
            logout.setTextColor(0xFFB00020);
            logout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder[0] != null) holder[0].dismiss();
                    // Dismissed before logout so the panel does not keep showing the signed-in
                    // details.
                    logout(act, host);
                }
            });
            col.addView(logout);
        }

        // Replay the introduction.
        Button replay = ghostBtn(act, "Replay introduction");
        replay.setTextColor(0xFF111111);
        replay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder[0] != null) holder[0].dismiss();
                if (host != null) host.replayIntro();
            }
        });
        col.addView(replay);

        // show() builds and displays the dialog in one step; its result is kept for the listeners
        // above.
        holder[0] = new AlertDialog.Builder(act)
                .setTitle("IxleTra Account")
                .setView(col)
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Requests a one-time link code and shows it with a copy button. Nothing is linked here:
     * the user enters the code on the website and signs with Jupiter there.
     */
    private static void requestLinkCode(final Activity act, final Host host) {
        // The session is checked again; without a token the panel is reopened, where hasSession
        // now picks the guest view.
        final String tok = token(act);
        if (tok == null) { showAccount(act, host); return; }
        Toast.makeText(act, "Getting link code…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Authenticated POST with an empty JSON object as body.
                    final Resp r = call("/api/link/code", "POST", new JSONObject(), tok);
                    UI.post(new Runnable() {
                        public void run() {
                            String code = r.json.optString("code", "");
                            // A 200 without a code is treated like an error, and the toast uses
                            // the server's message when one is given.
                            if (r.status != 200 || code.isEmpty()) {
                                Toast.makeText(act, errorText(r, "Couldn't get a link code. Try again."), Toast.LENGTH_LONG).show();
                                return;
                            }
                            LinearLayout col = new LinearLayout(act);
                            col.setOrientation(LinearLayout.VERTICAL);
                            col.setPadding(dp(act, 22), dp(act, 16), dp(act, 22), dp(act, 8));
                            // The code is shown large in a monospace face so similar-looking
                            // characters are easier to tell apart.
                            TextView codeView = label(act, code, 34, 0xFF111111, true);
                            codeView.setGravity(Gravity.CENTER);
                            codeView.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
                            col.addView(codeView);
                            TextView how = label(act, "On the IxleTra OS or Social website, signed in with Jupiter, open “Link IxleTra Account”, enter this code and sign with Jupiter.\n\nCode expires in 10 minutes and works once. Anyone with the code still needs your Jupiter signature to link.", 13, 0xFF444444, false);
                            how.setPadding(0, dp(act, 12), 0, 0);
                            col.addView(how);
                            new AlertDialog.Builder(act)
                                    .setTitle("Link Jupiter wallet")
                                    .setView(col)
                                    .setPositiveButton("Copy code", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int which) {
                                            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                                    act.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // The clipboard service lookup can return null, so the
                                            // copy is skipped in that case.
                                            if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("IxleTra link code", code));
                                            Toast.makeText(act, "Code copied", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setNegativeButton("Done", null)
                                    .show();
                        }
                    });
                } catch (Exception e) {
                    UI.post(new Runnable() {
                        public void run() { Toast.makeText(act, "Couldn't reach IxleTra Account.", Toast.LENGTH_LONG).show(); }
                    });
                }
            }
        }).start();
    }

    // ─────────────────── log out ───────────────────

    private static void logout(final Activity act, final Host host) {
        // The token is read before clearSession removes it, since the server logout below still
        // needs it.
        final String tok = token(act);
        clearSession(act);
        // Logging out records a guest choice, so shouldGate does not show the gate again.
        prefs(act).edit().putBoolean("guest", true).putInt("guest_rev", 2).apply();
        if (host != null) host.onAccountChanged();
        Toast.makeText(act, "Logged out of IxleTra Account", Toast.LENGTH_SHORT).show();
        // The server request is best effort: local state is already cleared and its outcome is
        // ignored.
        if (tok != null) {
            new Thread(new Runnable() {
                public void run() {
                    try { call("/api/logout", "POST", new JSONObject(), tok); } catch (Exception ignored) {}
                }
            }).start();
        }
    }
}
