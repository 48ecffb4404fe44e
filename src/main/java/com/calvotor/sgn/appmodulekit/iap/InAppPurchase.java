package com.calvotor.sgn.appmodulekit.iap;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

/**
 * Module created by TroisAppActivity when its switch in the manifest is on.
 */
public class InAppPurchase {

	private static String TAG = "InAppPurchase";

	private static InAppPurchase m_instance = null;

	public static InAppPurchase Create(AppModuleHook frmHook) {
		if (m_instance == null) {
			m_instance = new InAppPurchase();
			DebugLog.d(TAG, "Create");
		}
		return m_instance;
	}
}
