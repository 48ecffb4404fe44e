/*
 * Caches seven boolean flags about which guides and the tutorial were shown and whether a name was
 * registered, stored in a private SharedPreferences file. The constructor calls load, so a new
 * instance starts from the stored values, with false for any key never saved. Setters only change
 * the in-memory copy; nothing is stored until save writes all seven keys together. Calling load
 * before save discards unsaved changes.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class SquarePref {

    /**
     * File name used by both save and load; changing it leaves earlier saved flags unread by this
     * class.
     */
    private static final String PREF_NAME = "jp.synotia.sdk.square_pref";

    private static final String KEY_IS_SHOWN_GUIDE_PLAZA = "is_shown_guide_plaza";
    private static final String KEY_IS_SHOWN_GUIDE_PLAZA_LIST = "is_shown_guide_plaza_list";
    private static final String KEY_IS_SHOWN_GUIDE_FRIEND = "is_shown_guide_friend";
    private static final String KEY_IS_SHOWN_GUIDE_QUICK_PLAY = "is_shown_guide_quick_play";
    private static final String KEY_IS_SHOWN_GUIDE_CONTACTS = "is_shown_guide_contacts";
    private static final String KEY_IS_SHOWN_TUTORIAL = "is_shown_tutorial";
    private static final String KEY_IS_REGISTERED_NAME = "is_registered_name";

    /**
     * Kept for the instance's lifetime and used on every load and save.
     */
    private Context mContext;

    private boolean mIsShownGuidePlaza = false;
    private boolean mIsShownGuidePlazaList = false;
    private boolean mIsShownGuideFriend = false;
    private boolean mIsShownGuideQuickPlay = false;
    private boolean mIsShownGuideContacts = false;
    private boolean mIsShownTutorial = false;
    private boolean mIsRegisteredName = false;

    public SquarePref(Context context) {
        super();
        mContext = context;
        load();
    }

    public void setShownGuidePlaza(boolean isShown) {
        mIsShownGuidePlaza = isShown;
    }

    public boolean isShownGuidePlaza() {
        return mIsShownGuidePlaza;
    }

    public void setShownGuidePlazaList(boolean isShown) {
        mIsShownGuidePlazaList = isShown;
    }

    public boolean isShownGuidePlazaList() {
        return mIsShownGuidePlazaList;
    }

    public void setShownGuideFriend(boolean isShown) {
        mIsShownGuideFriend = isShown;
    }

    public boolean isShownGuideFriend() {
        return mIsShownGuideFriend;
    }

    public void setShownGuideQuickPlay(boolean isShown) {
        mIsShownGuideQuickPlay = isShown;
    }

    public boolean isShownGuideQuickPlay() {
        return mIsShownGuideQuickPlay;
    }

    public void setShownGuideContacts(boolean isShown) {
        mIsShownGuideContacts = isShown;
    }

    public boolean isShownGuideContacts() {
        return mIsShownGuideContacts;
    }

    public void setShownTutorial(boolean isShown) {
        mIsShownTutorial = isShown;
    }

    public boolean isShownTutorial() {
        return mIsShownTutorial;
    }

    public void setRegisteredName(boolean isRegistered) {
        mIsRegisteredName = isRegistered;
    }

    public boolean isRegisteredName() {
        return mIsRegisteredName;
    }

    /**
     * Writes every flag, not only changed ones, and commit stores them synchronously before
     * returning.
     */
    public void save() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_IS_SHOWN_GUIDE_PLAZA, mIsShownGuidePlaza);
        editor.putBoolean(KEY_IS_SHOWN_GUIDE_PLAZA_LIST, mIsShownGuidePlazaList);
        editor.putBoolean(KEY_IS_SHOWN_GUIDE_FRIEND, mIsShownGuideFriend);
        editor.putBoolean(KEY_IS_SHOWN_GUIDE_QUICK_PLAY, mIsShownGuideQuickPlay);
        editor.putBoolean(KEY_IS_SHOWN_GUIDE_CONTACTS, mIsShownGuideContacts);
        editor.putBoolean(KEY_IS_SHOWN_TUTORIAL, mIsShownTutorial);
        editor.putBoolean(KEY_IS_REGISTERED_NAME, mIsRegisteredName);
        editor.commit();
    }

    /**
     * Each missing key reads as false, matching the field defaults.
     */
    public void load() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mIsShownGuidePlaza = pref.getBoolean(KEY_IS_SHOWN_GUIDE_PLAZA, false);
        mIsShownGuidePlazaList = pref.getBoolean(KEY_IS_SHOWN_GUIDE_PLAZA_LIST, false);
        mIsShownGuideFriend = pref.getBoolean(KEY_IS_SHOWN_GUIDE_FRIEND, false);
        mIsShownGuideQuickPlay = pref.getBoolean(KEY_IS_SHOWN_GUIDE_QUICK_PLAY, false);
        mIsShownGuideContacts = pref.getBoolean(KEY_IS_SHOWN_GUIDE_CONTACTS, false);
        mIsShownTutorial = pref.getBoolean(KEY_IS_SHOWN_TUTORIAL, false);
        mIsRegisteredName = pref.getBoolean(KEY_IS_REGISTERED_NAME, false);
    }
}
