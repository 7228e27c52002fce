package com.zalteza.zaprSdkBase.services.zaprProcess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalteza.zaprSdkBase.services.appProcess.UpdateDetailsService;
import com.zalteza.zaprSdkBase.services.appProcess.ZaprCredentialsService;

public class ConfigUpdateService {

    /**
     * Enables the SDK's data services when the user opts in. Disables and stops them when the user
     * opts out, so Android starts neither until the user opts in again.
     */
    public static void switchServiceState(Context context, boolean optedIn) {
        PackageManager packageManager = context.getPackageManager();
        // An explicit enabled state overrides whatever the manifest declares for the component.
        int state = optedIn ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Class<?>[] services = {ZaprCredentialsService.class, UpdateDetailsService.class};
        for (Class<?> service : services) {
            // DONT_KILL_APP keeps the host app's process alive while the state changes.
            packageManager.setComponentEnabledSetting(new ComponentName(context, service), state, PackageManager.DONT_KILL_APP);
            // A service that is already running is stopped as well as disabled.
            if (!optedIn)
                context.stopService(new Intent(context, service));
        }
    }
}
