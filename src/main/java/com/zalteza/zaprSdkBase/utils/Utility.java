package com.zalteza.zaprSdkBase.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class Utility {
    /**
     * Must not be called on the main thread. The caller handles the lookup's exceptions.
     */
    public static AdvertisingIdClient.Info getAdvertisingID(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Throws IllegalStateException when called on the main thread. It may also block while it
        // reaches Play services.
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
    }
}
