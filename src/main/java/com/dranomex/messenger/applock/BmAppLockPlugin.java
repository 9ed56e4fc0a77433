/*
 * Gives the web layer a device-level app lock: it reports which unlock methods exist, shows a
 * system biometric-or-credential prompt, and hides app content from the app switcher. authenticate
 * keeps one prompt and one pending call in fields that the prompt callbacks, cancel and reject all
 * read and clear, so each call is settled once. Below API 33 the privacy screen sets FLAG_SECURE
 * in handleOnPause and clears it in handleOnResume, tracking whether the flag is its own. Prompt
 * and window work runs on the UI thread.
 */
package com.dranomex.messenger.applock;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BmAppLock")
public class BmAppLockPlugin extends Plugin {

    /**
     * The prompt now showing, or null; handleOnPause reads it to leave the window unsecured while
     * the prompt is up.
     */
    private BiometricPrompt prompt;
    /**
     * The authenticate call still waiting for an outcome; whoever settles it reads and nulls it
     * first, so a late callback finds null and does nothing.
     */
    private PluginCall pendingCall;
    /**
     * Last value from setPrivacyScreen; read on pause below API 33.
     */
    private boolean privacyEnabled;

    // True while FLAG_SECURE is set because this plugin added it on
    // pause.
    private boolean securedForPause;

    // Strong biometrics or the device credential on API 30+, weak
    // biometrics or the device credential below.
    private static int allowedAuthenticators() {
        // Both branches add DEVICE_CREDENTIAL, so a device with only a PIN, pattern or password
        // can still pass the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    /**
     * Biometrics only, with no credential, so isAvailable can tell biometrics apart from a plain
     * screen lock.
     */
    private static int biometricAuthenticators() {
        // 15 = BIOMETRIC_STRONG, 255 = BIOMETRIC_WEAK
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 15 : 255;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        Context context = getContext();
        boolean biometrics =
            BiometricManager.from(context).canAuthenticate(biometricAuthenticators()) ==
            BiometricManager.BIOMETRIC_SUCCESS;
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean screenLock = keyguard != null && keyguard.isDeviceSecure();

        // Example: an enrolled fingerprint gives biometrics true and a named kind; no biometrics
        // but a PIN gives "passcode"; neither gives "none".
        String kind = "none";
        if (biometrics) {
            kind = biometricKind(context.getPackageManager());
        } else if (screenLock) {
            kind = "passcode";
        }

        JSObject result = new JSObject();
        // "available" follows the screen lock alone; with no secure keyguard it is false even when
        // "biometrics" is true.
        result.put("available", screenLock);
        result.put("kind", kind);
        result.put("biometrics", biometrics);
        result.put("screenLock", screenLock);
        call.resolve(result);
    }

    // Names the biometric type when the device has exactly one of
    // fingerprint, face and iris; otherwise the neutral "biometric".
    private static String biometricKind(PackageManager packages) {
        boolean fingerprint = packages.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean face = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && packages.hasSystemFeature(PackageManager.FEATURE_FACE);
        boolean iris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && packages.hasSystemFeature(PackageManager.FEATURE_IRIS);

        // Below API 29 face and iris are always false, so only fingerprint can be named there.
        // Example: fingerprint plus face counts 2 and gives "biometric"; no feature counts 0 and
        // also gives "biometric".
        int modalities = (fingerprint ? 1 : 0) + (face ? 1 : 0) + (iris ? 1 : 0);
        if (modalities != 1) return "biometric";
        if (fingerprint) return "fingerprint";
        if (face) return "face";
        return "iris";
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        String reason = call.getString("reason", "");
        String title = call.getString("title");

        getActivity().runOnUiThread(() -> {
            // At most one prompt: the previous call is rejected and
            // its prompt cancelled
            reject("The authentication was cancelled", "cancelled");
            if (prompt != null) {
                prompt.cancelAuthentication();
                prompt = null;
            }

            AppCompatActivity activity = getActivity();

            if (BiometricManager.from(activity).canAuthenticate(allowedAuthenticators())
                    != BiometricManager.BIOMETRIC_SUCCESS) {
                // Rejected directly, because pendingCall has not been set to this call yet.
                call.reject("No screen lock is set on this device", "notAvailable");
                return;
            }

            // Without a title the app name is shown
            String promptTitle = title;
            if (promptTitle == null || promptTitle.isEmpty()) {
                promptTitle = activity.getApplicationInfo()
                    .loadLabel(activity.getPackageManager()).toString();
            }

            BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptTitle)
                .setAllowedAuthenticators(allowedAuthenticators());

            if (reason != null && !reason.isEmpty()) info.setSubtitle(reason);

            // Set before the prompt is built so every callback below, and the catch, settle this
            // call.
            pendingCall = call;

            prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        prompt = null;
                        PluginCall finished = pendingCall;
                        pendingCall = null;
                        // The null check covers a call already settled elsewhere.
                        if (finished != null) finished.resolve();
                    }

                    // Per-attempt failures leave the prompt up for a
                    // retry; only terminal errors end the call
                    @Override
                    public void onAuthenticationFailed() {}

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Clearing the prompt first lets handleOnPause secure the window again.
                        prompt = null;
                        // Example: a lockout error maps to "lockedOut", a user dismissal to
                        // "cancelled".
                        reject(errString.toString(), code(errorCode));
                    }
                }
            );

            try {
                prompt.authenticate(info.build());
            } catch (Exception exception) {
                // Reported to the caller instead of crashing the app
                prompt = null;
                reject(exception.getMessage() != null
                    ? exception.getMessage() : "The prompt could not be shown", "notAvailable");
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only the prompt is cancelled; the pending authenticate call is settled through the
            // prompt's callback, not here. This call resolves even when no prompt was showing.
            if (prompt != null) prompt.cancelAuthentication();
            call.resolve();
        });
    }

    @PluginMethod
    public void setPrivacyScreen(PluginCall call) {
        // A missing or null "enabled" counts as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));

        getActivity().runOnUiThread(() -> {
            privacyEnabled = enabled;

            // API 33+ hides the recents screenshot directly; below,
            // FLAG_SECURE is added on pause instead
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().setRecentsScreenshotEnabled(!enabled);
            } else if (!enabled) {
                // Enabling below API 33 changes nothing now; the flag goes on at the next pause.
                unsecure();
            }

            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();

        // Below API 33, FLAG_SECURE is added while paused so the
        // app switcher shows no content, unless our own prompt is
        // showing
        if (privacyEnabled && prompt == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Only added (and later cleared) if not already set
            Window window = getActivity().getWindow();
            // If FLAG_SECURE was already set from elsewhere, securedForPause stays false and
            // unsecure later leaves that flag in place.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                securedForPause = true;
            }
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Clears only a flag this plugin added on pause.
        unsecure();
    }

    // Clears FLAG_SECURE only if this plugin added it
    private void unsecure() {
        if (!securedForPause) return;
        // Reset before clearing so a repeat call does nothing.
        securedForPause = false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Settles and forgets the pending call; with no pending call it does nothing.
     */
    private void reject(String message, String code) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call != null) call.reject(message, code);
    }

    /**
     * Maps prompt error codes to the plugin's codes; anything unlisted, such as a timeout, becomes
     * "failed".
     */
    private static String code(int errorCode) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return "cancelled";
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "lockedOut";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                return "notAvailable";
            default:
                return "failed";
        }
    }
}
