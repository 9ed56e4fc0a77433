/*
 * Opens a web sign-in page in a browser tab and hands the final return address back to JavaScript.
 * start checks its arguments, cancels any earlier pending sign-in, stores the call and scheme,
 * then on the UI thread launches an Auth Tab when the default browser supports one, or otherwise a
 * Custom Tab, which is allowed only for custom-scheme returns. Auth Tab outcomes arrive through
 * onAuthTabResult; Custom Tab returns arrive as a new intent whose scheme and host must match.
 * Because a Custom Tab reports no closing, resuming the app schedules a delayed cancellation,
 * which a matching return clears first. resolve and reject settle the pending call once and reset
 * the shared state.
 */
package com.dranomex.messenger.websignin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "BmWebSignin")
public class BmWebSigninPlugin extends Plugin {
    private static final String RETURN_HOST = "bm-signin";
    /**
     * After a resume with a Custom Tab open, the plugin waits this long before cancelling, so a
     * return intent arriving around the resume can resolve first and remove the timer.
     */
    private static final long CLOSED_TAB_GRACE_MS = 800L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ActivityResultLauncher<Intent> authTabLauncher;
    private PluginCall pendingCall;
    private String pendingScheme;
    /**
     * True only on the Custom Tab path; Auth Tabs report their own cancellation, so the resume
     * timer must not run for them.
     */
    private boolean customTabOpen;

    /**
     * One shared instance, so removeCallbacks can find and drop a timer posted earlier.
     */
    private final Runnable closedTab = () -> reject("The sign-in was cancelled", "cancelled");

    @Override
    public void load() {
        try {
            // If registration throws, authTabLauncher stays null, httpsReturn then reports false,
            // and start falls back to a Custom Tab.
            authTabLauncher = AuthTabIntent.registerActivityResultLauncher(
                getActivity(),
                this::onAuthTabResult
            );
        } catch (Exception exception) {
            Logger.warn("BmWebSignin", "Auth Tab unavailable: " + exception.getMessage());
        }
    }

    @PluginMethod
    public void httpsReturn(PluginCall call) {
        // Any failure while checking is reported as unsupported rather than rejecting the call.
        boolean supported = false;
        try {
            String browser = CustomTabsClient.getPackageName(getContext(), null);
            supported =
                authTabLauncher != null &&
                browser != null &&
                CustomTabsClient.isAuthTabSupported(getContext(), browser);
        } catch (Exception exception) {
            Logger.warn("BmWebSignin", "Auth Tab check failed: " + exception.getMessage());
        }
        JSObject result = new JSObject();
        result.put("supported", supported);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String address = call.getString("url");
        String scheme = call.getString("callbackScheme");
        String httpsHost = call.getString("callbackHost", "");
        String httpsPath = call.getString("callbackPath", "");
        // Https return mode needs both parts, for example host "a" with path "/done"; a path
        // without a leading slash falls back to the custom scheme.
        boolean https =
            httpsHost != null &&
            !httpsHost.isEmpty() &&
            httpsPath != null &&
            httpsPath.startsWith("/");
        // A scheme is required even in https mode.
        if (
            address == null ||
            scheme == null ||
            scheme.isEmpty() ||
            (!address.startsWith("https://") && !address.startsWith("http://"))
        ) {
            call.reject("A sign-in address and a return scheme are required", "invalid");
            return;
        }

        // Only one sign-in can be pending, so any earlier call is settled as cancelled before this
        // one takes its place.
        reject("The sign-in was cancelled", "cancelled");
        pendingCall = call;
        pendingScheme = scheme.toLowerCase(Locale.ROOT);
        Uri uri = Uri.parse(address);
        // Captured as a local because the UI-thread task may run after a reject has cleared
        // pendingScheme.
        String returnScheme = pendingScheme;

        getActivity().runOnUiThread(() -> {
            try {
                String browser = CustomTabsClient.getPackageName(getContext(), null);
                if (
                    authTabLauncher != null &&
                    browser != null &&
                    CustomTabsClient.isAuthTabSupported(getContext(), browser)
                ) {
                    AuthTabIntent authTab = new AuthTabIntent.Builder().build();
                    authTab.intent.setPackage(browser);
                    customTabOpen = false;
                    if (https) {
                        authTab.launch(
                            authTabLauncher,
                            uri,
                            httpsHost.toLowerCase(Locale.ROOT),
                            httpsPath
                        );
                    } else {
                        authTab.launch(authTabLauncher, uri, returnScheme);
                    }
                } else if (https) {
                    // An https return must be verified by an Auth Tab, and a Custom Tab cannot do
                    // this, so the call fails instead of opening a tab.
                    reject(
                        "This browser cannot return to an https address",
                        "unverified"
                    );
                    return;
                } else {
                    CustomTabsIntent customTab = new CustomTabsIntent.Builder().build();
                    // With no default browser found, the intent carries no package and the system
                    // chooses which app opens it.
                    if (browser != null) {
                        customTab.intent.setPackage(browser);
                    }
                    customTabOpen = true;
                    customTab.launchUrl(getActivity(), uri);
                }
            } catch (Exception exception) {
                String message = exception.getMessage() != null
                    ? exception.getMessage()
                    : "The sign-in could not be started";
                reject(message, "failed");
            }
        });
    }

    private void onAuthTabResult(AuthTabIntent.AuthResult result) {
        // RESULT_OK with a null address matches none of the cases below and ends as "failed".
        if (result.resultCode == Activity.RESULT_OK && result.resultUri != null) {
            resolve(result.resultUri);
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            reject("The sign-in was cancelled", "cancelled");
        } else if (
            result.resultCode == AuthTabIntent.RESULT_VERIFICATION_FAILED ||
            result.resultCode == AuthTabIntent.RESULT_VERIFICATION_TIMED_OUT
        ) {
            reject("The return address could not be verified", "unverified");
        } else {
            reject("The sign-in could not be completed", "failed");
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri data = intent != null ? intent.getData() : null;
        if (
            pendingCall == null ||
            data == null ||
            data.getScheme() == null ||
            !pendingScheme.equalsIgnoreCase(data.getScheme()) ||
            !RETURN_HOST.equalsIgnoreCase(data.getHost())
        ) {
            return;
        }
        resolve(data);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (pendingCall == null || !customTabOpen) return;
        // Removing before posting keeps a single timer when the activity resumes several times.
        handler.removeCallbacks(closedTab);
        handler.postDelayed(closedTab, CLOSED_TAB_GRACE_MS);
    }

    private void resolve(Uri uri) {
        handler.removeCallbacks(closedTab);
        PluginCall call = pendingCall;
        // Clearing before settling means any later result finds no pending call and does nothing.
        clear();
        if (call == null) return;
        JSObject result = new JSObject();
        result.put("url", uri.toString());
        call.resolve(result);
    }

    private void reject(String message, String code) {
        handler.removeCallbacks(closedTab);
        PluginCall call = pendingCall;
        clear();
        if (call != null) call.reject(message, code);
    }

    private void clear() {
        pendingCall = null;
        pendingScheme = null;
        customTabOpen = false;
    }
}
