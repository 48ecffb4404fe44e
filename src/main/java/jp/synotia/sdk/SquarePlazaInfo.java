/*
 * Holds the summary of one plaza, built either from a JSON object by createFromJSON or from a
 * Parcel through CREATOR. JSON strings for plaza status, user status, rule type and publish target
 * are mapped to small int codes, and numeric flags become booleans. writeToParcel and the Parcel
 * constructor must list the same fields in the same order, since a Parcel carries no field names.
 * The only setter rewrites the plaza status through the same string mapping the JSON parse uses.
 */
package jp.synotia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * スクエアの広場の情報を保持するクラス
 * @see jp.synotia.sdk.SquarePlazaDetail
 */
class SquarePlazaInfo implements Parcelable {

    private String mId;
    private String mName;

    private String mRuleId;
    private String mRuleName;

    private int mPlazaStatus;
    private int mUserStatus;

    private int mFeatureId;
    private String mFeatureName;

    private int mTimelimit;
    private String mMessage;
    private int mRank;

    private String mInviterSquareId;
    private String mInviterName;

    private int mRuleType;

    private boolean mIsOfficial;
    private boolean mIsPlayable;
    private String mOfficialIconUrl;
    private int mPublishTarget;

    private boolean mIsQuickPlay;

    /**
     * Rule type codes; any rule_type string other than raid, onechance or match maps to
     * RULE_TYPE_RANKING.
     */
    public static final int RULE_TYPE_RANKING = 0;
    public static final int RULE_TYPE_RAID = 1;
    public static final int RULE_TYPE_ONECHANCE = 2;
    public static final int RULE_TYPE_MATCH = 3;

    /**
     * Lets Android rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Creator<SquarePlazaInfo> CREATOR = new Creator<SquarePlazaInfo>() {

        @Override
        public SquarePlazaInfo createFromParcel(Parcel source) {
            return new SquarePlazaInfo(source);
        }

        @Override
        public SquarePlazaInfo[] newArray(int size) {
            return new SquarePlazaInfo[size];
        }
    };

    private SquarePlazaInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the Parcel format; a new field must be added at the same position in the
     * Parcel constructor. Booleans are written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mRuleId);
        dest.writeString(mRuleName);
        dest.writeInt(mPlazaStatus);
        dest.writeInt(mUserStatus);
        dest.writeInt(mFeatureId);
        dest.writeString(mFeatureName);
        dest.writeInt(mTimelimit);
        dest.writeString(mMessage);
        dest.writeInt(mRank);
        dest.writeString(mInviterSquareId);
        dest.writeString(mInviterName);
        dest.writeInt(mRuleType);
        dest.writeInt(mIsOfficial ? 1 : 0);
        dest.writeString(mOfficialIconUrl);
        dest.writeInt(mPublishTarget);
        dest.writeInt(mIsPlayable ? 1 : 0);
        dest.writeInt(mIsQuickPlay ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later value
     * into the wrong field.
     */
    private SquarePlazaInfo(Parcel source) {
        mId = source.readString();
        mName = source.readString();
        mRuleId = source.readString();
        mRuleName = source.readString();
        mPlazaStatus = source.readInt();
        mUserStatus = source.readInt();
        mFeatureId = source.readInt();
        mFeatureName = source.readString();
        mTimelimit = source.readInt();
        mMessage = source.readString();
        mRank = source.readInt();
        mInviterSquareId = source.readString();
        mInviterName = source.readString();
        mRuleType = source.readInt();
        mIsOfficial = source.readInt() != 0;
        mOfficialIconUrl = source.readString();
        mPublishTarget = source.readInt();
        mIsPlayable = source.readInt() != 0;
        mIsQuickPlay = source.readInt() == 0 ? false : true;
    }

