/*
 * Builds a native ad loader from an ad unit id, an optional listener and optional options, then
 * relays controller events to that listener. The constructor creates a NativeAdController, maps
 * the video start-muted option onto the controller's soundOn flag, and installs an AdEventListener
 * that turns load, show, click and display-failure events into NativeAdListener calls and ignores
 * the rest. Both loadAd variants follow the banner load flow, using the options' extras. destroy
 * empties those extras and detaches the listener and the controller callbacks.
 */
package com.vallania.sdk.ads.nativead;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.common.NativeAdController;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdEventListener;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public class NativeAdLoader {

    /**
     * Holds values until build; each setter returns the builder for chaining, and unset fields
     * stay null, which the loader treats as absent.
     */
    public static class Builder {
        private final String adUnitId;
        private NativeAdListener nativeAdListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }

        public Builder withAdListener(NativeAdListener adListener) {
            this.nativeAdListener = adListener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions nativeAdOptions) {
            this.nativeAdOptions = nativeAdOptions;
            return this;
        }
    }

    private NativeAdListener nativeAdListener;
    private NativeAdOptions nativeAdOptions;
    private final NativeAdController controller;

    private NativeAdLoader(NativeAdLoader.Builder builder) {
        this.nativeAdListener = builder.nativeAdListener;
        this.nativeAdOptions = builder.nativeAdOptions;

        this.controller = new NativeAdController(builder.adUnitId);
        // 将策略设置传给底层的 Controller
        if (this.nativeAdOptions != null && this.nativeAdOptions.videoOptions != null) {
            // startMuted true gives 0 and false gives 1; without options or video options, soundOn
            // keeps the controller's own value.
            this.controller.soundOn = !this.nativeAdOptions.videoOptions.startMuted ? 1 : 0;
        }

        // 桥接 Listener
        this.controller.callbacks = new AdEventListener() {
            @Override
            public void onAdComplete(MaticooIds ids, NativeAd nativeAd) {
                // The listener field is read when the event fires, not captured, so events
                // arriving after destroy or with no listener are dropped.
                if (nativeAdListener != null) nativeAdListener.onAdLoaded(ids, nativeAd);
            }

            @Override
            public void onAdError(MaticooIds ids, ComponentError error) {
                if (nativeAdListener != null) nativeAdListener.onAdFailedToLoad(ids, error);
            }

            @Override
            public void onAdShow(MaticooIds ids) {
                if (nativeAdListener != null) nativeAdListener.onAdDisplayed(ids);
            }

            @Override
            public void onAdClick(MaticooIds ids) {
                if (nativeAdListener != null) {
                    nativeAdListener.onAdClicked(ids);
                }
            }

            @Override
            public void onShowError(MaticooIds ids, ComponentError error) {
                if (nativeAdListener != null) nativeAdListener.onAdDisplayFailed(ids, error);
            }

            // Events without a NativeAdListener counterpart are accepted and ignored.
            public void onLeaveApp(MaticooIds ids) {
            }

            // The overload without a NativeAd reports nothing; only the one carrying the ad
            // triggers onAdLoaded.
            @Override
            public void onAdComplete(MaticooIds ids) {
            }

            public void onAdStart(MaticooIds ids) {
            }

            @Override
            public void onAdClose(MaticooIds ids) {
            }

        };
    }

    public void destroy() {
        if (nativeAdOptions != null && nativeAdOptions.extras != null) {
            // Clears the options object's map itself, so it is emptied for anyone else holding the
            // same options.
            nativeAdOptions.extras.clear();
        }
        nativeAdOptions = null;
        nativeAdListener = null;
        if (controller != null) {
            controller.callbacks = null;
        }
    }

    public void loadAd() {
        // Extras are null when no options were given and are passed on as they are.
        Map<String, Object> extras = (nativeAdOptions != null) ? nativeAdOptions.extras : null;
        NativeAdController controller = this.controller;
        if (controller == null) return;
        controller.loadRequested = true;
        try {
            controller.applyExtras(extras);
            // A cached ad is tried first; a network request happens only when that attempt returns
            // false.
            if (!controller.tryLoadCached(null, false)) {
                controller.requestAd(null, extras,false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [NativeAdController] load Failed: ", e));
        }
    }

    public void loadAd(String bidToken) {
        Map<String, Object> extras = (nativeAdOptions != null) ? nativeAdOptions.extras : null;
        NativeAdController controller = this.controller;
        if (controller == null) return;
        controller.loadRequested = true;
        try {
            controller.applyExtras(extras);
            // On a cache miss the token is stored on the controller and on its ids, when present,
            // before the request, so later stages can see it.
            if (!controller.tryLoadCached(bidToken, true)) {
                controller.bidToken = bidToken;
                MaticooIds ids = controller.ids;
                if (ids != null) ids.setBidToken(bidToken);
                controller.requestAd(bidToken, extras,false);
            }
        } catch (Exception e) {
            // Failures are only logged, under a NativeAdController tag, and never rethrown to the
            // caller.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [NativeAdController] loadByBid Failed: ", e));
        }
    }

}
