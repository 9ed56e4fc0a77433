package com.zalvenia.messenger;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.BridgeActivity;
import com.dranomex.messenger.calls.BmCallsFrame;

import java.util.Locale;

/**
 * Capacitor host activity. It draws edge-to-edge, forwards call-plugin results and shows over the
 * lock screen for incoming calls.
 */
public class MainActivity extends BridgeActivity {

    /**
     * WebView major version from which the WebView reads the safe-area insets itself.
     */
    private static final int WEBVIEW_READS_INSETS = 140;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which creates the bridge and web view these steps use.
        drawBehindSystemBars();
        publishInsetsToOldWebView();
        handleIntent(getIntent());
    }
    // Permission results for the calls plugin's request code go to
    // BmCallsFrame.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 7311) {
            BmCallsFrame.Companion.permissionsSettled(this);
            // The result is not passed to super, so the bridge never sees this request code.
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Screen-capture results (request code 7312) go to the calls
    // plugin.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7312) {
            BmCallsFrame.Companion.screenCaptureSettled(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Tells the calls plugin that the user is leaving the app.
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        BmCallsFrame.Companion.leavingApp();
    }

    private void drawBehindSystemBars() {
        // Draw edge-to-edge: the web view fills the window behind
        // the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // On API 29+ keep the system from drawing a contrast scrim
        // behind transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    // WebView 140 and newer reads the safe-area insets itself; older
    // versions get them published as CSS variables.
    private void publishInsetsToOldWebView() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        if (webViewMajorVersion() >= WEBVIEW_READS_INSETS) return;

        // The listener sits on the web view's parent, so the insets it consumes never reach the
        // web view.
        var frame = (View) getBridge().getWebView().getParent();
        int mask = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout();

        ViewCompat.setOnApplyWindowInsetsListener(frame, (v, insets) -> {
            Insets bars = insets.getInsets(mask);
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

            // On Android 15+ the keyboard height is padded manually.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Padding returns to 0 when the keyboard hides, so none is left behind.
                v.setPadding(0, 0, 0, imeVisible ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0);
            }

            // The bottom inset is 0 while the keyboard is up.
            publishSafeArea(bars.top, bars.right, imeVisible ? 0 : bars.bottom, bars.left);

            // Consume the bar and cutout insets so the system does
            // not pad the web view as well.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(mask, Insets.NONE)
                    .build();
        });
    }

    // Converts the insets to CSS px and sets them as
    // --safe-area-inset-* properties on the root element.
    private void publishSafeArea(int top, int right, int bottom, int left) {
        // Insets arrive in device pixels. For example, a 96 px top inset at density 3.0 becomes
        // 32px.
        float density = getResources().getDisplayMetrics().density;
        // Locale.US keeps %d as ASCII digits, which CSS needs, in every locale.
        String js = String.format(Locale.US,
                "try {" +
                "var style = document.documentElement.style;" +
                "style.setProperty('--safe-area-inset-top', '%dpx');" +
                "style.setProperty('--safe-area-inset-right', '%dpx');" +
                "style.setProperty('--safe-area-inset-bottom', '%dpx');" +
                "style.setProperty('--safe-area-inset-left', '%dpx');" +
                "} catch (e) {}",
                Math.round(top / density),
                Math.round(right / density),
                Math.round(bottom / density),
                Math.round(left / density));

        // evaluateJavascript() must run on the main thread.
        getBridge().executeOnMainThread(
                () -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    // Major version of the current WebView package, 0 when there is
    // none or it can't be parsed.
    private int webViewMajorVersion() {
        PackageInfo webView = WebViewCompat.getCurrentWebViewPackage(this);

        if (webView == null || webView.versionName == null) return 0;

        try {
            return Integer.parseInt(webView.versionName.split("\\.")[0]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("MainActivity", "onNewIntent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    void handleIntent(Intent intent) {
        Log.d("MainActivity", "handleIntent: " + intent.toString());
        if (intent != null) {
            String action = intent.getStringExtra("action");
            Log.d("MainActivity", "action: " + action);
            // Only "incoming_call" shows over the lock screen. Every other action, including
            // "accepted_call", clears it.
            if (action != null && action.equals("incoming_call")) {

                enableOnLockScreen();
            } else {
                disableOnLockScreen();
            }
        } else {
            Log.d("MainActivity", "handleIntent: intent is null");
            disableOnLockScreen();
        }
    }
    void enableOnLockScreen() {
        // API 27+ uses the activity methods; older versions use the window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
    }
    /**
     * Clears only the show and turn-on settings; a keyguard dismissal already requested is not
     * undone.
     */
    void disableOnLockScreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
    }
}
