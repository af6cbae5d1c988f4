// Stand-in for the RevMob ad SDK's listener (see RevMob.java).
package com.revmob;

public interface RevMobAdsListener {
    void onRevMobAdReceived();
    void onRevMobAdNotReceived(String message);
    void onRevMobAdDisplayed();
    void onRevMobAdClicked();
    void onRevMobAdDismiss();
    void onRevMobEulaIsShown();
    void onRevMobEulaWasAcceptedAndDismissed();
    void onRevMobEulaWasRejected();
    void onRevMobSessionIsStarted();
    void onRevMobSessionNotStarted(String message);
}
