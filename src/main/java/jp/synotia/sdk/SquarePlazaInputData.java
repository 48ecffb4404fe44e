/*
 * Holds what was entered to create a plaza and exposes it through getters; numeric fields default
 * to zero, flags to false and strings to null.
 */
package jp.synotia.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 広場を作るときの入力内容
 */
class SquarePlazaInputData {
    private String mName;
    private String mRuleId;
    /** 0: 全員に公開、それ以外: 友達のみ */
    private int mTarget;
    private int mMinPlayers;
    private int mMaxPlayers;
    private int mTimelimit;
    private int mFeatureId;
    private boolean mUsesBbs;
    private boolean mIsApproval;
    /**
     * Starts as an empty list, never null; the getter hands out this same list, so a caller's
     * additions change it.
     */
    private List<String> mMemberIdList = new ArrayList<String>();

    public String getName() { return mName; }
    public String getRuleId() { return mRuleId; }
    public int getTarget() { return mTarget; }
    public int getMinPlayers() { return mMinPlayers; }
    public int getMaxPlayers() { return mMaxPlayers; }
    public int getTimelimit() { return mTimelimit; }
    public int getFeatureId() { return mFeatureId; }
    public boolean usesBbs() { return mUsesBbs; }
    public boolean isApproval() { return mIsApproval; }
    public List<String> getMemberIdList() { return mMemberIdList; }
}
