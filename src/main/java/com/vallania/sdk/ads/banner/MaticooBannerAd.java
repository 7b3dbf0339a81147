/*
 * Wraps a BannerAdController created for one ad unit id and forwards loading and callback
 * registration to it. Both load paths mark a load as requested, apply the extras, try a cached ad
 * first and request a fresh one only when the cache attempt returns false; any exception is logged
 * rather than thrown.
 */
package com.vallania.sdk.ads.banner;

import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.BannerAdController;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdCallbacks;

import java.util.Map;

public class MaticooBannerAd {

    private final BannerAdController controller;

    public MaticooBannerAd(String adUnitId) {
        controller = new BannerAdController(adUnitId);
    }

    public void destroy() {
        // Destroying only detaches the callbacks; the final controller stays attached to this
        // object.
        setAdCallbacks(null);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MaticooBannerAd] Destroyed");
    }

    public boolean isReady() {
        // Reports only that a controller exists, not whether an ad has been loaded.
        return controller != null;
    }

    public void load(Map<String, Object> extras) {
        if (controller == null) return;
        controller.loadRequested = true;
        try {
            controller.applyExtras(extras);
            if (!controller.tryLoadCached(null, false)) {
                controller.requestAd(null, extras,false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [BannerAdController] load Failed: ", e));
        }
    }

    public void loadByBid(String bidToken, Map<String, Object> extras) {
        if (controller == null) return;
        controller.loadRequested = true;
        try {
            controller.applyExtras(extras);
            // The bid token is recorded on the controller, and on its ids when present, only when
            // the cache attempt fails, just before the fresh request.
            if (!controller.tryLoadCached(bidToken, true)) {
                controller.bidToken = bidToken;
                MaticooIds ids = controller.ids;
                if (ids != null) ids.setBidToken(bidToken);
                controller.requestAd(bidToken, extras,false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [BannerAdController] loadByBid Failed: ", e));
        }
    }

    /**
     * Passing null clears the callbacks, which is how destroy detaches them.
     */
    public void setAdCallbacks(AdCallbacks adCallbacks) {
        AdController controller = this.controller;
        if (controller != null) {
            controller.callbacks = adCallbacks;
        }
    }
}
