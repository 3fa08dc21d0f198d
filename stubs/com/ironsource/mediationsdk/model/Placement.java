/* Stand-in for ironSource's placement (see IronSource): the reward a placement grants. */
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
