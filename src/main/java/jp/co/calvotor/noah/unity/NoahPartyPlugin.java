/*
 * Exposes the NoahParty SDK to Unity as instance methods called from C#, and reports each
 * asynchronous result back through UnitySendMessage to the game object named NoahParty. Results
 * arrive either as the response code in decimal text or as a JSON string carrying a response_code
 * field. Methods that post to the UI thread through runOnUiThread return before the SDK is called,
 * while the rest call it on the caller's thread. The instance itself serves as the sign-in and
 * play listener.
 */
package jp.co.calvotor.noah.unity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import jp.synotia.sdk.NoahParty;
import jp.synotia.sdk.NoahPartyAppImage;
import jp.synotia.sdk.NoahPartyUserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class NoahPartyPlugin implements NoahParty.OnSigninListener , NoahParty.OnPlayListener{

	private static final String NoahPartyObjectName = "NoahParty";
	private static final String TAG = "NoahPartyPlugin";
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	/**
	 * Rebuilds a plugin without reading the parcel; the class has no instance fields and
	 * writeToParcel writes nothing, so no state is carried.
	 */
	public static final Parcelable.Creator<NoahPartyPlugin> CREATOR = new Parcelable.Creator<NoahPartyPlugin>() {
		public NoahPartyPlugin createFromParcel(Parcel in) {
			return new NoahPartyPlugin();	
		}
	
		public NoahPartyPlugin[] newArray(int size) {
			return new NoahPartyPlugin[size];
		}
		
	};
	
	/**
	 * Posted to the UI thread, so setup has not happened yet when this returns; direct, non-posted
	 * calls made right afterwards may reach the SDK first.
	 */
	public void setup(final String clientID, final String clientSecret, final String gameID){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				NoahParty.setup(UnityPlayer.currentActivity, clientID, clientSecret, gameID);
			}
		});
	}

	public void setDebugMode(final boolean mode){		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				NoahParty.setDebugMode(mode);
			}
		});
	}


	public void signin(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			
			public void run(){
				// Passes this plugin as the sign-in listener, so the outcome arrives through
				// onSignin.
				NoahParty.signin(NoahPartyPlugin.this);
			}
		});
	}
	
	public void signout(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				NoahParty.signout();
			}
		});
	}
	
	public boolean isReady(){
		return NoahParty.isReady();
	}
	
	public void agreeToTerms(){
		NoahParty.agreeToTerms(
			
			new NoahParty.OnRetriveDataListener<Void>() {

				@Override
				public void onRetrieve(int code, Void data) {
					UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnAgree", code + "" );
				}

			}

		);
	}
	
	public void setGUID(String guid){
		NoahParty.setGUID(guid);
	}
	
	public void setGameUserName(String gameUserName){
		NoahParty.setGameUserName(gameUserName);
	}
	
	public void setPartyNickname(String nickname){
		NoahParty.setPartyNickName(
			nickname, 

			new NoahParty.OnRetriveDataListener<Void>() {

				@Override
				public void onRetrieve(int code, Void data) {
					UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnNickname", code + "" );
				}

			}
		);
	}
	
	/**
	 * Turns params, the text of a JSON object, into a Bundle of strings; for example, {"level":3}
	 * gives level="3", because getString coerces values. Malformed JSON throws a JSONException to
	 * the caller, and null params uses the overload without a bundle.
	 */
	public void createNoahPartyIntent(int eventID, String params) throws JSONException{
		
		Intent intent = null;

		if ( params != null )
		{
			JSONObject json = new JSONObject(params);

			Bundle bundle = new Bundle();

			Iterator<String> iter = json.keys();

			while( iter.hasNext() )
			{
				String key = iter.next();

				String value = json.getString(key);

				bundle.putString( key, value );
			}


			intent = NoahParty.createNoahPartyIntent(eventID, bundle);
		}
		else
		{
			intent = NoahParty.createNoahPartyIntent(eventID);
		}


	
		// The play listener is registered only when an intent was built, just before launching it,
		// so the SDK reports play through onPlay.
		if(intent != null){
			NoahParty.setOnPlayListener(this);
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}
	
	public void retrieveProfile(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				NoahParty.retrieveProfile(
					new NoahParty.OnRetriveDataListener<NoahPartyUserProfile>() {

						@Override
						public void onRetrieve(int code, NoahPartyUserProfile profile) {
							
							Log.d(TAG, "code = " + code);
							
							JSONObject json = null;
							// A null profile still produces a message: an empty object holding
							// only response_code, so Unity always gets JSON it can parse.
							if(profile == null){
								json = new JSONObject();
							}else{
								json = profile.toJSON();
							}
							
							try {
								json.put("response_code", code);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnRetrieve", json.toString());

						}

					}
				);
			}
		});
	}
	
	public void retrieveNoticeCount(){
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				
				NoahParty.retrieveNoticeCount(
					new NoahParty.OnRetriveDataListener<Integer>() {
						@Override
						public void onRetrieve(int code, Integer result) {
							Log.d(TAG, "method: retrieveNoticeCount\nresult: " + result);
							JSONObject json = new JSONObject();
							try {
								// JSONObject.put with a null value removes the key, so a null
								// count leaves only response_code.
								json.put("count", result);
								json.put("response_code", code);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnRetrieveNoticeCount", json.toString());
						}
					}
				);
			}
		});
	}

	public void onSignin(int code) {
		
		UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnSignin", code + "");
		
	}
	
	/**
	 * Builds JSON with noahparty_id, hiroba_id and rule_id; a null argument drops its key, because
	 * put with null removes it.
	 */
	public void onPlay(String noahpartyUserID, String hirobaID, String ruleID) {
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("noahparty_id", noahpartyUserID);
			json.put("hiroba_id", hirobaID);
			json.put("rule_id", ruleID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnPlay", json.toString());

	}
	
	public void webAccountLogin() {

		// The intent is started whatever the code, as long as one was created.
		NoahParty.createWebAccountLoginIntent(
			
			new NoahParty.OnCreateIntentListener() {

				@Override
				public void onCreateIntent(int code, Intent intent) {
					if(intent!=null){
						UnityPlayer.currentActivity.startActivity(intent);
					}
				}
				
			}
		
		);
	}
	
	public void webAccountRegister(){
	
		NoahParty.createWebAccountRegisterIntent(
			
			new NoahParty.OnCreateIntentListener() {

				@Override
				public void onCreateIntent(int code, Intent intent) {
					
					if(intent!=null){
						UnityPlayer.currentActivity.startActivity(intent);
					}
					
				}
				
			}
		
		);
	}
	
	public void socialInvite(int type) {
		
		NoahParty.createSocialInviteIntent(
			type, 
			new NoahParty.OnCreateIntentListener() {
				
				@Override
				public void onCreateIntent(int code, Intent intent) {

					// Unlike the web account methods, this launches only when the code is 0 and
					// the intent is non-null; a missing target activity is caught and only
					// printed.
					if(code == 0){
					
						if(intent!=null){
							
							try{
								UnityPlayer.currentActivity.startActivity(intent);
							} catch(ActivityNotFoundException e) {
								e.printStackTrace();
							}
						
						}
					
					}
					
				}
			}
		);
	}
	
	public void takeOverAccount(String noahpartyID, String password){
		
		NoahParty.takeOverAccount(
			noahpartyID, 
			password , 
			
			new NoahParty.OnTakeOverAccountListener() {

				@Override
				public void onTakeOverAccount(int code) {
					
					UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnTakeOverAccount", code + "");
				}
				
			}
		);
		
	}
	
	public void retrieveAppImage(){
		
		NoahParty.retrieveAppImage(
			
			new NoahParty.OnRetriveDataListener<NoahPartyAppImage>() {

				@Override
				public void onRetrieve(int code, NoahPartyAppImage appImage) {
					// A null image and a null toJSON result both fall back to an empty object
					// before response_code is added.
					JSONObject json = null;
					if(appImage != null){
						json = appImage.toJSON();
					}
					
					if(json == null){
						json = new JSONObject();
					}
					
					try {
						json.put("response_code", code);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnRetrieveAppImage", json.toString());
					
				}
			}
			
		);
		
	}
	


    
	  /**
	   * Forwards the listener's second argument, named responseCode here, to OnOpenURL as text;
	   * the SDK's boolean return goes straight back to the caller.
	   */
	  public boolean openUrl(String dataUri) {

	    Uri data = Uri.parse(dataUri);
	    boolean ret =NoahParty.openUri(data, new NoahParty.UriResultListener(){

	      @Override
	      public void onUriResult(int requestType, int responseCode, Bundle data) {
	        UnityPlayer.UnitySendMessage(NoahPartyObjectName, "OnOpenURL", responseCode + "");
	      }

	    });
	    return ret;
	  }
	
	

}
