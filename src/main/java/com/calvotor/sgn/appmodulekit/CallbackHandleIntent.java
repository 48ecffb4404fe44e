package com.calvotor.sgn.appmodulekit;

import android.content.Intent;

/**
 * A module that AppModuleHook hands each new intent to.
 */
public interface CallbackHandleIntent {
	void handleIntent(Intent intent);
}
