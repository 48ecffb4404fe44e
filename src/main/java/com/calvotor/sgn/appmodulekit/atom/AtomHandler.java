package com.calvotor.sgn.appmodulekit.atom;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

/**
 * Module created by TroisAppActivity when its switch in the manifest is on.
 */
public class AtomHandler {

	private static String TAG = "AtomHandler";

	private static AtomHandler m_instance = null;

	public static AtomHandler Create(AppModuleHook frmHook) {
		if (m_instance == null) {
			m_instance = new AtomHandler();
			DebugLog.d(TAG, "Create");
		}
		return m_instance;
	}
}
