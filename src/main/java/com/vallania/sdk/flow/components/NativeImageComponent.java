/*
 * Shows a native image ad inside a media view taken from the shared ApiContext. start registers
 * the component under "native_component", checks for an app context, an AdResponse under "show_ad"
 * and a MediaView under "native_media_view". It then builds a NativeImageView, wraps it in a
 * NativeImagePresenter, attaches the view's root to the media view, shows it and calls
 * executor.onComplete. A missing media view is reported as 30111 and any other failure as 30102.
 * destroy tears down the presenter's view and then hands the stored context to
 * ComponentHelper.destroy.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ErrorReporter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.ComponentHelper;
import com.vallania.sdk.flow.components.nativead.MissingMediaViewException;
import com.vallania.sdk.flow.components.nativead.NativeImageView;
import com.vallania.sdk.flow.components.nativead.NativeImagePresenter;
import com.vallania.sdk.flow.context.ApiContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.EventTracker;

import org.json.JSONObject;

/**
 * 本地图片广告Component实现
 */
@SceneComponent("native_image")
public class NativeImageComponent extends NativeBaseComponent {
    /**
     * Assigned in start and read in destroy; it stays null if start fails before construction, so
     * destroy then skips view teardown and only runs ComponentHelper.destroy.
     */
    public NativeImagePresenter presenter;

    @Override
    public final void start(
            ApiContext context,
            ComponentExecutor executor,
            JSONObject jsonObject) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeImageComponent] Creating native view for load phase");
            // With no context there is nothing to report an error to, so this path returns without
            // calling onComplete or ErrorReporter.
            if(context == null) {
                EventTracker.trackContextNull("NativeImageComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [NativeImageComponent] context is null, return!");
                return;
            }
            // The context is stored before the later checks, so destroy can still pass it to
            // ComponentHelper.destroy when a later step throws.
            this.componentContext = context;
            context.putValue("native_component", this);

            // This plain Exception is caught below and reported as 30102.
            if (AppContextHolder.getInstance().getAppContext() == null) {
                throw new Exception("App context is null");
            }

            // Without a media view there is nowhere to show the ad, which is reported as 30111.
            MediaView mediaView = (MediaView) context.getValue("native_media_view");
            // The response is checked before the media view, so when both are missing the code
            // reported is 30102, not 30111.
            AdResponse adResponse = (AdResponse) context.getValue("show_ad");
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }
            if (mediaView == null) {
                throw new MissingMediaViewException("Native media view not found in context");
            }

            // 创建视图
            NativeImageView nativeImageView = new NativeImageView();

            presenter = new NativeImagePresenter(nativeImageView, componentContext, adResponse, executor, jsonObject);

            mediaView.addView(nativeImageView.rootView);
            // The media view entry is removed only after the view is attached; if an earlier step
            // throws, the entry stays in the context.
            context.removeValue("native_media_view");

            if (presenter != null) {
                presenter.show();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeImageComponent] Native image created successfully");

            // onComplete is reached only on full success; both catch paths report through
            // ErrorReporter instead.
            executor.onComplete();
        } catch (MissingMediaViewException missMediaView) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to execute NativeImageComponent missMediaView", missMediaView);
            if(context != null) {
                ErrorReporter.report(context, ComponentError.create(30111));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to execute NativeImageComponent", e);
            if(context != null) {
                ErrorReporter.report(context, ComponentError.createCustomInternalMsg(
                        30102,
                        "NativeImageComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void destroy(String sdkCode) {
        try {
            if (presenter != null) {
                // The inner try lets ComponentHelper.destroy still run when the view's own destroy
                // throws.
                try {
                    presenter.view.destroy();
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [NativeImagePresenter] destroy Failed: " + e);
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [NativeImagePresenter] Destroyed");
            }
            ComponentHelper.destroy(componentContext, sdkCode);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [NativeImageComponent] destroy Failed: " + e);
        }
    }
}
