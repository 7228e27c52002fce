/*
 * Android background service that, each time it is started, collects device and app details on a
 * worker thread, posts them as form fields to an update endpoint and then stops itself. onCreate
 * builds the logger and settings manager that the worker later reads. onStartCommand launches the
 * AsyncTask, whose doInBackground gathers the package name, secure Android ID, advertising ID
 * info, version code and name, and operator names, and hands them to NetworkCaller. onPostExecute
 * then calls stopSelf on the main thread. getAppVersion must run before versionName is read,
 * because it fills that field as a side effect.
 */
package com.zalteza.zaprSdkBase.services.appProcess;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zalteza.zaprSdkBase.networking.NetworkCaller;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;
import com.zalteza.zaprSdkBase.utils.Utility;

import java.io.IOException;

public class UpdateDetailsService extends Service
{

	/**
	 * Placeholder text stays in the request if the TelephonyManager calls throw before overwriting
	 * it.
	 */
	private String simOperator = "NO SIM CARD";
	private String networkOperator = "NO NETWORK OPERATOR";
	private Logger logger;
	/**
	 * Null until getAppVersion runs, which stores the package's version name here.
	 */
	private String versionName;
	private SettingsManager settingsManager;

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.logger = new Logger(this);
		settingsManager = new SettingsManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		updateUserDetails(this);

		// START_STICKY asks the system to restart the service if it is killed; the normal end is
		// the stopSelf call in onPostExecute.
		return Service.START_STICKY;
	}

	private void updateUserDetails(final Context context)
	{
		new AsyncTask<String, Integer, String>()
		{
			@Override
			@SuppressLint("HardwareIds")
			protected String doInBackground(String... apiUrl)
			{
				String package_name = context.getApplicationContext().getPackageName();
				String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				AdvertisingIdClient.Info idInfo = null;
				String advertiserId = null;
				boolean isLimitAdTrackingEnabled = false;
				try
				{
					// Any failure while fetching advertising info is only logged, leaving
					// advertiserId null and the flag false, so the request is still built without
					// those fields.
					idInfo = Utility.getAdvertisingID(context);
					if (idInfo != null && !TextUtils.isEmpty(idInfo.getId()))
					{
						advertiserId = idInfo.getId();
						isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
					}

				}
				catch (Exception e)
				{
					Logger.printStackTrace(e);
				}

				String URL = "https://updates.example/viewers/update_gcm";
				// The stored endpoint replaces the built-in default only when it is non-empty.
				if (settingsManager != null && !TextUtils.isEmpty(settingsManager.getEndpoint("url_gcm_update")))
				{
					URL = settingsManager.getEndpoint("url_gcm_update");
				}
				try
				{
					NetworkCaller multipart = new NetworkCaller(URL, "UTF-8", device_id, package_name, true, settingsManager, false, advertiserId, isLimitAdTrackingEnabled);

					// This call must come before the versionName check below, since it sets that
					// field; if the package is not found it throws a RuntimeException, which the
					// catch below logs, so nothing further is added.
					String app_version = Integer.toString(getAppVersion(context));
					if (app_version != null)
					{
						multipart.addFormField("data[Viewer][version_number]", app_version);
					}

					if (versionName != null)
					{
						multipart.addFormField("data[Viewer][version_name]", versionName);
					}

					if (idInfo != null && !TextUtils.isEmpty(advertiserId))
					{
						logger.write_log("advertiser id = " + idInfo, "registration");
						multipart.addFormField("data[Viewer][advertising_id]", idInfo.getId());
						multipart.addFormField("data[Viewer][lmt]", idInfo.isLimitAdTrackingEnabled() + "");
					}
					// Refreshes both operator fields just before they are added to the form.
					getOperatorInfo();

					if (simOperator != null)
					{
						multipart.addFormField("data[Viewer][sim_operator]", simOperator);
					}
					if (networkOperator != null)
					{
						multipart.addFormField("data[Viewer][network_operator]", networkOperator);
					}

					multipart.finish();
				}
				catch (Exception e)
				{
					// Any exception while building or finishing the request ends up here; the task
					// still returns null, so onPostExecute runs and stops the service.
					Logger.printStackTrace(e);
				}
				return null;
			}

			@Override
			public void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// Runs on the main thread after the background work finishes, ending the service
				// started by onStartCommand.
				stopSelf();
			}
		}.execute("");
	}

	public void getOperatorInfo()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			simOperator = tm.getSimOperatorName();
			networkOperator = tm.getNetworkOperatorName();
		}
		catch (Exception e)
		{
			Logger.printStackTrace(e);
		}

		String log = "Network Operator Name : " + networkOperator + "\n" + "Sim Operator Name : " + simOperator;

		logger.write_log(log, "update_app_log");
	}




	/**
	 * Queries Google Play services directly and returns the advertising ID only when
	 * limit-ad-tracking is off; if the lookup throws, the exception is logged and null is
	 * returned.
	 */
	public String getAdvertisingID()
	{
		String advertiserId = null;
		AdvertisingIdClient.Info idInfo = null;

		try
		{
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
		}
		catch (IOException | GooglePlayServicesNotAvailableException
				| IllegalStateException
				| GooglePlayServicesRepairableException e)
		{
			Logger.printStackTrace(e);
		}

		try
		{
			boolean isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
			if (idInfo != null && !isLimitAdTrackingEnabled)
			{
				advertiserId = idInfo.getId();
			}

		}
		catch (Exception e)
		{
			Logger.printStackTrace(e);
		}
		return advertiserId;
	}

	/**
	 * Returns the package's versionCode and, as a side effect, stores its versionName in the
	 * field; a missing package is rethrown as a RuntimeException.
	 */
	private int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.printStackTrace(e);
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
