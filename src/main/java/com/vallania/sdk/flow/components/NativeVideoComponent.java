/*
 * Shows a native video ad in the same way as the image component, but builds a NativeVideoView
 * driven by a VideoPresenter. start registers the component under "native_component", takes and
 * consumes the media view from the context, and requires an AdResponse under "show_ad". It then
 * attaches the video view to the media view, shows the presenter and calls executor.onComplete.
 * Unlike the image path, a missing media view is not an error, and every failure is reported as
 * 30102. destroy releases the presenter and then calls ComponentHelper.destroy.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ErrorReporter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.ComponentHelper;
import com.vallania.sdk.flow.components.video.NativeVideoView;
import com.vallania.sdk.flow.components.video.VideoPresenter;
import com.vallania.sdk.flow.context.ApiContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.EventTracker;

import org.json.JSONObject;

/**
 * 本地视频广告Component实现
 */
@SceneComponent("native_video")
public class NativeVideoComponent extends NativeBaseComponent {
    /**
     * Assigned in start and released in destroy; it is null if start never reached construction.
     */
    public VideoPresenter presenter;

    @Override
    public final void start(
            ApiContext context,
            ComponentExecutor executor,
            JSONObject jsonObject) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeVideoComponent] Creating video native for load phase");
            // With no context there is nothing to report to, so this path returns without
            // onComplete or an error report.
            if(context == null) {
                EventTracker.trackContextNull("NativeVideoComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [NativeVideoComponent] context is null, return!");
                return;
            }
            // The context is stored early so destroy can pass it to ComponentHelper.destroy even
            // after a failed start.
            this.componentContext = context;
            context.putValue("native_component", this);

            if (AppContextHolder.getInstance().getAppContext() == null) {
                throw new Exception("App context is null");
            }

            MediaView mediaView = (MediaView) context.getValue("native_media_view");
            // The entry is removed right after it is read, so it is consumed even when the
            // response check below then throws.
            context.removeValue("native_media_view");
            AdResponse adResponse = (AdResponse) context.getValue("show_ad");
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }

            NativeVideoView nativeVideoView = new NativeVideoView();
            presenter = new VideoPresenter(nativeVideoView, context, adResponse, executor, jsonObject, 0L);

            // A null media view is tolerated: the presenter is still shown and onComplete still
            // fires, but the view is not attached anywhere.
            if (mediaView != null) {
                mediaView.addView(nativeVideoView.rootView);
            }

            if (presenter != null) {
                presenter.show();
            }
            executor.onComplete();

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeVideoComponent] Video native view created successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to execute NativeVideoComponent", e);
            // Missing response, missing app context and presenter failures all map to 30102.
            if(context != null) {
                ErrorReporter.report(context, ComponentError.createCustomInternalMsg(
                        30102,
                        "NativeVideoComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void destroy(String sdkCode) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeVideoComponent] destroy");
            if (presenter != null) {
                // If release throws, the outer catch logs it and ComponentHelper.destroy is
                // skipped for this call.
                presenter.release();
            }
            ComponentHelper.destroy(componentContext, sdkCode);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeVideoComponent] destroy Failed: " + e);
        }
    }
}
