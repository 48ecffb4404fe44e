package com.calvotor.sgn.appmodulekit;

import android.app.Activity;
import android.content.Intent;

import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.util.ArrayList;

/**
 * Singleton that carries the activity's lifecycle, intent and activity-result events to the
 * modules that registered with it.
 */
public class AppModuleHook {

	private static String TAG = "AppModuleHook";

	private static AppModuleHook m_instance = null;

	/**
	 * Creates the shared hook once; later calls return it until Destroy.
	 */
	public static AppModuleHook Create(Activity activity, DefinitionFactoryInterface factory) {
		if (m_instance == null) {
			m_instance = new AppModuleHook(activity, factory);
		}
		return m_instance;
	}

	/**
	 * Drops the hook and every callback registered with it.
	 */
	public static void Destroy() {
		if (m_instance != null) {
			m_instance.m_CallbackHandleIntents.clear();
		}
		m_instance = null;
	}

	public static AppModuleHook Instance() {
		return m_instance;
	}

	private Activity m_Activity;
	private ArrayList<CallbackHandleIntent> m_CallbackHandleIntents = new ArrayList<CallbackHandleIntent>();

	private AppModuleHook(Activity activity, DefinitionFactoryInterface factory) {
		m_Activity = activity;
	}

	public void onCreate() {
		DebugLog.d(TAG, "onCreate " + m_Activity);
	}

	public void onResume() {
		DebugLog.d(TAG, "onResume " + m_Activity);
	}

	public void onPause() {
		DebugLog.d(TAG, "onPause " + m_Activity);
	}

	/**
	 * Hands the intent to every registered callback, in the order they registered.
	 */
	public void handleIntent(Intent intent) {
		for (CallbackHandleIntent callback : new ArrayList<CallbackHandleIntent>(m_CallbackHandleIntents)) {
			callback.handleIntent(intent);
		}
	}

	/**
	 * Answers whether a module handled the result. No module here takes activity results.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + ")");
		return false;
	}

	public void addCallbackHandleIntent(CallbackHandleIntent callback) {
		m_CallbackHandleIntents.add(callback);
	}
}
