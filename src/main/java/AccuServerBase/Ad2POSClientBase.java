package AccuServerBase;

import POSDataObjects.AdInfo;

// The advertising client that printers ask for ads.
public interface Ad2POSClientBase {
    /**
     * Registered through ServerCore.setAd2POSClient; restartAccuServer clears it until a module
     * registers again.
     */
    AdInfo getNextAd(String adType, String reference);

    void useAd(AdInfo adInfo);

    int getType();
}
