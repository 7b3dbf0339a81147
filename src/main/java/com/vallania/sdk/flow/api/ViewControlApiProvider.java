package com.vallania.sdk.flow.api;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ApiContext;
import com.vallania.sdk.flow.model.ClickAreaConfig;
import com.vallania.sdk.flow.model.ClickCountConfig;
import com.vallania.sdk.flow.model.ApiRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ViewControlApiProvider implements ApiProvider {
    public ViewControlClickListener clickListener;
    public JSONObject config;
    public final ConcurrentHashMap registeredViews = new ConcurrentHashMap();
    /**
     * Keyed by controlType, not by tag, so all views sharing a controlType share one counter.
     * registeredViews is keyed by tag.
     */
    public final ConcurrentHashMap clickCounts = new ConcurrentHashMap();

    public interface ViewControlClickListener {
        void onControlClicked();
    }

    public abstract class CustomTouchListener implements View.OnTouchListener {
        public final ClickAreaConfig clickArea;
        public final ClickCountConfig clickCount;
        public final String controlType;
        /**
         * Press state is per listener, so each view tracks its own gesture.
         */
        public long downTime = 0;
        public boolean pressed = false;
        public final String touchType;

        public CustomTouchListener(String touchType, ClickAreaConfig clickAreaConfig, ClickCountConfig clickCountConfig, String controlType) {
            this.clickArea = clickAreaConfig;
            this.clickCount = clickCountConfig;
            this.controlType = controlType;
            this.touchType = touchType;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int action = motionEvent.getAction();
                if (action == 0) {
                    this.pressed = isPointInArea(view, x, y, this.clickArea);
                    this.downTime = System.currentTimeMillis();
                } else {
                    if (action != 1) {
                        if (action != 3) {
                            return false;
                        }
                        this.pressed = false;
                        return true;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // A tap counts only when both DOWN and UP land inside the click area. A press
                    // that starts outside and ends inside is ignored.
                    if (this.pressed && isPointInArea(view, x, y, this.clickArea)) {
                        // A press longer than 300 ms only counts when the control reacts to any touch
                        if (currentTimeMillis - this.downTime <= 300 || "touch".equals(touchType)) {
                            // The count goes up before the effectiveness check, so every in-area
                            // tap counts, including ones that do not fire the callback.
                            ViewControlApiProvider.this.incrementClickCount(this.controlType);
                            if (ViewControlApiProvider.this.isEffectiveClick(this.clickCount, this.controlType)) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider click success callback controlType=" + this.controlType);
                                handleClick(view, this.controlType, motionEvent.getRawX(), motionEvent.getRawY());
                            }
                        }
                    }
                    this.pressed = false;
                }
                return true;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [CustomTouchListener] onTouch Failed: ", e));
                return false;
            }
        }

        public abstract void handleClick(View view, String str, float f, float f2);

        /**
         * x and y are relative to the view's own top-left corner, not the screen. A null config, a
         * disabled config or an unknown position (including "") tests against the whole view.
         */
        public static boolean isPointInArea(View view, float f, float f2, ClickAreaConfig clickAreaConfig) {
            if (view == null) {
                return false;
            }
            try {
                if (clickAreaConfig == null) {
                    return f >= 0.0f && f <= ((float) view.getWidth()) && f2 >= 0.0f && f2 <= ((float) view.getHeight());
                }
                if (!clickAreaConfig.enabled) {
                    return f >= 0.0f && f <= ((float) view.getWidth()) && f2 >= 0.0f && f2 <= ((float) view.getHeight());
                }
                float width = view.getWidth();
                float height = view.getHeight();
                float f3 = (float) clickAreaConfig.percentage;
                String str = clickAreaConfig.position;
                switch (str) {
                    case "left":
                        return f >= 0.0f && f <= ((width * f3) / 100.0f) && f2 >= 0.0f && f2 <= ((float) view.getHeight());
                    // Keeps the rightmost percentage of the width. With width 200 and percentage
                    // 30, x must be between 140 and 200.
                    case "right":
                        return f >= width - ((f3 * width) / 100.0f) && f <= width && f2 >= 0.0f && f2 <= ((float) view.getHeight());
                    case "bottom":
                        return f >= 0.0f && f <= width && f2 >= height - ((f3 * height) / 100.0f) && f2 <= height;
                    case "top":
                        return f >= 0.0f && f <= width && f2 >= 0.0f && f2 <= (f3 * height) / 100.0f;
                    // Keeps a horizontal band centred vertically across the full width. With
                    // height 100 and percentage 40, y must be between 30 and 70.
                    case "center":
                        return f >= 0.0f && f <= width && f2 >= (0.5f - ((f3 / 100.0f) / 2.0f)) * height && f2 <= (((f3 / 100.0f) / 2.0f) + 0.5f) * height;
                    default:
                        return f >= 0.0f && f <= ((float) view.getWidth()) && f2 >= 0.0f && f2 <= ((float) view.getHeight());
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [ClickAreaManager] isPointInArea Failed: ", e));
                return false;
            }
        }
    }

    @Override
    public final void execute(String str, Object obj, ApiRequest apiRequest, ApiContext apiContext, boolean z, ApiResultCallback apiResultCallback) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider execute methodName: " + str);
            // resetClickCount and unregisterAllView never call the result callback. Callers
            // waiting on a result for those methods get none.
            switch (str) {
                case "registerViewByTag":
                    registerViewByTag(obj, apiResultCallback);
                    break;
                case "unregisterViewByTag":
                    unregisterViewByTag(obj, apiResultCallback);
                    break;
                case "init":
                    setConfig(obj, apiResultCallback);
                    break;
                case "resetClickCount":
                    resetClickCounts();
                    break;
                case "setClickListener":
                    setClickListener(obj, apiResultCallback);
                    break;
                case "unregisterAllView":
                    clearAllViews();
                    break;
                // Clears views, counts and the click listener. The config is kept, so views
                // registered afterwards still use it.
                case "destroy":
                    clearAllViews();
                    resetClickCounts();
                    this.clickListener = null;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider destroy");
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(true);
                        break;
                    }
                    break;
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unknown method: " + str);
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(false);
                        break;
                    }
                    break;
            }
        } catch (Exception e) {
            Object[] objArr = new Object[2];
            objArr[0] = LogFormatter.concat("ViewControlApiProvider execute failed: ", str);
            objArr[1] = e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, objArr);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    /**
     * Detaches touch listeners before clearing, so removed views stop reporting clicks. Iterating
     * a ConcurrentHashMap does not throw if another thread changes it.
     */
    public final void clearAllViews() {
        ConcurrentHashMap concurrentHashMap = this.registeredViews;
        if (concurrentHashMap != null) {
            try {
                Iterator it = concurrentHashMap.values().iterator();
                while (it.hasNext()) {
                    ((View) it.next()).setOnTouchListener(null);
                }
                this.registeredViews.clear();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider All views cleared");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider clearAllViews failed for: ", e);
            }
        }
    }

    public final void setClickListener(Object obj, ApiResultCallback apiResultCallback) {
        try {
            // Any other object answers false and leaves the current listener in place.
            if (obj instanceof ViewControlClickListener) {
                this.clickListener = (ViewControlClickListener) obj;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider setClick listener set successfully");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setClickListener failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    public final void setConfig(Object obj, ApiResultCallback apiResultCallback) {
        try {
            // Replaces the whole config. A non-JSONObject answers false and keeps the old one.
            if (obj instanceof JSONObject) {
                this.config = (JSONObject) obj;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Config set successfully");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Config set failed param error");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setConfig failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    /**
     * Reads config when the view is registered. A later init call does not change listeners that
     * are already installed.
     */
    public final void setupViewControl(View view, String str) {
        try {
            JSONObject jSONObject = this.config;
            if (jSONObject == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No config available for: " + str);
                applyFallback(view, str);
                return;
            }
            if (!jSONObject.optBoolean("enabled", true)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controls config enabled false");
                applyFallback(view, str);
                return;
            }
            JSONObject optJSONObject = this.config.optJSONObject("controls");
            if (optJSONObject == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No controls config found");
                applyFallback(view, str);
                return;
            }
            JSONObject optJSONObject2 = optJSONObject.optJSONObject(str);
            if (optJSONObject2 == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No config for control: " + str);
                applyFallback(view, str);
                return;
            }
            // Values other than visible, gone and invisible leave the current visibility
            // unchanged. 0, 8 and 4 are VISIBLE, GONE and INVISIBLE.
            String lowerCase = optJSONObject2.optString("visible", "visible").toLowerCase();
            if ("visible".equals(lowerCase)) {
                view.setVisibility(0);
            } else if ("gone".equals(lowerCase)) {
                view.setVisibility(8);
            } else if ("invisible".equals(lowerCase)) {
                view.setVisibility(4);
            }
            boolean optBoolean = optJSONObject2.optBoolean("clickable", true);
            view.setClickable(optBoolean);
            // When clickable is false, no custom touch listener is installed.
            if (optBoolean) {
                // Only "touch" lifts the 300 ms limit in onTouch. Any other value, including the
                // default "click", keeps it.
                String lowerCase2 = optJSONObject2.optString("touchType", "click").toLowerCase();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + str + " touchType:" + lowerCase2);
                JSONObject optJSONObject3 = optJSONObject2.optJSONObject("clickArea");
                ClickAreaConfig clickAreaConfig = new ClickAreaConfig();
                // Without a clickArea object, the config keeps its own field defaults. The JSON
                // defaults here are enabled false, percentage 100 and position "".
                if (optJSONObject3 != null) {
                    clickAreaConfig.enabled = optJSONObject3.optBoolean("enabled", false);
                    clickAreaConfig.percentage = optJSONObject3.optInt("percentage", 100);
                    clickAreaConfig.position = optJSONObject3.optString("position", "").toLowerCase();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + str + " area config : clickAreaEnabled_" + clickAreaConfig.enabled + " clickAreaPercentage_" + clickAreaConfig.percentage + " clickAreaPosition=" + clickAreaConfig.position);
                }
                JSONObject optJSONObject4 = optJSONObject2.optJSONObject("clickCount");
                ClickCountConfig clickCountConfig = new ClickCountConfig();
                // Without a clickCount object, the config keeps its own field defaults. The JSON
                // defaults are enabled false and effectiveClick 1.
                if (optJSONObject4 != null) {
                    clickCountConfig.enabled = optJSONObject4.optBoolean("enabled", false);
                    clickCountConfig.effectiveClick = optJSONObject4.optInt("effectiveClick", 1);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + str + " clickCount config : clickCountEnabled_" + clickCountConfig.enabled + " clickCountEffective=" + clickCountConfig.effectiveClick);
                }
                view.setOnTouchListener(new CustomTouchListener(lowerCase2, clickAreaConfig, clickCountConfig, str) {
                    @Override
                    public final void handleClick(View view2, String str2, float f, float f2) {
                        ViewControlApiProvider.this.handleViewClick(view2, str2);
                    }
                });
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Setup control for: " + str);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setupViewControl failed for: " + str, e);
        }
    }

    /**
     * Passes null area and count configs, so the whole view is clickable, every tap fires, and the
     * 300 ms limit applies.
     */
    public final void applyFallback(View view, String str) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider viewControl 执行兜底策略: " + str);
        view.setOnTouchListener(new CustomTouchListener("click", null, null, str) {
            @Override
            public final void handleClick(View view2, String str2, float f, float f2) {
                ViewControlApiProvider.this.handleViewClick(view2, str2);
            }
        });
    }

    public final void resetClickCounts() {
        try {
            if (this.clickCounts != null) {
                this.clickCounts.clear();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Click counts reset");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider Click counts reset failed", e);
        }
    }

    public final void unregisterViewByTag(Object obj, ApiResultCallback apiResultCallback) {
        try {
            if (obj instanceof String) {
                String str = (String) obj;
                if (!TextUtils.isEmpty(str)) {
                    View view = (View) this.registeredViews.remove(str);
                    if (view != null) {
                        view.setOnTouchListener(null);
                    }
                    try {
                        // Resets an existing entry to 0 and never adds a new one. Because counts
                        // are keyed by controlType, this matches only when the tag equals a
                        // controlType.
                        if (!TextUtils.isEmpty(str) && this.clickCounts != null && this.clickCounts.containsKey(str)) {
                            this.clickCounts.put(str, 0);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewControlApiProvider] resetClickCountsByTag Failed: " + e);
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unregistered view: " + str);
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(true);
                    }
                } else {
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(false);
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unregistered view failed: tag is empty");
                }
            } else if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider unregisterView failed", e2);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    public final void registerViewByTag(Object obj, ApiResultCallback apiResultCallback) {
        try {
            if (obj instanceof Map) {
                Map map = (Map) obj;
                // Map keys are "tag", "controlType" and "view". A value of the wrong type throws
                // ClassCastException, which is reported as false.
                String str = (String) map.get("tag");
                String str2 = (String) map.get("controlType");
                View view = (View) map.get("view");
                if (!TextUtils.isEmpty(str) && view != null) {
                    // The tag is set on the view before controlType is checked, so it stays set
                    // even when registration is refused.
                    view.setTag(str);
                    if (str2 != null) {
                        // Stored before setup so that clearAllViews can still detach the listener
                        // even if setupViewControl fails partway.
                        this.registeredViews.put(str, view);
                        setupViewControl(view, str2);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Registered view by tag: " + str + " -> controlType:" + str2);
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(true);
                        }
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unknown tag or View: " + str);
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(false);
                        }
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider tag or view is null");
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(false);
                    }
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider param need map type");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider registerViewByTag failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    private void handleViewClick(View view, String str) {
        try {
            // Read into a local once, so a concurrent destroy that nulls the field cannot cause a
            // failure between the check and the call.
            ViewControlClickListener viewControlClickListener = this.clickListener;
            if (viewControlClickListener != null) {
                viewControlClickListener.onControlClicked();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider handleViewClick failed for: " + str, e);
        }
    }

    /**
     * The first tap for a controlType stores 1.
     */
    public final void incrementClickCount(String str) {
        try {
            if (this.clickCounts != null) {
                this.clickCounts.put(str, ((Integer) this.clickCounts.getOrDefault(str, 0)).intValue() + 1);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [ViewControlApiProvider] incrementClickCount Failed: ", e));
        }
    }

    /**
     * Expects the count to already include the current tap, which is why incrementClickCount runs
     * first. With effectiveClick=3, taps one and two return false, and the third and every later
     * tap return true until the counts are reset. A null config, a disabled config, effectiveClick
     * <= 0 or an exception all let the click through.
     */
    public final boolean isEffectiveClick(ClickCountConfig clickCountConfig, String str) {
        try {
            if (clickCountConfig == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + str + " 功能未启用 默认点击生效");
                return true;
            }
            if (!clickCountConfig.enabled) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + str + " 功能未启用 默认点击生效");
                return true;
            }
            int i = clickCountConfig.effectiveClick;
            Integer num = (Integer) this.clickCounts.get(str);
            if (i <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + str + " effectiveClick 配置异常数据 默认点击生效");
                return true;
            }
            // Reached only when no count is stored for this controlType. It stores 0 and treats
            // the tap as the first one, so it fires only when effectiveClick is 1.
            if (num == null) {
                this.clickCounts.put(str, 0);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + str + " currentClick=1 effectiveClick=" + i);
                return i == 1;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + str + " currentClick=" + num + " effectiveClick=" + i);
            if (num.intValue() >= i) {
                return true;
            }
            return false;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [ViewControlApiProvider] isEffectiveClick Failed: ", e));
            return true;
        }
    }
}