    /**
     * hiroba_id, hiroba_name, rule_id, rule_name, rule_type and publish_target are required and
     * throw JSONException when absent; the other keys have fallbacks.
     */
    public static SquarePlazaInfo createFromJSON(JSONObject json) throws JSONException {
        SquarePlazaInfo info = new SquarePlazaInfo();
        info.mId = json.getString("hiroba_id");
        info.mName = json.getString("hiroba_name");

        info.mRuleId = json.getString("rule_id");
        info.mRuleName = json.getString("rule_name");

        // An absent status passes null, which statusValueFromString maps to 1.
        String plazaStatus = json.optString("hiroba_status", null);
        info.mPlazaStatus = statusValueFromString(plazaStatus);

        // 未指定・"join" は 0、"invite" は 1、"approval" は 2、それ以外は 3
        String userStatus = json.optString("user_status", null);
        if (userStatus == null) {
            info.mUserStatus = 0;
        } else if (userStatus.equals("join")) {
            info.mUserStatus = 0;
        } else if (userStatus.equals("invite")) {
            info.mUserStatus = 1;
        } else if (userStatus.equals("approval")) {
            info.mUserStatus = 2;
        } else {
            info.mUserStatus = 3;
        }

        // isNull is true for both a missing key and JSON null, so either gives feature id -1 and
        // no name; when feature_id is present, feature_name becomes required.
        if (!json.isNull("feature_id")) {
            info.mFeatureId = json.getInt("feature_id");
            info.mFeatureName = json.getString("feature_name");
        } else {
            info.mFeatureId = -1;
            info.mFeatureName = null;
        }

        info.mTimelimit = json.optInt("timelimit", 0);
        info.mMessage = json.optString("message", null);

        // Falls back to RANK_INVALID, the value -1 shared with SquarePlazaDetail.
        info.mRank = json.optInt("rank", SquarePlazaDetail.RANK_INVALID);
        // Inviter fields stay null unless the key is present and not JSON null.
        if (json.isNull("invite_square_id")) {
            info.mInviterSquareId = null;
        } else {
            info.mInviterSquareId = json.getString("invite_square_id");
        }
        if (json.isNull("invite_nickname")) {
            info.mInviterName = null;
        } else {
            info.mInviterName = json.getString("invite_nickname");
        }

        // Example: "onechance" gives 2, while an unlisted value such as "free" gives 0.
        String ruleType = json.getString("rule_type");
        if (ruleType.equals("raid")) {
            info.mRuleType = RULE_TYPE_RAID;
        } else if (ruleType.equals("onechance")) {
            info.mRuleType = RULE_TYPE_ONECHANCE;
        } else if (ruleType.equals("match")) {
            info.mRuleType = RULE_TYPE_MATCH;
        } else {
            info.mRuleType = RULE_TYPE_RANKING;
        }

        int isOfficial = json.optInt("official_flg", 0);
        info.mIsOfficial = isOfficial != 0;
        // The icon is read for official plazas and also for match rules even when official_flg is
        // 0; optString without a fallback yields an empty string when official_pict is absent.
        if (info.mIsOfficial || info.mRuleType == RULE_TYPE_MATCH) {
            info.mOfficialIconUrl = json.optString("official_pict");
        } else {
            info.mOfficialIconUrl = null;
        }

        // Same mapping as in SquarePlazaDetail, so both objects agree when built from one JSON
        // object.
        String pt = json.getString("publish_target");
        if (pt.equals("all")) {
            info.mPublishTarget = SquarePlazaDetail.PUBLISH_TARGET_EVERYONE;
        } else {
            // "all" 以外は友だちのみに公開
            info.mPublishTarget = SquarePlazaDetail.PUBLISH_TARGET_FRIEND;
        }

        // An absent playable_flg counts as playable.
        int isPlayable = json.optInt("playable_flg", 1);
        info.mIsPlayable = isPlayable != 0;

        // An absent quick_flg counts as not quick play; any nonzero value turns it on.
        info.mIsQuickPlay = json.optInt("quick_flg", 0) == 0 ? false : true;

        return info;
    }

    // "open" は 0、未指定・"wait" は 1、それ以外は 2
    private static int statusValueFromString(String plazaStatus) {
        // Starts at 1 so that a null input returns 1 without entering the branches.
        int status = 1;
        if (plazaStatus != null) {
            if (plazaStatus.equals("open")) {
                status = 0;
            } else if (plazaStatus.equals("wait")) {
                status = 1;
            } else {
                status = 2;
            }
        }
        return status;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getRuleId() {
        return mRuleId;
    }

    public String getRuleName() {
        return mRuleName;
    }

    public int getPlazaStatus() {
        return mPlazaStatus;
    }

    /**
     * Accepts the same strings as hiroba_status, for example "open" gives 0 and "closed" gives 2.
     */
    public void setPlazaStatusString(String status) {
        mPlazaStatus = statusValueFromString(status);
    }

    public int getUserStatus() {
        return mUserStatus;
    }

    public int getFeatureId() {
        return mFeatureId;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    public int getTimelimit() {
        return mTimelimit;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getRank() {
        return mRank;
    }

    public String getInviterSquareId() {
        return mInviterSquareId;
    }

    public String getInviterName() {
        return mInviterName;
    }

    public int getRuleType() {
        return mRuleType;
    }

    public boolean isOfficial() {
        return mIsOfficial;
    }

    public String getOfficialIconUrl() {
        return mOfficialIconUrl;
    }

    public int getPublishTarget() {
        return mPublishTarget;
    }

    public boolean isPlayable() {
        return mIsPlayable;
    }

    public boolean isQuickPlay() {
        return mIsQuickPlay;
    }

    public boolean isMatchMode() {
        return mRuleType == RULE_TYPE_MATCH;
    }
}
