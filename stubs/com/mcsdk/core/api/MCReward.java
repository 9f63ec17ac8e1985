// Stand-in for the ad-mediation SDK: the reward a rewarded ad grants.
package com.mcsdk.core.api;

public class MCReward {
    private final String label;
    private final int amount;

    public MCReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
