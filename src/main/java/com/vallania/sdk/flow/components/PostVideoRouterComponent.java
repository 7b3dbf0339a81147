/*
 * Decides what follows a finished video ad. When the ad's video response has a companion, start
 * sends a "get_web_view" request through the callback. A loaded web view routes to
 * "vast_companion" with companion_type 1. Otherwise it tracks a timeout if loading never finished,
 * asks for the web view to be destroyed and falls back to routeImageUrl. Without a companion,
 * routeImageUrl runs directly. routeImageUrl picks a companion image, the ad's image URL or a
 * supported end card template and loads it off the calling path through TaskRunner. If none
 * applies, it navigates to "endcard2_display". The response and context fields set by start are
 * what routeImageUrl and the result callback read.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.TaskRunner;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.UrlFilter;
import com.vallania.sdk.base.common.view.AdWebView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplate;
import com.vallania.sdk.flow.context.ApiContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.EventTracker;

import org.json.JSONObject;

@SceneComponent("post_video_router")
public class PostVideoRouterComponent extends BaseComponent {
    /**
     * Both fields are set by start; routeImageUrl returns doing nothing while either is still
     * null.
     */
    public AdResponse response;
    public ApiContext context;

    @Override
    public final void start(ApiContext componentContext, ComponentExecutor callback, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [PostVideoRouterComponent] start (Router)");

            // The config is saved before any check; the same object is sent in the get_web_view
            // and destroy_web_view requests.
            this.config = config;
            // A null context fails with 40008; a missing "show_ad" response below fails with
            // 30106.
            if (componentContext == null) {
                notifyResult(callback, false,
                        ComponentError.createCustomInternalMsg(
                                40008, "ComponentContext is null"), componentContext);
                return;
            }
            this.context = componentContext;
            response = (AdResponse) componentContext.getValue("show_ad");

            if (response == null) {
                notifyResult(callback, false,
                        ComponentError.createCustomInternalMsg(30106, "AdResponse is null"), componentContext);
                return;
            }

            VideoResponse videoResponse = (response != null) ?
                    response.getVideoResponse() : null;

            Companion companion = (videoResponse != null) ? videoResponse.getCompanion() : null;


            if (companion != null) {
                ApiRequest apiRequest = new ApiRequest();
                apiRequest.action = "get_web_view";
                apiRequest.params.put("config", config);
                // The lambda runs when the request is answered; a result that is not an AdWebView
                // skips the load checks and goes straight to image routing.
                apiRequest.resultCallback = (action, result) -> {
                    try {
                        if (result instanceof AdWebView) {
                            AdWebView render = (AdWebView) result;
                            // On a successful load the return skips image routing, so the
                            // companion web view is the only end screen.
                            if (render.isLoadSuccess()) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [PostVideoRouterComponent] Routing to VastCompanionComponent (WebView)");
                                if (componentContext != null) {
                                    componentContext.putValue("companion_type", 1);
                                    componentContext.navigateTo("vast_companion");
                                }
                                return;
                            } else {
                                // A render that neither succeeded nor finished loading counts as a
                                // time out, measured from the start time kept under
                                // "web_view_load_start_time".
                                if (!render.isLoadFinished()) {
                                    long startTime = (long) componentContext.getValue("web_view_load_start_time");
                                    EventTracker.trackCompanionError(companion, "time out", startTime, context);
                                }
                                // The unused web view is released, then control falls through to
                                // routeImageUrl below.
                                destroyWebView(callback, config);
                            }
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [PostVideoRouterComponent] Routing to EndCard1DisplayComponent (Native View)");
                        routeImageUrl();
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                "[PostVideoRouterComponent] resultCallback failed :", e);
                    }
                };
                callback.sendRequest(apiRequest);
            } else {
                routeImageUrl();
            }
            // Success is signalled right after the request is dispatched, without waiting for the
            // result callback above.
            notifyResult(callback, true, null, componentContext);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to route endcard", e);
            // On failure a destroy_web_view request is still sent, since a get_web_view request
            // may already have gone out.
            destroyWebView(callback, config);
            notifyResult(callback, false,
                    ComponentError.createCustomInternalMsg(30102,
                            "Failed to route endcard " + e.getMessage()),
                    componentContext);
        }
    }

    /**
     * Chooses a native end card source from the stored response and context, falling back to
     * endcard2_display when there is none.
     */
    public final void routeImageUrl() {
        try {
            if (context == null || response == null) {
                return;
            }

            VideoResponse videoResponse = (response != null) ?
                    response.getVideoResponse() : null;

            Companion companion = (videoResponse != null) ?
                    videoResponse.getCompanion() : null;

            // Absent values become "", so the TextUtils.isEmpty checks below cover both null and
            // empty.
            String staticResourceUrl = (companion != null && companion.getStaticResource() != null)
                    ? companion.getStaticResource() : "";

            AdJsonBody normalJsonBody = response.getAdJsonBody();
            String imageUrl = (normalJsonBody != null && !TextUtils.isEmpty(normalJsonBody.getImageUrl()))
                    ? normalJsonBody.getImageUrl() : "";

            // A URL matched by UrlFilter.isExcluded counts as absent, the same as an empty one.
            boolean hasCompanionImage = !TextUtils.isEmpty(staticResourceUrl) && !UrlFilter.isExcluded(staticResourceUrl);
            boolean hasImageUrl = !TextUtils.isEmpty(imageUrl) && !UrlFilter.isExcluded(imageUrl);
            boolean isSupportTemplate = false;

            // A template counts only when template data exists and the endcard1 id is in
            // EndCardTemplate.supportedIds.
            if (response.getTemplateData() != null) {
                int endcardId = response.getEndcard1Id();
                isSupportTemplate = EndCardTemplate.supportedIds.contains(endcardId);
            }

            // Example: no companion resource, an excluded image URL and an endcard1 id outside
            // supportedIds make all three false, so the flow moves to endcard2_display.
            if (!hasCompanionImage && !isSupportTemplate && !hasImageUrl) {
                context.navigateTo("endcard2_display");
                return;
            }

            // isSupportTemplate is reassigned above, so the lambda needs final copies to capture
            // it.
            boolean finalIsSupportTemplate = isSupportTemplate;
            String finalStaticResourceUrl = staticResourceUrl;
            String finalImageUrl = imageUrl;
            TaskRunner.run(() -> {
                EndCardDisplayComponent displayComponent = new EndCardDisplayComponent();
                // The companion image wins over the ad image; when only the template qualifies,
                // the URL passed is "".
                displayComponent.loadNormalImage(context, response,
                        hasCompanionImage ? finalStaticResourceUrl : finalImageUrl,
                        finalIsSupportTemplate, false);
            }, "PostVideoRouterComponent");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "[PostVideoRouterComponent] imageUrlRouter failed :", e);
        }
    }

    /**
     * Sends a "destroy_web_view" request with the given config; it returns silently when either
     * argument is null, and any failure is only logged.
     */
    public static void destroyWebView(IComponent.ComponentCallback callback, JSONObject config) {
        try {
            if (callback == null || config == null) {
                return;
            }
            ApiRequest apiRequest = new ApiRequest();
            apiRequest.action = "destroy_web_view";
            apiRequest.params.put("config", config);
            callback.sendRequest(apiRequest);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "[PostVideoRouterComponent] destroyWebView failed :", e);
        }
    }
}
