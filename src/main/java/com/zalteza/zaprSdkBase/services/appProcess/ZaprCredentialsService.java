package com.zalteza.zaprSdkBase.services.appProcess;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zaprSdkBase.networking.NetworkCaller;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;
import com.zalteza.zaprSdkBase.utils.Utility;

/**
 * Started service that posts the app's registration, with the user details that Zapr.start put in
 * its intent, off the main thread; then it starts UpdateDetailsService and stops itself.
 */
public class ZaprCredentialsService extends Service
{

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
		settingsManager = new SettingsManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Returns at once. The work runs on a background thread.
		registerUser(this, intent);

		// Not restarted after it is killed, so the intent is never null.
		return Service.START_NOT_STICKY;
	}

	private void registerUser(final Context context, final Intent intent)
	{
		// Network calls must stay off the main thread. onPostExecute runs back on the main thread.
		new AsyncTask<String, Integer, String>()
		{
			@Override
			@SuppressLint("HardwareIds")
			protected String doInBackground(String... apiUrl)
			{
				String package_name = context.getApplicationContext().getPackageName();
				String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				String advertiserId = null;
				boolean isLimitAdTrackingEnabled = false;
				// A failed lookup leaves the id null, so the advertising fields are left out and
				// registration still posts.
				try
				{
					AdvertisingIdClient.Info idInfo = Utility.getAdvertisingID(context);
					if (idInfo != null)
					{
						advertiserId = idInfo.getId();
						isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
					}
				}
				catch (Exception e)
				{
					Logger.printStackTrace(e);
				}

				String URL = "https://updates.example/viewers/register";
				// The endpoint from settings overrides the built-in URL only when it is non-empty.
				if (!TextUtils.isEmpty(settingsManager.getEndpoint("url_registration")))
				{
					URL = settingsManager.getEndpoint("url_registration");
				}
				try
				{
					// Both flags are true: it always sends the device id and package name, and
					// sends the advertising id when one was found.
					NetworkCaller multipart = new NetworkCaller(URL, "UTF-8", device_id, package_name, true, settingsManager, true, advertiserId, isLimitAdTrackingEnabled);

					// Zapr.start puts each user detail in the intent only when it is set.
					String[] userFields = {"name", "gender", "birthday"};
					for (String field : userFields)
					{
						if (intent.hasExtra(field))
						{
							multipart.addFormField("data[Viewer][" + field + "]", intent.getStringExtra(field));
						}
					}

					// The IMEI is sent only when capture is on and a non-empty value is read.
					if (settingsManager.isImeiCaptureEnabled())
					{
						String imei = getImei();
						if (!TextUtils.isEmpty(imei))
						{
							multipart.addFormField("data[Viewer][imei]", imei);
						}
					}

					multipart.finish();
				}
				catch (Exception e)
				{
					// A failure is only logged. onPostExecute still runs, so the next service
					// starts anyway.
					Logger.printStackTrace(e);
				}
				return null;
			}

			@Override
			public void onPostExecute(String result)
			{
				super.onPostExecute(result);
				// Started whether or not the registration post succeeded.
				startService(new Intent(context, UpdateDetailsService.class));
				stopSelf();
			}
		}.execute("");
	}

	/**
	 * Returns null when READ_PHONE_STATE is not granted or the device has no IMEI.
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	private String getImei()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
		catch (Exception e)
		{
			Logger.printStackTrace(e);
			return null;
		}
	}
}
