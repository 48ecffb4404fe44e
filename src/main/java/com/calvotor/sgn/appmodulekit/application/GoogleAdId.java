/*
 * Fetches the advertising ID on a new thread, because the client call blocks. The result goes to
 * the named Unity game object and method as "code:id".
 */
package com.calvotor.sgn.appmodulekit.application;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class GoogleAdId {
	public static void getGoogleAdId(Object activity, String game_object, String method){
		final Activity unity_activity = (Activity)activity;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// If the lookup throws, this default message with code -1 is sent.
				String msg = "-1:00000000-0000-0000-0000-000000000000";

				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(unity_activity.getApplicationContext());
					String id = adInfo.getId();
					boolean isLAT = adInfo.isLimitAdTrackingEnabled();
					Integer res_code = 0;
					// The code is 1 when limit-ad-tracking is on and 0 otherwise, giving for
					// example "1:<id>".
					if(isLAT){
						res_code = 1;
					}

					msg = res_code + ":" + id;
				} catch (Exception exception) {
				}

				UnityPlayer.UnitySendMessage(game_object, method, msg);
			}
		});

		thread.start();
	
	}

}
