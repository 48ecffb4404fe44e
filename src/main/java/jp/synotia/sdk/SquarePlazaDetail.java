/*
 * Builds a plaza detail from one JSON object. The same object is first parsed by
 * SquarePlazaInfo.createFromJSON for the shared summary fields, and the remaining keys are read
 * here into game, admin, score and ranking fields. Getters for id, name, rule, status, message,
 * official and play flags delegate to that wrapped summary, while the other getters return fields
 * filled during parsing. Ranking entries become MemberData records in the order of the JSON array.
 * After parsing, only the target score can be changed.
 */
package jp.synotia.sdk;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スクエアの広場詳細情報を表すクラス
 * @see jp.synotia.sdk.SquarePlazaInfo
 */
class SquarePlazaDetail {

    /**
     * Summary parsed from the same JSON object; it must be set before any other step because
     * isRaid and the delegating getters read it.
     */
    private SquarePlazaInfo mInfo;

    private String mGameId;
    private String mGameTitle;
    private String mGameIconUrl;

    private String mAdminId;
    private String mAdminName;
    private String mAdminIconUrl;

    private String mRuleOutline;
    private int mPublishTarget;
    /**
     * Stays null when start_date is absent or JSON null.
     */
    private Date mStartDate = null;

    private boolean mHasUnapproved;
    private boolean mUsesBbs;

    private int mPlayerNum;
    private String mTotalScore;
    private String mTargetScore;
    private String mRemainingScore;
    private int mUnplayedMemberCount;

    /**
     * True only when total_score is present and the rule type is raid.
     */
    private boolean mIsCountupRaid = false;

    private int mRank;
    private String mScore;

    private MemberData[] mMembers;

    /**
     * Rank used when the user or a ranking member has no rank key.
     */
    public static final int RANK_INVALID = -1;

    public static final int PUBLISH_TARGET_EVERYONE = 0;
    public static final int PUBLISH_TARGET_FRIEND = 1;

    private SquarePlazaDetail() {
    }

    /**
     * Keys read with getString, getInt or getJSONArray throw JSONException when absent, so one
     * missing required key aborts the whole parse; keys read with opt calls fall back to defaults
     * instead.
     */
    public static SquarePlazaDetail createFromJSON(JSONObject json) throws JSONException {
        SquarePlazaDetail info = new SquarePlazaDetail();
        // Must run first: isRaid below reads the rule type from this summary, and the summary
        // parse also requires its own keys from this object.
        info.mInfo = SquarePlazaInfo.createFromJSON(json);

        info.mGameId = json.getString("game_id");
        info.mGameTitle = json.getString("game_name");
        info.mGameIconUrl = json.getString("game_icon");

        info.mAdminId = json.getString("admin_square_id");
        info.mAdminName = json.getString("admin_name");
        info.mAdminIconUrl = json.getString("admin_icon");

        info.mRuleOutline = json.getString("rule_outline");

        // Parsed here separately from the summary's own publish target, but from the same key and
        // with the same rule.
        String pt = json.getString("publish_target");
        if (pt.equals("all")) {
            info.mPublishTarget = PUBLISH_TARGET_EVERYONE;
        } else {
            // "all" 以外は友だちのみに公開
            info.mPublishTarget = PUBLISH_TARGET_FRIEND;
        }

        if (!json.isNull("start_date")) {
            String dateString = json.getString("start_date");
            info.mStartDate = SquareUtil.stringToDate(dateString);
        }

        // Numeric flags: any nonzero value counts as true, so 2 gives true just as 1 does.
        int hasUnapproved = json.getInt("has_unapproved");
        info.mHasUnapproved = (hasUnapproved != 0);

        int usesBbs = json.getInt("bbs_flg");
        info.mUsesBbs = (usesBbs != 0);

        info.mPlayerNum = json.getInt("player_count");
        info.mRank = json.optInt("user_rank", RANK_INVALID);
        // An absent user_score leaves the score null.
        info.mScore = json.optString("user_score", null);

        if (!json.isNull("total_score")) {
            // Example: rule_type "raid" with a total_score present sets this true; a ranking rule
            // with total_score present keeps it false.
            info.mIsCountupRaid = info.isRaid();
            info.mTotalScore = json.getString("total_score");
        }

        if (!json.isNull("target_score")) {
            info.mTargetScore = json.getString("target_score");
        }

        if (!json.isNull("target_score_rest")) {
            info.mRemainingScore = json.getString("target_score_rest");
        }

        // An absent count becomes 0.
        info.mUnplayedMemberCount = json.optInt("not_play_user_count", 0);

        // ranking_data is required; an empty array gives a zero-length member array, never null.
        JSONArray rankingData = json.getJSONArray("ranking_data");
        info.mMembers = new MemberData[rankingData.length()];

        for (int i = 0; i < rankingData.length(); i++) {
            JSONObject member = rankingData.getJSONObject(i);
            MemberData data = new MemberData();
            // A member without a rank gets RANK_INVALID; the other member keys are required.
            data.mRank = member.optInt("rank", RANK_INVALID);
            data.mScore = member.getString("score");
            data.mSquareId = member.getString("square_id");
            data.mUserName = member.getString("username");
            data.mIconUrl = member.getString("icon");

            int isFriend = member.getInt("is_friend");
            data.mIsFriend = (isFriend != 0);
            info.mMembers[i] = data;
        }

        return info;
    }

