/*
 * Holds seven per-user flags: five guide images shown, tutorial finished, and nickname registered.
 * They are filled either from a server JSON reply or from SquarePref. Three network calls each
 * build a SquareNetworkTask, post it on the shared square handler thread and return the task at
 * once, so results only reach the caller through the listener. getTutorialFlag parses the reply
 * into a new instance, updateTutorialFlag uploads this instance's flags, and sendProgress reports
 * a tutorial page number.
 */
package jp.synotia.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SquareTutorial {
   
    /** チュートリアル表示済みフラグ */
    private boolean mIsShownTutorial;
    /** ひろば説明画像1表示済みフラグ */
    private boolean mIsShownGuidePlaza;
    /** ひろば説明画像2表示済みフラグ */
    private boolean mIsShownGuidePlazaList;
    /** 友達説明画像表示済みフラグ */
    private boolean mIsShownGuideFriend;
    /** Quickplay説明画像表示済みフラグ */
    private boolean mIsShownGuideQuickPlay;
    /** アドレス帳説明画像表示済みフラグ */
    private boolean mIsShownGuideContacts;
    /** 名前登録済みフラグ */
    private boolean mIsRegisteredName;
    
    /**
     * Every key must hold an int; any non-zero value becomes true, so 2 counts as shown just like
     * 1. getInt throws JSONException when a key is missing or not convertible to int, so one
     * absent key fails the whole parse.
     */
    private static SquareTutorial createFromJSON(JSONObject json) throws JSONException {
        SquareTutorial t = new SquareTutorial();
        t.mIsShownGuidePlaza     = json.getInt("disp_guide_hiroba")      != 0; 
        t.mIsShownGuidePlazaList = json.getInt("disp_guide_hiroba_list") != 0; 
        t.mIsShownGuideFriend    = json.getInt("disp_guide_friend")      != 0; 
        t.mIsShownGuideQuickPlay = json.getInt("disp_guide_quick")       != 0; 
        t.mIsShownGuideContacts  = json.getInt("disp_guide_phonebook")   != 0; 
        t.mIsShownTutorial       = json.getInt("end_tutorial")           != 0; 
        t.mIsRegisteredName      = json.getInt("regist_nickname")        != 0; 
        
        return t;
    }

    /**
     * Copies the locally stored flags one by one without any network access; the result can be
     * uploaded later through updateTutorialFlag.
     */
    public static SquareTutorial createFromPref(SquarePref pref) {
        SquareTutorial t = new SquareTutorial();
        t.mIsShownGuidePlaza     = pref.isShownGuidePlaza(); 
        t.mIsShownGuidePlazaList = pref.isShownGuidePlazaList(); 
        t.mIsShownGuideFriend    = pref.isShownGuideFriend(); 
        t.mIsShownGuideQuickPlay = pref.isShownGuideQuickPlay(); 
        t.mIsShownGuideContacts  = pref.isShownGuideContacts(); 
        t.mIsShownTutorial       = pref.isShownTutorial(); 
        t.mIsRegisteredName      = pref.isRegisteredName();
        
        return t;
    }
    
    /** チュートリアル表示済み */
    public boolean isShownTutorial() {
        return mIsShownTutorial;
    }
    /** ひろば説明画像1表示済み */
    public boolean isShownGuidePlaza() {
        return mIsShownGuidePlaza;
    }
    /** ひろば説明画像2表示済み */
    public boolean isShownGuidePlazaList()  {
        return mIsShownGuidePlazaList;
    }
    /** 友達説明画像表示済み */
    public boolean isShownGuideFriend() {
        return mIsShownGuideFriend;
    }
    /** Quickplay説明画像表示済み */
    public boolean isShownGuideQuickPlay() {
        return mIsShownGuideQuickPlay;
    }
    /** アドレス帳説明画像表示済み */
    public boolean isShownGuideContacts() {
        return mIsShownGuideContacts;
    }
    /** 名前登録済み */
    public boolean isRegisteredName() {
        return mIsRegisteredName;
    }
    
    /**
     * Static because it produces a new instance rather than using one; the returned task is
     * already queued when this returns.
     */
    public static SquareTask<?> getTutorialFlag(Context context, OnFinishedListener<SquareTutorial> listener) {
        SquareTask<?> task = new SquareNetworkTask<SquareTutorial>(context, "get tutorial flag", listener) {
            
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.getTutorealGuideFlag();
            }
            
            @Override
            public SquareTutorial onNetworkResult(String contentString) {
                // Stays null when parsing fails, so the task gets a null result after fail has
                // marked it as a network error.
                SquareTutorial ret = null;
                
                try {
                    JSONObject json = new JSONObject(contentString);
                    ret = SquareTutorial.createFromJSON(json);
                }
                catch (JSONException e) {
                    // A malformed reply is reported under the network error status, so callers see
                    // it the same way as a failed connection.
                    SquareLog.e(false, e.getMessage(), e);
                    fail(SquareManager.STATUS_NETWORK_ERROR, e.getMessage());
                }

                return ret;
            }
        };

        // Posting to the shared handler runs the task on the single square thread, so tasks posted
        // there run one after another in post order.
        SquareThread.getHandler().post(task);

        return task;
    }
    
    /**
     * Sends six flags; mIsRegisteredName is not part of the upload. The fields are read inside
     * callAPI when the task runs, not when it is posted, so the values sent are those held at run
     * time.
     */
    public SquareTask<?> updateTutorialFlag(Context context, OnFinishedListener<Void> listener) {
        SquareTask<?> task = SquareNetworkTask.createSendTask(context, "update tutorial flag", new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.updateTutorialGuideFlag(
                        mIsShownGuidePlaza, mIsShownGuidePlazaList, mIsShownGuideFriend,
                        mIsShownGuideQuickPlay, mIsShownGuideContacts, mIsShownTutorial);
            }
        }, listener);
        
        SquareThread.getHandler().post(task);
        
        return task;
    }
    
    /**
     * page is final because the anonymous helper captures it; for example, page 3 is passed
     * unchanged to tutorialProgress when the task runs.
     */
    public static SquareTask<?> sendProgress(Context context, final int page, OnFinishedListener<Void> listener) {
        SquareTask<?> task = SquareNetworkTask.createSendTask(context, "tutorial progress", new SquareNetwork.APICallHelper() {
            @Override
            public HttpURLConnection callAPI(SquareNetwork network) throws IOException, SquareException {
                return network.tutorialProgress(page);
            }
        }, listener);
        
        SquareThread.getHandler().post(task);
        
        return task;
    }
}
