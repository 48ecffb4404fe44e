/*
 * Describes the selectable plaza rules. createFromJSON turns a JSON array of rule objects, given
 * as text or already parsed, into a list with one entry per element in array order. Each rule
 * holds its allowed time limits, default values, a target bit mask and a list of PlayerCountInfo
 * choices that pair a player count with display text. Both classes are Parcelable, and each one's
 * write and read methods must keep the same field order. The player-count queries scan that choice
 * list on every call.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SquarePlazaRuleInfo implements Parcelable {
    /**
     * One selectable player count together with its label text.
     */
    public static class PlayerCountInfo implements Parcelable {
        int mPlayers;
        String mText;

        public PlayerCountInfo(int players, String text) {
            super();
            mPlayers = players;
            mText = text;
        }

        public static final Creator<PlayerCountInfo> CREATOR = new Creator<PlayerCountInfo>() {

            @Override
            public PlayerCountInfo createFromParcel(Parcel source) {
                return new PlayerCountInfo(source);
            }

            @Override
            public PlayerCountInfo[] newArray(int size) {
                return new PlayerCountInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the count first, then the text; the Parcel constructor reads them back in that
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mPlayers);
            dest.writeString(mText);
        }

        private PlayerCountInfo(Parcel source) {
            mPlayers = source.readInt();
            mText = source.readString();
        }

        /**
         * Both num and text are required; a missing key throws JSONException.
         */
        public static PlayerCountInfo createFromJSON(JSONObject json) throws JSONException {
            int players = json.getInt("num");
            String text = json.getString("text");
            return new PlayerCountInfo(players, text);
        }

        /**
         * Keeps the JSON order; an empty array gives an empty result array.
         */
        public static PlayerCountInfo[] createFromJSONArray(JSONArray json) throws JSONException {
            PlayerCountInfo[] infoArray = new PlayerCountInfo[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                infoArray[i] = createFromJSON(obj);
            }
            return infoArray;
        }
    }

    private String mId;
    private String mName;
    private String mOutline;
    private int mDefaultMaxPlayers;
    private int[] mTimeLimit;
    private int mDefaultTimeLimit;
    private boolean mIsDefault;
    private int mTargetFlag;
    private PlayerCountInfo[] mPlayerCountInfoArray;

    public static final int TARGET_FLAG_ALL = 0x01;
    public static final int TARGET_FLAG_FRIEND = 0x02;

    public static final Creator<SquarePlazaRuleInfo> CREATOR = new Creator<SquarePlazaRuleInfo>() {

        @Override
        public SquarePlazaRuleInfo createFromParcel(Parcel source) {
            return new SquarePlazaRuleInfo(source);
        }

        @Override
        public SquarePlazaRuleInfo[] newArray(int size) {
            return new SquarePlazaRuleInfo[size];
        }
    };

    private SquarePlazaRuleInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the Parcel format; the nested choices are written as a typed array and
     * rebuilt with PlayerCountInfo.CREATOR in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mOutline);
        dest.writeInt(mDefaultMaxPlayers);
        dest.writeIntArray(mTimeLimit);
        dest.writeInt(mDefaultTimeLimit);
        dest.writeInt(mIsDefault ? 1 : 0);
        dest.writeInt(mTargetFlag);
        dest.writeTypedArray(mPlayerCountInfoArray, 0);
    }

    private SquarePlazaRuleInfo(Parcel source) {
        mId = source.readString();
        mName = source.readString();
        mOutline = source.readString();
        mDefaultMaxPlayers = source.readInt();
        mTimeLimit = source.createIntArray();
        mDefaultTimeLimit = source.readInt();
        mIsDefault = source.readInt() != 0;
        mTargetFlag = source.readInt();
        mPlayerCountInfoArray = source.createTypedArray(PlayerCountInfo.CREATOR);
    }

    /**
     * Parses the whole text as a JSON array; text that is not an array throws JSONException.
     */
    public static ArrayList<SquarePlazaRuleInfo> createFromJSON(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        return createFromJSON(array);
    }

    public static ArrayList<SquarePlazaRuleInfo> createFromJSON(JSONArray json)
            throws JSONException {
        ArrayList<SquarePlazaRuleInfo> ruleInfoArray = new ArrayList<SquarePlazaRuleInfo>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            SquarePlazaRuleInfo info = new SquarePlazaRuleInfo();
            info.mId = obj.getString("rule_id");
            info.mName = obj.getString("rule_name");
            info.mOutline = obj.getString("rule_outline");
            info.mDefaultMaxPlayers = obj.getInt("default_max_player_count");

            // timelimit is a comma-separated list, for example "30,60,90" becomes [30, 60, 90]; a
            // piece that is not a plain integer, such as one with a space or an empty string,
            // makes Integer.parseInt throw NumberFormatException, which is not a JSONException.
            String tl = obj.getString("timelimit");
            info.mDefaultTimeLimit = obj.getInt("default_timelimit");
            String[] timeLimitStrings = tl.split(",");
            info.mTimeLimit = new int[timeLimitStrings.length];
            for (int j = 0; j < timeLimitStrings.length; j++) {
                info.mTimeLimit[j] = Integer.parseInt(timeLimitStrings[j]);
            }

            int defaultFlag = obj.getInt("default_flg");
            info.mIsDefault = defaultFlag != 0;

            // The target_hiroba code is turned into a bit mask by targetFlag.
            info.mTargetFlag = targetFlag(obj.getInt("target_hiroba"));

            info.mPlayerCountInfoArray = PlayerCountInfo.createFromJSONArray(obj
                    .getJSONArray("player_count"));

            ruleInfoArray.add(info);
        }
        return ruleInfoArray;
    }

    /**
     * 1 gives TARGET_FLAG_ALL, 2 gives TARGET_FLAG_FRIEND, and 0 or any other value gives both
     * bits, 0x03, so callers test each bit with a mask.
     */
    private static int targetFlag(int jsonTarget) {
        switch (jsonTarget) {
            case 0:
            default:
                return TARGET_FLAG_ALL | TARGET_FLAG_FRIEND;
            case 1:
                return TARGET_FLAG_ALL;
            case 2:
                return TARGET_FLAG_FRIEND;
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getOutline() {
        return mOutline;
    }

    public int getMinPlayers() {
        return getMinOrMaxPlayers(true);
    }

    public int getMaxPlayers() {
        return getMinOrMaxPlayers(false);
    }

    /**
     * Scans every choice once. For the minimum it starts at Integer.MAX_VALUE and takes any count
     * not above the current result; for the maximum it starts at 0 and takes any larger count.
     * Example with counts 2, 4, 3: minimum 2, maximum 4. With no choices the minimum is
     * Integer.MAX_VALUE and the maximum 0.
     */
    private int getMinOrMaxPlayers(boolean isMin) {
        int result;
        if (isMin) {
            result = Integer.MAX_VALUE;
        } else {
            result = 0;
        }
        for (PlayerCountInfo info : mPlayerCountInfoArray) {
            if (result < info.mPlayers) {
                if (!isMin) {
                    result = info.mPlayers;
                }
            } else {
                if (isMin) {
                    result = info.mPlayers;
                }
            }
        }
        return result;
    }

    public int getDefaultMaxPlayers() {
        return mDefaultMaxPlayers;
    }

    /**
     * Returns the internal array itself, so changes made by the caller are seen by this object.
     */
    public int[] getTimeLimits() {
        return mTimeLimit;
    }

    public int getDefaultTimeLimit() {
        return mDefaultTimeLimit;
    }

    public boolean isDefaultRule() {
        return mIsDefault;
    }

    public int getTargetFlag() {
        return mTargetFlag;
    }

    public PlayerCountInfo[] getPlayerCountInfoArray() {
        return mPlayerCountInfoArray;
    }

    /**
     * Returns the index of the first choice whose count equals playerCount; when none matches it
     * returns 0, the same result as a match on the first choice.
     */
    public int getPlayerCountIndex(int playerCount) {
        for (int i = 0; i < mPlayerCountInfoArray.length; i++) {
            if (playerCount == mPlayerCountInfoArray[i].mPlayers) {
                return i;
            }
        }
        return 0;
    }

    /**
     * String conversion yields the rule outline, not the rule name.
     */
    @Override
    public String toString() {
        return mOutline;
    }
}
