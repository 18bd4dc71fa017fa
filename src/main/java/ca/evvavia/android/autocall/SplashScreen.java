package ca.evvavia.android.autocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class SplashScreen extends ActionBarActivity {

    /**
     * Passed to LicenseChecker in checkLicense, which uses it to verify the signature on license
     * responses.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Ids passed to showDialog and dispatched in onCreateDialog, so each must be distinct.
     */
    public static final int DIALOG_TERMS = 1;
    public static final int DIALOG_LICENSE = 2;
    public static final int DIALOG_RETRY = 3;
    public static final int DIALOG_GOTOPLAY = 4;

    private static final String LOG_TAG = "SplashScreen";
    private static final String PREFS_FILE = "ca.evvavia.android.autocall.secureprefs";
    /**
     * Keys and marker values for the two flags; a flag counts as set only when its stored value
     * equals the marker exactly, so the "no" default or any other value reads as not set.
     */
    private static final String KEY_LICENSE = "KEY_LICENSE";
    private static final String LICENSE_VERIFIED = "LICENSE_VERIFIED";
    private static final String KEY_TERMS = "KEY_TERMS";
    private static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";
    private static final String TERMS_NOT_ACCEPTED = "TERMS_NOT_ACCEPTED";

    // Placeholder salt; replace with the app's own random bytes.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    String deviceId;
    private TelephonyManager telephonyManager;

    /**
     * Created on the main thread in onCreate; checkLicense posts the progress dialog through it.
     */
    private Handler mHandler;
    /**
     * Null until checkLicense runs; each call replaces it with a new checker.
     */
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private PreferenceObfuscator securePrefs;
    private Obfuscator obfuscator;
    /**
     * Loaded from the preferences in onCreate; the license callback reads terms_accepted to choose
     * its next step.
     */
    private boolean license_verified = false;
    private boolean terms_accepted = false;
    /**
     * Holds whichever dialog onCreateDialog built most recently; the license callback dismisses it
     * only if it is showing.
     */
    private Dialog dialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize the Crashlytics library
        Log.i(LOG_TAG, "Starting Crashlytics");
        Crashlytics.start(this);
        setContentView(R.layout.splashscreen);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = getDeviceUniqueId();
        mHandler = new Handler();
        mLicenseCheckerCallback = new AutocallLicenseCheckerCallback();
        SharedPreferences sp = getSharedPreferences(PREFS_FILE,Activity.MODE_PRIVATE);
        obfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
        securePrefs = new PreferenceObfuscator(sp,obfuscator);
        // Check for the existence of the flags in the shared prefs
        String licensed = securePrefs.getString(KEY_LICENSE,"no");
        // "no" is the default when a key is missing or cannot be decoded; it never equals a
        // marker, so the flag stays false.
        String terms = securePrefs.getString(KEY_TERMS,"no");
        license_verified = licensed.equals(LICENSE_VERIFIED);
        terms_accepted = terms.equals(TERMS_ACCEPTED);
        // With terms already accepted, the splash goes straight to CallsActivity and finishes.
        if (terms_accepted == false) {
            showDialog(DIALOG_TERMS);
        } else {
            startMainApp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only set once checkLicense has run; releases the checker's connection to the licensing
        // service.
        if (mChecker != null) mChecker.onDestroy();
    }

    /**
     * Same suffix test as the content provider, e.g. a package name ending in ".free" gives true.
     */
    private boolean isFree() {
        String packageName = getPackageName();
        boolean free = packageName.endsWith("free");
        return free;
    }

    /**
     * Returns assets/eula.txt, or the terms_of_use string resource if opening or reading throws;
     * because contents is reassigned only after the loop, a failure partway through still returns
     * the resource.
     */
    private String readEulaFile() {
        String contents = this.getResources().getString(R.string.terms_of_use);
        StringBuilder builder = new StringBuilder();
        String line;

        final AssetManager assets = getAssets();

        try {
            InputStream is = assets.open("eula.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while ((line = br.readLine()) != null) {
                // readLine strips line terminators, so each line gets the platform separator back
                // to keep the text's line breaks.
                builder.append(line + System.getProperty("line.separator"));
            }
            br.close();
            contents = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return contents;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        dialog = null;
        switch (id) {
            case DIALOG_LICENSE:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                // You can set properties here to control look and content
                pDialog.setIndeterminate(true);
                pDialog.setMessage("Checking Play license...");
                break;

            case DIALOG_TERMS:
                /* prepare the alert box */
                dialog = new AlertDialog.Builder(this)
                    .setTitle("TERMS OF USE")
                    .setMessage(readEulaFile())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveAccept();
                            startMainApp();
                        }
                    })
                    .setNegativeButton("DECLINE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveReject();
                            exitApp();
                        }
                    })
                    .create();
                break;

            case DIALOG_RETRY:
                /* prepare the alert box */
                dialog = new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(getResources().getString(R.string.dialog_retry))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkLicense();
                        }
                    })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitApp();
                        }
                    })
                .create();
                break;

            case DIALOG_GOTOPLAY:
                dialog = new AlertDialog.Builder(this)
                    .setTitle("Buy Auto Call")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(getResources().getString(R.string.buy_app))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            gotoPlay();
                            exitApp();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitApp();
                        }
                    })
                    .create();
                break;
        }

        return dialog;

    }

    private void checkLicense() {
        Log.i(LOG_TAG, "Checking Play license...");
        mHandler.post(
                new Runnable() {
                    public void run() {
                        showDialog(DIALOG_LICENSE);
                    }
                }
        );
        mChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                obfuscator),
                BASE64_PUBLIC_KEY
        );
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void gotoPlay() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String app_id = getResources().getString(R.string.app_id);
        final String appUrl = String.format("market://details?id=%s", app_id);
        intent.setData(Uri.parse(appUrl));
        startActivity(intent);
    }

    private void startMainApp() {
        final Intent intent = new Intent(getBaseContext(), CallsActivity.class);
        // No transition animation is played, and finish removes the splash from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void exitApp() {
        finish();
    }

    private void saveLicenseVerified() {
        securePrefs.putString(KEY_LICENSE, LICENSE_VERIFIED);
        securePrefs.commit();
    }

    private void saveAccept() {
        securePrefs.putString(KEY_TERMS, TERMS_ACCEPTED);
        securePrefs.commit();
    }

    private void saveReject() {
        securePrefs.putString(KEY_TERMS, TERMS_NOT_ACCEPTED);
        securePrefs.commit();
    }

    private String getDeviceUniqueId() {
        final String tmDevice, tmSerial, androidId;
        // Prefixing "" turns a null result into "null", so the hashCode calls below never get a
        // null.
        tmDevice = "" + telephonyManager.getDeviceId();
        tmSerial = "" + telephonyManager.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // High 64 bits come from the Android id's hash; low 64 bits put the device hash in the top
        // half OR'd with the serial hash, e.g. hashes 1 and 2 give 0x0000000100000002; a negative
        // serial hash sign-extends and sets all 32 upper bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        final String deviceId = deviceUuid.toString();
        return deviceId;
    }

    public void displayResult(final String result) {
    }

    private class AutocallLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int reason) {
            // Dismisses the progress dialog, which the posted showDialog(DIALOG_LICENSE) built
            // last.
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
            }
            // Should allow user access.
            Log.i(LOG_TAG, "Allowing access. Reason = " + reason);
            // Once the activity is finishing, nothing is saved and no dialog is shown.
            if ( ! SplashScreen.this.isFinishing() ) {
                saveLicenseVerified();
                // Verification is stored first; the terms still have to be accepted before the
                // main app opens.
                if (terms_accepted == false) {
                    showDialog(DIALOG_TERMS);
                } else {
                    startMainApp();
                }
            }
        }

        public void dontAllow(int reason) {
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
            }
            Log.i(LOG_TAG, "DISALLOWING ACCESS. Reason = " + reason);
            if (!SplashScreen.this.isFinishing()) {
                displayResult(getString(R.string.not_verified));
                // Policy.RETRY means no definite answer was obtained, so a retry is offered; any
                // other reason leads to the store dialog.
                if (reason == Policy.RETRY) {
                    showDialog(DIALOG_RETRY);
                } else {
                    showDialog(DIALOG_GOTOPLAY);
                }
            }
        }

        /**
         * The error code is passed on as if it were a policy reason, so it shows the retry dialog
         * only when it equals Policy.RETRY and the store dialog otherwise.
         */
        public void applicationError(int errorCode) {
            Log.e(LOG_TAG, "Application Error: " + errorCode);
            dontAllow(errorCode);
        }
    }
}
