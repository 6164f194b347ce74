package app.ads;

/**
 * Stand-in for the rewarded-video ad service: counts the ad requests and has no ad to give.
 */
public final class RewardedVideoAds {

    private static int requests;

    private RewardedVideoAds() {}

    /**
     * Asks for a new ad. False: no ad was loaded.
     */
    public static boolean load() {
        requests++;
        return false;
    }

    public static int getRequests() {
        return requests;
    }
}
