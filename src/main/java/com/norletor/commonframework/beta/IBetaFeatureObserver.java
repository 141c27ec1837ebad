package com.norletor.commonframework.beta;

public interface IBetaFeatureObserver {
    /**
     * @param isBeta        true while the feature is offered as a beta feature
     * @param isBetaEnabled true when the beta feature is switched on
     */
    void onBetaFeatureState(String feature, boolean isBeta, boolean isBetaEnabled);
}
