/*
 * Bridges link launches to the NoahParty SDK. Create builds a single handler that registers itself
 * with the AppModuleHook singleton to receive intents. For each VIEW intent it sets up the SDK,
 * passes the intent's data URI to NoahParty.openUri, and forwards the result to the Unity object
 * named NoahParty. Destroy clears the singleton so that a later Create builds and registers a
 * fresh handler.
 */
package com.calvotor.sgn.appmodulekit.troisapp;

import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntent;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;
import com.unity3d.player.UnityPlayer;

import jp.synotia.sdk.NoahParty;

public class NoahParyHandler implements CallbackHandleIntent{

    private static String 		mAppId = "YOUR_APP_ID";
    private static String 		mSecretKey = "YOUR_SECRET_KEY";
    private static String 		mGameId = "YOUR_GAME_ID";

	//------------------------------------------------------------------------------------------------
	// Instance
	//------------------------------------------------------------------------------------------------
	private static NoahParyHandler 	m_instance = null;
	
	/**
	 * Only the first call since the last Destroy constructs and registers a handler; later calls
	 * return that same instance, so this class never registers twice with the hook.
	 */
	public static NoahParyHandler	Create (AppModuleHook frmHook) {
		if (m_instance == null) {
			m_instance = new NoahParyHandler (frmHook);
		}
		return m_instance;
	}
	public static void				Destroy () {
		if (m_instance != null) {
			m_instance.dispose();			
		}
		m_instance = null;		
	}
	private void dispose (){
	}
	
	public static NoahParyHandler	Instance () {
		return m_instance;
	}

	// デバッグログ
	private static String TAG = "UnityActivity";
	//------------------------------------------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------------------------------------------
	private NoahParyHandler(AppModuleHook frmHook) {
		// Needs AppModuleHook.Create to have run first, as the activity's constructor does.
		AppModuleHook.Instance().addCallbackHandleIntent(this);
		
	}


	@Override
	public void handleIntent(Intent intent) {
		DebugLog.d(TAG, "getLaunchParams");
		boolean ret = false;
		String action = intent.getAction();
        // Activityが起動された際に行われる処理
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			DebugLog.d(TAG, "NoahParty.setup");
			// Setup runs before every openUri call, with the class's fixed IDs and the current
			// Unity activity.
			NoahParty.setup(UnityPlayer.currentActivity, mAppId, mSecretKey, mGameId);
			
			ret = NoahParty.openUri(
					intent.getData(),
					new NoahParty.UriResultListener() {
						@Override
						public void onUriResult(int responseCode, int status,Bundle bundle) {
							DebugLog.d(TAG, "onUriResult");
	                		// Unity側のC#の処理を呼び出す
	        				UnityPlayer.UnitySendMessage("NoahParty", "OnOpenURL", ""+status);
						}
					}
			);
			DebugLog.d(TAG, "NoahParty.openUri="+ret);
			DebugLog.d(TAG, "intent="+intent.getData());
		}
		
	}
		
}
