package com.calvotor.sgn.appmodulekit.pnote;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

/**
 * Module created by TroisAppActivity when its switch in the manifest is on.
 */
public class PnoteHandler {

	private static String TAG = "PnoteHandler";

	private static PnoteHandler m_instance = null;

	public static PnoteHandler Create(AppModuleHook frmHook) {
		if (m_instance == null) {
			m_instance = new PnoteHandler();
			DebugLog.d(TAG, "Create");
		}
		return m_instance;
	}
}
