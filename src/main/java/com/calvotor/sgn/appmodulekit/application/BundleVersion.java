/*
 * A singleton that reads the package's version code, version name and package name once, at
 * construction, and creates a UUIDGen for the same activity. Create builds the instance only on
 * the first call. Destroy clears it so the next Create builds a fresh one, and Instance returns
 * null before Create. UUID requests go to UUIDGen, so the host must forward permission results
 * through onRequestPermissionsResult for the phone-state path to continue.
 */
package com.calvotor.sgn.appmodulekit.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.calvotor.sgn.appmodulekit.debug.DebugLog;

public class BundleVersion {

	private static String TAG = "Unity:BundleVersion";
	
	private static BundleVersion m_instance = null;
	
	/**
	 * Once an instance exists, the activity passed to later calls is ignored.
	 */
	public static BundleVersion Create(Activity currentActivity) {
		if (m_instance == null) {
			m_instance = new BundleVersion(currentActivity); 
		}
		return m_instance;
	}
	
	public static void Destroy() {
		if (m_instance != null) {
			m_instance.dispose();
		}
		m_instance = null;
	}
	
	public static BundleVersion Instance() {
		return m_instance;
	}
	private Activity m_Activity;
	private int m_VersionCode;
	private String m_VersionName;
	private String m_PackageName;
	private UUIDGen m_UUIDGen;
	
	public BundleVersion(Activity currentActivity)
	{
		m_Activity = currentActivity;
		
		PackageManager pm = m_Activity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(m_Activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			// バージョンコード（数値：数値が大きくなった場合，バージョンが上がったと判断する）
			m_VersionCode = pi.versionCode;
			// バージョン名（文字列：ユーザ向け）
			m_VersionName = pi.versionName;
			// このパッケージのパッケージ名を取得
			m_PackageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the fields keep their defaults, 0 and null, and construction
			// carries on.
			e.printStackTrace();
		}
		m_UUIDGen = new UUIDGen(m_Activity);
DebugLog.d(TAG,"BundleVersion constructor end");
	}
	
	private void dispose()
	{
	}
	
	public int getVersionCode() {
		return m_VersionCode;
	}
	
	public String getVersionName() {
		return m_VersionName;
	}
	
	public String getPackageName() {
		return m_PackageName;
	}
	
	public String getAndroidID() {
		return Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * The result arrives asynchronously, so getUUID may return the empty string until one of the
	 * UUIDGen sources succeeds.
	 */
	public void requestUUID() {
		m_UUIDGen.getUUIDbyContext();
	}
	
	public String getUUID() {
		return m_UUIDGen.getUUID();
	}
	
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		m_UUIDGen.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
}
