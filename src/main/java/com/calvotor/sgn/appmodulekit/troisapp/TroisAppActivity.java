/*
 * Hosts the Unity player and wires optional app modules around it. The constructor creates the
 * AppModuleHook singleton and the debug log settings. onCreate reads boolean flags from the
 * application's manifest meta-data and creates only the enabled handlers, then calls the hook's
 * onCreate. Later lifecycle calls, new intents and activity results are forwarded to the hook,
 * while permission results go to BundleVersion and Storage. Each intent has its action cleared
 * after handling, so the NoahParty handler acts on a link only once.
 */
package com.calvotor.sgn.appmodulekit.troisapp;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.calvotor.cs1.Social;
import com.calvotor.cs1.Storage;
import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.application.BundleVersion;
import com.calvotor.sgn.appmodulekit.atom.AtomHandler;
import com.calvotor.sgn.appmodulekit.config.DebugLogDefinition;
import com.calvotor.sgn.appmodulekit.config.DefinitionFactory;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;
import com.calvotor.sgn.appmodulekit.iap.InAppPurchase;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Iterator;

public class TroisAppActivity extends UnityPlayerNativeActivity
										implements ActivityCompat.OnRequestPermissionsResultCallback {

	// デバッグログ
	private static String TAG = "UnityActivity";

	//------------------------------------------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------------------------------------------
	public TroisAppActivity() {
		// Runs at construction, before onCreate, so the hook already exists when the handlers
		// created in onCreate look it up through AppModuleHook.Instance().
		AppModuleHook.Create(this, new DefinitionFactory());
		DebugLog.SetDefinition(new DebugLogDefinition());
	}
	
	//------------------------------------------------------------------------------------------------
	// 作成時処理
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.d(TAG, "onCreate");
	    super.onCreate(savedInstanceState);
	    
	    boolean use_iap = false;
	    boolean use_pnote = false;
	    boolean use_atom = false;
	    boolean use_noah = false;
	    boolean use_noahparty = false;
	    // xmlのApplication definitionから必要な連携情報を取得する
	    PackageManager pm = getPackageManager();
		// If the package lookup fails, the exception is swallowed and every flag stays false, so
		// no optional module is created.
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if( appinfo != null ){
				DebugLog.d(TAG, "appInfo:"+appinfo.toString());
				Bundle bd = appinfo.metaData;
				if(bd != null){
	                //確認用 metaDataの一覧
	                Iterator<String> iter = bd.keySet().iterator();
	                // Logs each meta-data key with the runtime class of its value, which helps
	                // check how the manifest entries were typed; it does not affect the flags.
	                while( iter.hasNext() ) {
	                    String key = iter.next();
	                    Object value = bd.get(key);
	    				DebugLog.d(TAG, "meta-data["+key+"]type="+value.getClass().getName());
	                }
				    // A missing key, or one stored as a non-boolean, yields the false default, so
				    // each module is opt-in.
				    use_iap = bd.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_IAP", false);
				    use_pnote = bd.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_PNOTE", false);
				    use_atom = bd.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_ATOM", false);
				    use_noah = bd.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_NOAH", false);
				    use_noahparty = bd.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_NOAH_PARTY", false);
				}
			}
        } catch (PackageManager.NameNotFoundException e) {
		}
		DebugLog.d(TAG, "use_iap="+use_iap
				+" use_pnote="+use_pnote
				+" use_atom="+use_atom
				+" use_noah="+use_noah
				+" use_noahpary="+use_noahparty);
		// Handlers are created before the hook's onCreate call below, so they already exist when
		// it runs.
		if(use_iap == true){
			// IAP
			InAppPurchase.Create(AppModuleHook.Instance());
		}
		if(use_pnote == true){
			// pnote
			PnoteHandler.Create(AppModuleHook.Instance());
		}
		
		if(use_atom == true){
			// atom
			AtomHandler.Create(AppModuleHook.Instance());
		}
		
		if(use_noahparty == true){
			// noah party
            NoahParyHandler.Create(AppModuleHook.Instance());
		}
		
		// VersionCheckの生成
		BundleVersion.Create(this);
		
		// 機能フックの作成時処理呼び出し
		AppModuleHook.Instance().onCreate();
		
		
	}

	//------------------------------------------------------------------------------------------------
	// 破棄時処理
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		DebugLog.d(TAG, "onDestroy");
		// 機能フックの破棄時処理呼び出し
		AppModuleHook.Destroy();
		NoahParyHandler.Destroy();
		
		super.onDestroy();
	}
	
	//------------------------------------------------------------------------------------------------
	// 再開処理
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		DebugLog.d(TAG, "onResume");
		super.onResume();
		// 機能フックの再開処理呼び出し
		AppModuleHook.Instance().onResume();
		
		// Intents carrying extras or a data URI (a link) reach the hook.
		Intent intent = getIntent();
		// An intent is forwarded only when it carries extras or a data URI; for example, a link
		// launch with only a data URI still reaches the hook.
		if(intent != null){
		    if(intent.getExtras()!=null || intent.getData()!=null){
		        DebugLog.d(TAG, "onResume() : " + intent.getExtras());
		        AppModuleHook.Instance().handleIntent(intent);
		    }else{
		        DebugLog.d(TAG, "onResume() : getExtras == NULL");
		    }
		}else{
		    DebugLog.d(TAG, "onResume() : intent == NULL");
		}
		// Clearing the action and storing the intent back means a later resume sees the same
		// intent with an empty action, which the NoahParty handler ignores because it acts only on
		// VIEW.
		intent.setAction("");
		setIntent(intent);
	}
	
	//------------------------------------------------------------------------------------------------
	// ポーズ時処理
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		DebugLog.d(TAG, "onPause");
		super.onPause();
				
		// 機能フックのポーズ時処理呼び出し
		AppModuleHook.Instance().onPause();
	}
	
	//------------------------------------------------------------------------------------------------
	// 新たなIntentをポストされた時の処理
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onNewIntent(Intent intent) {
		DebugLog.d(TAG, "onNewIntent");
	    super.onNewIntent(intent);
	    
	    // Uses the same filter as onResume. Because setIntent stores this intent, the onResume
	    // that follows forwards it to the hook again, but with its action already cleared.
	    if(intent.getExtras()!=null || intent.getData()!=null){
	        DebugLog.d(TAG, "onNewIntent() : " + intent.getExtras());
			AppModuleHook.Instance().handleIntent(intent);
	    }   
	    intent.setAction("");
	    setIntent(intent);
	}
	
	//------------------------------------------------------------------------------------------------
	// onActivityResultの処理
	//------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+intent);
		// 機能フックのonActivityResult処理呼び出し
		boolean handled = AppModuleHook.Instance().handleActivityResult(requestCode, resultCode, intent);
		// フック側で処理されなければ, 元のonActivityResultを呼ぶ
		if(handled == false){
			super.onActivityResult(requestCode, resultCode, intent);
		}

		// Social対応
		Social.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
	    DebugLog.d(TAG, "RequestPermissionsResult"+requestCode);
	    // Both receivers get every permission result; BundleVersion.Instance() assumes onCreate
	    // has already created it.
	    BundleVersion.Instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	    Storage.OnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
