/*
 * Fills the volatile uuid with the first source that works, in this order: a name-based UUID from
 * the telephony device ID (which needs READ_PHONE_STATE), then one from the Wi-Fi MAC on API 22
 * and below, then the advertising ID fetched on a background thread, and finally a random UUID.
 * Each stage runs only while uuid is still empty and no permission request is pending. When the
 * permission is missing on the first call, the method requests it and stops.
 * onRequestPermissionsResult then reruns it with afterPermission true, so it does not ask again
 * and falls through to the later sources. getUUID returns the empty string until some source
 * succeeds.
 */
package com.calvotor.sgn.appmodulekit.application;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.util.UUID;

public class UUIDGen implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static String TAG = "Unity:UUIDGen";
	
	/**
	 * Volatile because the background thread writes it while other threads read it through
	 * getUUID.
	 */
	private volatile String uuid;
	private Activity m_Activity;
	/**
	 * BundleVersion forwards permission results here, and only this code triggers the retry.
	 */
	private static final int PERM_REQCODE = 0;
	
	public String getUUID() {
		return uuid;
	}

	
	public UUIDGen(Activity mAct) {
		super();
		this.uuid 		= "";
		this.m_Activity	= mAct;
	}

	
	public void getUUIDbyContext() {
		getUUIDbyContext(false);
	}

	
	private void getUUIDbyContext(boolean afterPermission) {
Log.d(TAG,"getUUIDbyContext");
		// Once set by a permission request, this blocks every later stage until the callback
		// reruns the method.
		boolean resultSuspended=false;
		
		if ( m_Activity != null ){
			// A call made after a UUID already exists does nothing.
			if ( !resultSuspended && uuid.isEmpty()) {
				boolean DeviceInfo_ready = false;
				int permissionCheck = ContextCompat.checkSelfPermission(m_Activity,	Manifest.permission.READ_PHONE_STATE);
				if ( permissionCheck == PackageManager.PERMISSION_GRANTED ) {
Log.d(TAG,"ContextCompat.checkSelfPermission GRANTED");
					DeviceInfo_ready = true;
				} else {
					// afterPermission true means the request was already made, so a denial moves
					// on to the MAC and advertising-ID sources instead of asking again.
					if ( !afterPermission ) {
Log.d(TAG,"ContextCompat.checkSelfPermission NOT GRANTED");
						ActivityCompat.requestPermissions(	m_Activity,	new String[]{ Manifest.permission.READ_PHONE_STATE },	PERM_REQCODE );
						resultSuspended = true;
					}
				}
				
				if ( DeviceInfo_ready ) {
Log.d(TAG,"permission.READ_PHONE_STATE granted");
					TelephonyManager mTelephonyMgr = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
					if ( mTelephonyMgr != null ) {
						String deviceId = mTelephonyMgr.getDeviceId();
						if ( deviceId != null ) {
Log.d(TAG,"DeviceID:" + deviceId);
							// nameUUIDFromBytes hashes the bytes, so the same device ID always
							// yields the same UUID.
							uuid = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
						} else {
Log.d(TAG,"DeviceID (null)");
						}
					} else {
Log.d(TAG,"NO TELEPHONY_SERVICE");			
					}
				} else {
Log.d(TAG,"permission.READ_PHONE_STATE denied");			
				}
			}
		
			if ( !resultSuspended && uuid.isEmpty()) {
				// LOLLIPOP_MR1 is API 22.
				if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
					WifiManager wifiManager = (WifiManager)m_Activity.getSystemService(Context.WIFI_SERVICE);
					if ( wifiManager != null ) {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String macAddress = wifiInfo.getMacAddress();
						if ( macAddress != null ) {
Log.d(TAG,"Mac:" + macAddress);
							uuid = UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
						} else {
Log.d(TAG,"NO DEVICE INFO");
						}
					} else {
Log.d(TAG,"NO WIFI_SERVICE");			
					}
				} else {
Log.d(TAG,"API Level " + Build.VERSION.SDK_INT + "; WiFi MAC address cannot be used");			
				}
			}
		} else {
Log.d(TAG,"NO CONTEXT");
		}
		
		if ( !resultSuspended && uuid.isEmpty()) {
			// The advertising ID call blocks, so it runs here, and uuid stays empty until the
			// thread finishes.
			Thread adIdThread = new Thread(new Runnable() {
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_Activity);
						uuid = adInfo.getId();
Log.d(TAG,"AdvertisingInfo ID:" + uuid);
					} catch (Exception exception) {
						// Any failure yields a random UUID. Nothing shown stores it, so a later
						// run gets a different value.
						uuid = UUID.randomUUID().toString();
Log.d(TAG,"Random UUID:" + uuid);
					}
				}
			});
			adIdThread.start();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        Log.d(TAG,"onRequestPermissionsResult");
        switch (requestCode) {
            case PERM_REQCODE:{
                // The method reruns for each READ_PHONE_STATE entry, and grantResults is ignored
                // because the method checks the permission again itself.
                for (String permission : permissions){
                    if (permission.equals(	Manifest.permission.READ_PHONE_STATE)){
                        getUUIDbyContext(true);
                    }
                }
            }
        }
    }

	/**
	 * Shadows android.util.Log so every log call in this class goes to DebugLog.
	 */
	private static class Log {
		public static void d(String tag, String msg) {
			DebugLog.d(tag, msg);
		}
	}
}
