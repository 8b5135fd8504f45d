package com.bravolor.mainmodel.ad

/**
 * Outcome callbacks for one showRewardedAd call.
 */
interface RewardedAdEvent
