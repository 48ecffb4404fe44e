package com.calvotor.sgn.appmodulekit.debug;

import android.util.Log;

import com.calvotor.sgn.appmodulekit.DefinitionInterface;

/**
 * Debug log of the module kit, written through android.util.Log once a definition is set.
 */
public class DebugLog {

	private static DefinitionInterface m_Definition = null;

	public static void SetDefinition(DefinitionInterface definition) {
		m_Definition = definition;
	}

	public static void d(String tag, String message) {
		if (m_Definition != null) {
			Log.d(tag, message);
		}
	}
}
