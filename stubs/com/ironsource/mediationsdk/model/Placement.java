// Stand-in for the ironSource mediation SDK, which no reachable registry serves: only the members the
// ads plug-in calls. Nothing ever fills, shows or rewards; callbacks are posted to the main looper.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String rewardName, int rewardAmount) {
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getRewardName() {
        return mRewardName;
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }
}