    public String getId() {
        return mInfo.getId();
    }

    public String getName() {
        return mInfo.getName();
    }

    public int getRuleType() {
        return mInfo.getRuleType();
    }

    public String getGameId() {
        return mGameId;
    }

    public String getGameTitle() {
        return mGameTitle;
    }

    public String getGameIconUrl() {
        return mGameIconUrl;
    }

    public String getAdminId() {
        return mAdminId;
    }

    public String getAdminName() {
        return mAdminName;
    }

    public String getAdminIconUrl() {
        return mAdminIconUrl;
    }

    public String getRuleId() {
        return mInfo.getRuleId();
    }

    public String getRuleName() {
        return mInfo.getRuleName();
    }

    public String getRuleOutline() {
        return mRuleOutline;
    }

    public int getPlazaStatus() {
        return mInfo.getPlazaStatus();
    }

    public int getUserStatus() {
        return mInfo.getUserStatus();
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public String getMessage() {
        return mInfo.getMessage();
    }

    public int getPublishTarget() {
        return mPublishTarget;
    }

    public boolean hasUnapproved() {
        return mHasUnapproved;
    }

    public boolean usesBbs() {
        return mUsesBbs;
    }

    public String getScore() {
        return mScore;
    }

    public String getTotalScore() {
        return mTotalScore;
    }

    public String getTargetScore() {
        return mTargetScore;
    }

    /**
     * The only setter; it replaces the parsed target score.
     */
    public void setTargetScore(String targetScore) {
        mTargetScore = targetScore;
    }

    public String getRemainingScore() {
        return mRemainingScore;
    }

    /**
     * プレーしていないメンバーの数を返す
     * @return プレーしていないメンバーの数
     */
    public int getUnplayedMemberCount() {
        return mUnplayedMemberCount;
    }

    /**
     * クエストに参加（プレー）したユーザーの数を返す
     * @return クエストに参加（プレー）したユーザーの数
     */
    public int getPlayerNum() {
        return mPlayerNum;
    }

    public int getRank() {
        return mRank;
    }

    /**
     * ランキングのメンバーデータを返す
     * @return メンバーデータの配列
     */
    public MemberData[] getMemberData() {
        // Returns the internal array itself, so changes made by the caller are seen by this
        // object.
        return mMembers;
    }

    public int getMemberDataCount() {
        return mMembers.length;
    }

    public boolean isRaid() {
        return mInfo.getRuleType() == SquarePlazaInfo.RULE_TYPE_RAID;
    }

    public boolean isCountUpRaid() {
        return mIsCountupRaid;
    }

    public boolean isOneChance() {
        return mInfo.getRuleType() == SquarePlazaInfo.RULE_TYPE_ONECHANCE;
    }

    public boolean isOfficial() {
        return mInfo.isOfficial();
    }

    public String getOfficialIconUrl() {
        return mInfo.getOfficialIconUrl();
    }

    public boolean isMatchMode() {
        return mInfo.isMatchMode();
    }

    public boolean isPlayable() {
        return mInfo.isPlayable();
    }

    public boolean isQuickPlay() {
        return mInfo.isQuickPlay();
    }

    /**
     * Plain record for one ranking row, filled field by field in createFromJSON.
     */
    static class MemberData {
        String mSquareId;
        String mUserName;
        String mIconUrl;
        String mScore;
        int mRank;
        boolean mIsFriend;
    }
}
