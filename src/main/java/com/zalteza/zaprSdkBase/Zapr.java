package com.zalteza.zaprSdkBase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zaprSdkBase.constants.DefaultValues;
import com.zalteza.zaprSdkBase.services.appProcess.ZaprCredentialsService;
import com.zalteza.zaprSdkBase.services.zaprProcess.ConfigUpdateService;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Zapr {
    public static int HIGH_PRIORITY = 0;

    public static String ZAPR_PREFERENCE_NAME = "ZaprPreferences";
    public static String ARIEL_PREFERENCE_NAME = "ZaprAriel";

    private static boolean shouldShowPolicyDialog = false;
    private static String termsDialogCustomMessage = null;
    private static String termsDialogLink = null;

    //Permissions
    private static boolean isRequestForPermissionsEnabled = true;
    private static boolean isImeiCheckEnabled = false;
    private static boolean isStoragePermissionEnabled = false;

    private static final String TAG = Zapr.class.getSimpleName();

    public static final int PRIORITY = 50001;

    /**
     * Initializes Zapr sdk with given user details.
     *
     * @param context          : This is the context from where the Zapr sdk is initialized
     * @param userName         : The name of the user.
     * @param userGenderString : The gender of the user.
     * @param userDOBString    : The birthday of the user.
     */
    public static void start(Context context, String userName, String userGenderString, String userDOBString) {
        showPolicyDialog(context, userName, userGenderString, userDOBString);
    }

    /**
     * Initializes Zapr sdk.
     *
     * @param context : This is the context from where the Zapr sdk is initialized
     */
    public static void start(Context context) {
        showPolicyDialog(context, null, null, null);
    }

    /**
     * Order matters here. The debug flag is read first so the version log and SettingsManager see
     * it. Permissions are requested before the service starts. setZaprSdkStarted is stored before
     * startService.
     */
    private static void startZaprService(Context context, String userName, String userGenderString, String userDOBString) {

        // Track data sdk start event
        if (context != null) {
            EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
            Event.EventBuilder eventBuilder = new Event.EventBuilder();
            eventBuilder.setEvent("data").setAction("data_sdk_start");
            if (eventsManager != null) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }
        }

        SettingsManager settingsManager = new SettingsManager(context);

        // Only ever turns debug on. A false flag from the properties file leaves an already
        // enabled Logger.debug unchanged.
        if (getOnDeviceDebugFlag(context)) {
            Logger.debug = true;
            settingsManager.setDebugEnabled(true);
        }

        if (Logger.debug)
            Log.i(TAG, "#ZAPR#DATA#: SDK VERSION : " + DefaultValues.SDK_VERSION);

        // Request Permissions
        if (isRequestForPermissionsEnabled) {
            checkPermissions(context);
        }

        Intent registerAppService = new Intent(context, ZaprCredentialsService.class);

        // Empty or null user fields are left out of the intent entirely rather than sent as empty
        // extras.
        if (!TextUtils.isEmpty(userName))
            registerAppService.putExtra("name", userName);
        if (!TextUtils.isEmpty(userGenderString))
            registerAppService.putExtra("gender", userGenderString);
        if (!TextUtils.isEmpty(userDOBString))
            registerAppService.putExtra("birthday", userDOBString);

        if (isImeiCheckEnabled) {
            settingsManager.setImeiCaptureEnabled(true);
        }

        settingsManager.setZaprSdkStarted(true);

        // Runs ZaprCredentialsService with whatever user extras were attached above.
        context.startService(registerAppService);
    }

    /**
     * Stops data collection and submission from Zapr sdk allowing users to opt out of
     * Zapr's services.
     *
     * @param context : This is the context from where the Zapr sdk is stopped
     */
    public static void optOut(Context context) {
        setOptInStatus(false, context);
        new Logger(context).write_log("User requested Opt Out", "zapr_log");
        //logEventForDebugging

        if (context != null) {
            EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
            Event.EventBuilder eventBuilder = new Event.EventBuilder();
            eventBuilder.setEvent("data").setAction("opt-out");
            if (eventsManager != null) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }
        }
    }

    /**
     * Resumes data collection and submission from Zapr sdk allowing users to opt in of
     * Zapr's services.
     *
     * @param context : This is the context from where the Zapr sdk is resumed
     */
    public static void optIn(Context context) {
        setOptInStatus(true, context);
        new Logger(context).write_log("User requested Opt In", "zapr_log");
        //logEventForDebugging

        if (context != null) {
            EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
            Event.EventBuilder eventBuilder = new Event.EventBuilder();
            eventBuilder.setEvent("data").setAction("opt_in");
            if (eventsManager != null) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }
        }
    }

    /**
     * Check whether the user has opted in or not
     *
     * @param context
     */
    public static boolean isOptedIn(Context context) {
        // Ariel logic
        SharedPreferences prefs = context.getSharedPreferences(Zapr.ARIEL_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A user who has never opted in or out reads as not opted in.
        return prefs.getBoolean("userHasOptedIn", false);
    }

    /**
     * Set whether the user has opted in or not
     */
    private static void setOptInStatus(boolean optInValue, Context context) {
        // Ariel logic
        SharedPreferences prefs = context.getSharedPreferences(Zapr.ARIEL_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editable = prefs.edit();
        editable.putBoolean("userHasOptedIn", optInValue);
        editable.commit();
        ConfigUpdateService.switchServiceState(context, optInValue);
    }

    //------------------------------------------------------------------------------------
    //Permissions
    //------------------------------------------------------------------------------------

    /**
     * Activity Only!!
     * Enables fetching of IMEI ID by ZaprData sdk. This will prompt ZaprData sdk
     * to seek permission from user for the same.
     * Default value is false.
     * Call this method before Zapr.start().
     *
     * @param enable
     */
    public static void enableImeiCapture(boolean enable) {
        isImeiCheckEnabled = enable;
    }

    /**
     * Activity Only!!
     * Enables ZaprData sdk to request for storage permission.
     * Default value is false.
     * Call this method before Zapr.start().
     *
     * @param enable
     */
    public static void enableStoragePermission(boolean enable) {
        isStoragePermissionEnabled = enable;
    }

    /**
     * Activity Only!!
     * Enable/disable requesting for required permissions by Zapr.
     * By default, it is enabled.
     * Call this method before Zapr.start().
     *
     * @param isEnabled : true for enabling request for permission by Zapr, else false.
     */
    public static void setRequestForPermissionsEnabled(boolean isEnabled) {
        isRequestForPermissionsEnabled = isEnabled;
    }

    /**
     * Asks only for permissions not yet granted. READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are
     * requested only when their flags are enabled. Any exception is caught and logged, so start()
     * continues.
     */
    private static void checkPermissions(final Context context) {
        try {
            int recordAudioResult = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            int coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            int readPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            int externalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            List<String> permissionsList = new ArrayList<>();

            if (recordAudioResult != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.RECORD_AUDIO);

            if (coarseLocation != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (isImeiCheckEnabled && readPhoneState != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.READ_PHONE_STATE);

            if (isStoragePermissionEnabled && externalStorage != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If everything is already granted, the array is empty and no request is made.
            String[] permissionsToRequest = permissionsList.toArray(new String[permissionsList.size()]);
            if (permissionsToRequest.length > 0) {
                // Permissions can only be requested from an Activity. The dialog's Next button
                // asks the system for them.
                if (context instanceof Activity) {
                    showPermissionsDialog(context, permissionsToRequest);
                }
            }
        } catch (Exception e) {
            Log.e("Zapr", "Activity context not passed to Zapr.start()");
        }
    }

    /**
     * Lists each permission with a readable label. Permissions without a label are omitted from
     * the text but are still requested. Null or empty input shows nothing.
     */
    private static void showPermissionsDialog(final Context context, final String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(DefaultValues.permissionDialogTitle);
            // Not cancelable, so the user must press Next, which leads to the system permission
            // prompt.
            builder.setCancelable(false);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(DefaultValues.permissionDialogMessage).append("\n").append("\n");
            for (String permission : permissions) {
                String readablePermission = getHumanReadablePermissionString(permission);
                if (!TextUtils.isEmpty(readablePermission))
                    stringBuilder.append("\u2022 ").append(readablePermission).append("\n");
            }
            builder.setMessage(stringBuilder.toString());

            builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    try {
                        if (context instanceof Activity) {
                            ActivityCompat.requestPermissions((Activity) context, permissions, 101);
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
            builder.create().show();

            //logEventForDebugging
            if (context != null) {
                EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                eventBuilder.setEvent("data").setAction("permission_dialog_shown");
                if (eventsManager != null) {
                    eventsManager.logEvent(eventBuilder.buildEventForDebug());
                }
            }
        }
    }

    /**
     * Returns null for any permission not listed here. Callers skip null labels.
     */
    private static String getHumanReadablePermissionString(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return "Get device location";
            case Manifest.permission.RECORD_AUDIO:
                return "Record audio";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "Write to External Storage";
            case Manifest.permission.READ_PHONE_STATE:
                return "Read Phone State";
            default:
                return null;
        }
    }

    /**
     * Call this API to set custom message shown to user before requesting for permissions.
     */
    public static void setPermissionRationalDialogMessage(String title, String message) {
        if (!TextUtils.isEmpty(title))
            DefaultValues.permissionDialogTitle = title;
        if (!TextUtils.isEmpty(message))
            DefaultValues.permissionDialogMessage = message;
    }

    //--------------------------------------------------------------------------------------------------
    //policy dialog
    //--------------------------------------------------------------------------------------------------

    public static void enablePolicyDialogWithMessage(String customMessage) {
        if (TextUtils.isEmpty(customMessage)) {
            shouldShowPolicyDialog = false;
            Log.e("Zapr", "Policy dialog disabled as null/empty policy message is set");
        } else {
            shouldShowPolicyDialog = true;
            termsDialogCustomMessage = customMessage;
        }
    }

    /**
     * Accepts only http or https URLs, as checked by URLUtil.isNetworkUrl. Anything else disables
     * the dialog.
     */
    public static void enablePolicyDialogWithPolicyLink(String policyLink) {
        if (TextUtils.isEmpty(policyLink) || !URLUtil.isNetworkUrl(policyLink)) {
            shouldShowPolicyDialog = false;
            Log.e("Zapr", "Policy dialog disabled as invalid link is set");
        } else {
            shouldShowPolicyDialog = true;
            termsDialogLink = policyLink;
        }

    }

    /**
     * The stored accepted, shown and show_again flags are kept, so re-enabling the dialog
     * continues from that state.
     */
    public static void disablePolicyDialog() {
        shouldShowPolicyDialog = false;
    }

    /**
     * Decides whether to start at once, show the terms dialog, or do nothing. The service starts
     * right away when the dialog is disabled or the policy was accepted earlier. Otherwise it
     * starts only from the Accept button.
     */
    private static void showPolicyDialog(final Context context, final String userName, final String userGenderString, final String userDOBString) {
        boolean isDialogShown = getIsPolicyDialogShown(context);
        boolean isPolicyAccepted = getIsPolicyAccepted(context);
        boolean dialogShowAgain = getDialogShowAgain(context);

        // Acceptance is stored in preferences, so once a user accepts, later start() calls skip
        // the dialog even if it is still enabled.
        if (!shouldShowPolicyDialog || isPolicyAccepted) {
            startZaprService(context, userName, userGenderString, userDOBString);
        } else {
            // When the dialog is enabled, the policy is not accepted, and the user ticked "Don't
            // show again", neither the dialog nor the service is started on this call.
            if (!isPolicyAccepted && dialogShowAgain) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Terms and Conditions");
                    ScrollView sv = new ScrollView(context);
                    sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    sv.setVerticalScrollBarEnabled(false);
                    LinearLayout ll = new LinearLayout(context);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ll.setOrientation(LinearLayout.VERTICAL);
                    // Converts 25dp to pixels and rounds to the nearest pixel. For example,
                    // density 2.0 gives 25 * 2.0 + 0.5 = 50.5, which is truncated to 50px. The
                    // bottom padding is left at 0.
                    int padding = (int) (25 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
                    ll.setPadding(padding, padding, padding, 0);
                    final CheckBox showAgainCheckBox = new CheckBox(context);
                    showAgainCheckBox.setText("Don't show again");
                    TextView policyTextView = new TextView(context);
                    StringBuilder stringBuilder = new StringBuilder("By clicking accept you agree to the terms of the Privacy Policy below.");

                    stringBuilder.append("<p>");
                    if (!TextUtils.isEmpty(termsDialogCustomMessage)) {
                        stringBuilder.append(termsDialogCustomMessage);
                        stringBuilder.append("<p>");
                    }

                    if (!TextUtils.isEmpty(termsDialogLink)) {
                        stringBuilder.append(String.format(Locale.US, "<a href='%s'>Privacy Policy</a>", termsDialogLink));
                        stringBuilder.append("<p>");
                    }

                    // The text is built as HTML so the policy link renders as an anchor. The
                    // movement method on the next line is what makes that link respond to taps.
                    policyTextView.setText(Html.fromHtml(stringBuilder.toString()));
                    policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    ll.addView(policyTextView);
                    // The "Don't show again" option only appears after the dialog was shown once
                    if (isDialogShown)
                        ll.addView(showAgainCheckBox);
                    sv.addView(ll);
                    builder.setView(sv);
                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Uses commit so the accepted and shown flags are written to disk
                            // before the service is started below.
                            setPolicyShownAndAccepted(context);
                            // The checkbox state decides whether a rejected or pending dialog
                            // reappears on the next start() call.
                            if (showAgainCheckBox.isChecked())
                                setDialogShowAgain(context, false);
                            else setDialogShowAgain(context, true);
                            // An exception from optIn or the service start is swallowed, so the
                            // dialog still closes without crashing the host app.
                            try {
                                optIn(context);
                                startZaprService(context, userName, userGenderString, userDOBString);
                            } catch (Exception ignore) {
                            }
                        }
                    });
                    builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Reject marks the dialog as shown, which makes the checkbox appear
                            // the next time. The SDK service is not started on this path.
                            setIsPolicyDialogShown(context, true);
                            setIsPolicyAccepted(context, false);
                            if (showAgainCheckBox.isChecked())
                                setDialogShowAgain(context, false);
                            else setDialogShowAgain(context, true);
                            try {
                                optOut(context);
                            } catch (Exception ignore) {
                            }
                        }
                    });
                    builder.create().show();
                    //logEventForDebugging
                    if (context != null) {
                        EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
                        Event.EventBuilder eventBuilder = new Event.EventBuilder();
                        eventBuilder.setEvent("data").setAction("policy_dialog_shown");
                        if (eventsManager != null) {
                            eventsManager.logEvent(eventBuilder.buildEventForDebug());
                        }
                    }
                } catch (Exception e) {
                    if (context != null) {
                        EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
                        Event.EventBuilder eventBuilder = new Event.EventBuilder();
                        eventBuilder.setEvent("data").setAction("policy_dialog_error");
                        if (eventsManager != null) {
                            eventsManager.logCrash(e, eventBuilder);
                        }
                    }
                }
            }
        }

    }


    /**
     * Uses apply, which writes asynchronously. A read right after this call in the same process
     * still sees the new value.
     */
    public static void setIsPolicyDialogShown(final Context context, boolean isShown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_policy_dialog_shown", isShown);
        editor.apply();
    }

    private static void setIsPolicyAccepted(final Context context, boolean accepted) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_policy_accepted", accepted);
        editor.apply();
    }

    private static void setPolicyShownAndAccepted(final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_policy_accepted", true);
        editor.putBoolean("is_policy_dialog_shown", true);
        editor.commit();
    }

    private static void setDialogShowAgain(final Context context, boolean showAgain) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("show_again", showAgain);
        editor.apply();
    }

    /**
     * Defaults to true, so the dialog is eligible to show until the user ticks "Don't show again".
     */
    private static boolean getDialogShowAgain(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("show_again", true);
    }

    private static boolean getIsPolicyDialogShown(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("is_policy_dialog_shown", false);
    }

    private static boolean getIsPolicyAccepted(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("is_policy_accepted", false);
    }


    /*
    Set custom urls to which Zapr would send the data
    Available endpoint names are listed below!
    1. url_registration
    2. url_location_update
    3. url_gcm_update
    4. url_settings_json
    5. url_submit_sample_live
    6. url_submit_sample
    7. url_timesync
    * */
    public static void setDebugEndpoints(Context context, Map<String, String> endpoints) {
        // Endpoints can be overridden only while Logger.debug is on. That can come from the
        // on-device properties file read during start(). endpoints must be non-null.
        if (Logger.debug) { //setting endpoints can only be done while debug is enabled
            SettingsManager settingsManager = new SettingsManager(context);
            for (Map.Entry<String, String> endpoint : endpoints.entrySet()) {
                // Entries with empty keys are skipped without a warning. Unknown names are logged
                // and ignored.
                if (!TextUtils.isEmpty(endpoint.getKey())) {
                    switch (endpoint.getKey()) {
                        case "url_registration":
                        case "url_location_update":
                        case "url_gcm_update":
                        case "url_settings_json":
                        case "url_submit_sample_live":
                        case "url_submit_sample":
                        case "url_timesync":
                            // The value is stored as given, without URL validation.
                            settingsManager.setEndpoint(endpoint.getKey(), endpoint.getValue());
                            break;
                        default:
                            Log.w("Zapr", "Invalid endpoint name : " + endpoint.getKey());
                            break;
                    }
                }
            }
        }
    }

    @SuppressLint("HardwareIds")
    private static boolean getOnDeviceDebugFlag(Context context) {
        boolean result = false;
        if (context != null) {
            try {
                String propName = "zapr.properties";
                File externalDataDir = context.getExternalFilesDir(null);
                if (externalDataDir != null) {
                    File propFile = new File(externalDataDir.getAbsolutePath() + "/" + propName);
                    if (propFile.exists() && propFile.isFile()) {
                        Properties prop = new Properties();
                        InputStream input = null;
                        try {
                            input = new FileInputStream(propFile);
                            prop.load(input);
                            String enableOnDeviceLogging = prop.getProperty("data_sdk_debug", "false");
                            if (enableOnDeviceLogging != null) {
                                // Only the exact strings "true" and "TRUE" enable logging. A value
                                // such as "True" or " true" yields false.
                                switch (enableOnDeviceLogging) {
                                    case "TRUE":
                                    case "true":
                                        result = true;
                                        break;
                                    default:
                                        result = false;
                                        break;
                                }
                                if (result)
                                    Log.i(TAG, "On device logging enabled for Data SDK");
                            }
                        } catch (IOException ex) {
                            Log.w(TAG, "Error while loading custom properties file");
                        } finally {
                            // The stream is closed even when loading fails. Errors on close are
                            // ignored.
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException ex2) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while loading custom properties file!");
            }
        }
        return result;
    }
}
