/*
 * Defines the callbacks an adapter uses to report a rewarded ad's lifecycle to its listener: load
 * result, display or display failure, clicks, hiding and the reward granted. Display-side events
 * and load success each have an overload carrying an extra Bundle, but load failure has none.
 */
package com.evvilio.ads.reward;

import android.os.Bundle;

import com.evvilio.adapter.listener.IxveTiaAdapterError;

public interface IxveTiaRewardedAdapterListener {
    public void onRewardedAdDisplayed();
    public void onRewardedAdDisplayed(Bundle extraInfo);
    public void onRewardedAdHidden();
    public void onRewardedAdHidden(Bundle extraInfo);
    public void onRewardedAdClicked();
    public void onRewardedAdClicked(Bundle extraInfo);
    public void onUserRewarded(IxveTiaReward reward);
    public void onUserRewarded(IxveTiaReward reward, Bundle extraInfo);
    public void onRewardedAdDisplayFailed(IxveTiaAdapterError error);
    public void onRewardedAdDisplayFailed(IxveTiaAdapterError error, Bundle extraInfo);

    public void onRewardedAdLoaded();
    public void onRewardedAdLoaded(Bundle extraInfo);
    public void onRewardedAdLoadFailed(IxveTiaAdapterError error);

}
