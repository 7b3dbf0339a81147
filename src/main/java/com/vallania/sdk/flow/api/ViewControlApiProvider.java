/*
 * Lets a caller configure how registered Android views respond to touches. execute routes named
 * calls to registration, configuration, listener and reset operations, and reports success or
 * failure through the optional callback. A JSON config stored by "init" is read only when a view
 * is registered. At that point setupViewControl sets the view's visibility and clickability and
 * installs a CustomTouchListener built from that view's control entry. Each qualifying tap bumps a
 * counter in clickCounts, and isEffectiveClick uses that counter to decide whether to forward the
 * tap to the single ViewControlClickListener. So "init" must come before "registerViewByTag" for a
 * view to get its configured behaviour; otherwise it gets the fallback listener.
 */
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Holds state shared by all its listeners: the current config, the click listener, the tag-to-view
 * registry and the click counters. Every registered view reports to the same callback, and views
 * with the same control type share one counter.
 */
public class ViewControlApiProvider implements ApiProvider {
    /**
     * Sole receiver of effective clicks. While it is null, as after "destroy", taps are still
     * counted but nothing is notified.
     */
    public ViewControlClickListener clickListener;
    /**
     * Root JSON config, read for an optional "enabled" flag and a "controls" object keyed by
     * control type. Replacing it does not reconfigure views that are already registered.
     */
    public JSONObject config;
    /**
     * Maps each registration tag to its View; registering the same tag again replaces the stored
     * entry.
     */
    public final ConcurrentHashMap registeredViews = new ConcurrentHashMap();
    /**
     * Maps a key to an Integer tap total. onTouch counts under the control type, and
     * "resetClickCount" and "destroy" empty the map.
     */
    public final ConcurrentHashMap clickCounts = new ConcurrentHashMap();

    /**
     * Takes no arguments, so the receiver cannot tell which view or control type was clicked.
     */
    public interface ViewControlClickListener {
        void onControlClicked();
    }

    /**
     * Turns a raw touch stream into at most one click per down/up pair, and only when both the
     * down and the up land inside the configured area. Subclasses decide in handleClick what a
     * click does.
     */
    public abstract class CustomTouchListener implements View.OnTouchListener {
        public final ClickAreaConfig clickArea;
        public final ClickCountConfig clickCount;
        public final String controlType;
        /**
         * Wall-clock time of the last ACTION_DOWN, used to measure press length on ACTION_UP.
         */
        public long downTime = 0;
        /**
         * True between a down inside the area and the matching up or cancel, so a finger that
         * lands outside the area cannot click by sliding in.
         */
        public boolean pressed = false;
        /**
         * Lowercased value from the config: "touch" lifts the 300 ms limit, while any other value,
         * "click" by default, keeps it.
         */
        public final String touchType;

        public CustomTouchListener(String touchType, ClickAreaConfig clickAreaConfig, ClickCountConfig clickCountConfig, String controlType) {
            this.clickArea = clickAreaConfig;
            this.clickCount = clickCountConfig;
            this.controlType = controlType;
            this.touchType = touchType;
        }

        /**
         * Returns true for down, up and cancel, so the listener keeps receiving the gesture and
         * the view's own onTouchEvent is skipped for those events. Other actions, such as moves,
         * return false and are left to the view. An exception is logged and reported as unhandled.
         */
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int action = motionEvent.getAction();
                // Only a down inside the area arms the press, but a down outside still resets the
                // timer.
                if (action == MotionEvent.ACTION_DOWN) {
                    this.pressed = isPointInArea(view, x, y, this.clickArea);
                    this.downTime = System.currentTimeMillis();
                } else {
                    if (action != MotionEvent.ACTION_UP) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            return false;
                        }
                        // A cancelled gesture disarms the press, so a later up cannot complete it.
                        this.pressed = false;
                        return true;
                    }
                    // Example: a down at 1000 ms and an up at 1250 ms inside the area give 250 ms,
                    // which counts; an up at 1400 ms gives 400 ms, which is ignored unless the
                    // touch type is "touch".
                    long currentTimeMillis = System.currentTimeMillis();
                    if (this.pressed && isPointInArea(view, x, y, this.clickArea)) {
                        // A press longer than 300 ms only counts when the control reacts to any touch
                        if (currentTimeMillis - this.downTime <= 300 || "touch".equals(touchType)) {
                            // The counter is incremented before isEffectiveClick reads it, so the
                            // first qualifying tap is seen as count 1.
                            ViewControlApiProvider.this.incrementClickCount(this.controlType);
                            if (ViewControlApiProvider.this.isEffectiveClick(this.clickCount, this.controlType)) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider click success callback controlType=" + this.controlType);
                                // Raw screen coordinates are passed on, although the handlers
                                // installed in this class ignore them.
                                handleClick(view, this.controlType, motionEvent.getRawX(), motionEvent.getRawY());
                            }
                        }
                    }
                    // The press is disarmed after every up, clicked or not, so each click needs a
                    // fresh down.
                    this.pressed = false;
                }
                return true;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [CustomTouchListener] onTouch Failed: ", e));
                return false;
            }
        }

        /**
         * Called from onTouch once a tap has passed the area, timing and count checks.
         */
        public abstract void handleClick(View view, String controlType, float rawX, float rawY);

        /**
         * Tests a point in view-local coordinates against either the whole view or, when the area
         * config is enabled, a band whose size is a percentage of the view's width or height. A
         * null view, or any exception, gives false.
         */
        public static boolean isPointInArea(View view, float x, float y, ClickAreaConfig clickAreaConfig) {
            if (view == null) {
                return false;
            }
            try {
                // A null or disabled config, like an unrecognized position, accepts the full view
                // rectangle with its edges included.
                if (clickAreaConfig == null) {
                    return x >= 0.0f && x <= view.getWidth() && y >= 0.0f && y <= view.getHeight();
                }
                if (!clickAreaConfig.enabled) {
                    return x >= 0.0f && x <= view.getWidth() && y >= 0.0f && y <= view.getHeight();
                }
                float width = view.getWidth();
                float height = view.getHeight();
                float percentage = (float) clickAreaConfig.percentage;
                String position = clickAreaConfig.position;
                // Cases are lowercase to match setupViewControl, which lowercases the configured
                // position.
                switch (position) {
                    case "left":
                        // Example: width 200 and percentage 30 accept x from 0 to 60 across the
                        // full height.
                        return x >= 0.0f && x <= ((width * percentage) / 100.0f) && y >= 0.0f && y <= view.getHeight();
                    case "right":
                        // With width 200 and percentage 30, the band is x from 140 to 200.
                        return x >= width - ((percentage * width) / 100.0f) && x <= width && y >= 0.0f && y <= view.getHeight();
                    case "bottom":
                        // With height 100 and percentage 25, the band is y from 75 to 100 across
                        // the full width.
                        return x >= 0.0f && x <= width && y >= height - ((percentage * height) / 100.0f) && y <= height;
                    case "top":
                        return x >= 0.0f && x <= width && y >= 0.0f && y <= (percentage * height) / 100.0f;
                    case "center":
                        // A horizontal band centred vertically, where x is checked only against
                        // the full width. Example: height 100 and percentage 40 give y from 30 to
                        // 70.
                        return x >= 0.0f && x <= width && y >= (0.5f - ((percentage / 100.0f) / 2.0f)) * height && y <= (((percentage / 100.0f) / 2.0f) + 0.5f) * height;
                    default:
                        return x >= 0.0f && x <= view.getWidth() && y >= 0.0f && y <= view.getHeight();
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [ClickAreaManager] isPointInArea Failed: ", e));
                return false;
            }
        }
    }

    /**
     * Dispatches on the method name. "resetClickCount" and "unregisterAllView" never call the
     * callback, "destroy" reports true and an unknown name reports false. apiRequest, apiContext
     * and the boolean are not read; each handler checks the type of param itself.
     */
    @Override
    public final void execute(String methodName, Object param, ApiRequest apiRequest, ApiContext apiContext, boolean z, ApiResultCallback apiResultCallback) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider execute methodName: " + methodName);
            switch (methodName) {
                case "registerViewByTag":
                    registerViewByTag(param, apiResultCallback);
                    break;
                case "unregisterViewByTag":
                    unregisterViewByTag(param, apiResultCallback);
                    break;
                case "init":
                    setConfig(param, apiResultCallback);
                    break;
                case "resetClickCount":
                    resetClickCounts();
                    break;
                case "setClickListener":
                    setClickListener(param, apiResultCallback);
                    break;
                case "unregisterAllView":
                    clearAllViews();
                    break;
                case "destroy":
                    // Detaches every listener, drops all counts and the click listener, but keeps
                    // config, so views registered afterwards still use it.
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
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unknown method: " + methodName);
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(false);
                        break;
                    }
                    break;
            }
        } catch (Exception e) {
            // A null methodName throws in the String switch and is caught here, reporting false.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.concat("ViewControlApiProvider execute failed: ", methodName), e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    /**
     * Removes the touch listener from every registered view before emptying the registry; click
     * counts, config and earlier visibility changes are left as they are.
     */
    public final void clearAllViews() {
        if (this.registeredViews != null) {
            try {
                for (Object view : this.registeredViews.values()) {
                    ((View) view).setOnTouchListener(null);
                }
                this.registeredViews.clear();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider All views cleared");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider clearAllViews failed for: ", e);
            }
        }
    }

    /**
     * Accepts only a ViewControlClickListener. Anything else, including null, reports false and
     * keeps the previous listener.
     */
    public final void setClickListener(Object param, ApiResultCallback apiResultCallback) {
        try {
            if (param instanceof ViewControlClickListener) {
                this.clickListener = (ViewControlClickListener) param;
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

    /**
     * Stores the JSONObject as given. A param of any other type, including null, reports false and
     * leaves the previous config in place.
     */
    public final void setConfig(Object param, ApiResultCallback apiResultCallback) {
        try {
            if (param instanceof JSONObject) {
                this.config = (JSONObject) param;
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
     * Applies the config entry for controlType to the view. If the config is absent, has
     * "enabled": false, lacks "controls", or has no entry for this type, it installs the fallback
     * listener instead and leaves visibility and clickability as they are.
     */
    public final void setupViewControl(View view, String controlType) {
        try {
            if (this.config == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No config available for: " + controlType);
                applyFallback(view, controlType);
                return;
            }
            if (!this.config.optBoolean("enabled", true)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controls config enabled false");
                applyFallback(view, controlType);
                return;
            }
            JSONObject controls = this.config.optJSONObject("controls");
            if (controls == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No controls config found");
                applyFallback(view, controlType);
                return;
            }
            JSONObject control = controls.optJSONObject(controlType);
            if (control == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider No config for control: " + controlType);
                applyFallback(view, controlType);
                return;
            }
            // Values other than visible, gone and invisible leave the current visibility
            // unchanged.
            String visibility = control.optString("visible", "visible").toLowerCase();
            // A missing "visible" key defaults to visible, so a configured control is shown unless
            // the entry says otherwise.
            if ("visible".equals(visibility)) {
                view.setVisibility(View.VISIBLE);
            } else if ("gone".equals(visibility)) {
                view.setVisibility(View.GONE);
            } else if ("invisible".equals(visibility)) {
                view.setVisibility(View.INVISIBLE);
            }
            // With "clickable": false, the view is made non-clickable and no new touch listener is
            // set, so a listener from an earlier registration stays attached.
            boolean clickable = control.optBoolean("clickable", true);
            view.setClickable(clickable);
            if (clickable) {
                // Lowercasing here lets "TOUCH" match the check in onTouch.
                String touchType = control.optString("touchType", "click").toLowerCase();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + controlType + " touchType:" + touchType);
                JSONObject clickAreaJson = control.optJSONObject("clickArea");
                ClickAreaConfig clickAreaConfig = new ClickAreaConfig();
                if (clickAreaJson != null) {
                    // Area limiting stays off unless "enabled" is true. percentage defaults to
                    // 100, and an empty position falls through to the full-view default in
                    // isPointInArea.
                    clickAreaConfig.enabled = clickAreaJson.optBoolean("enabled", false);
                    clickAreaConfig.percentage = clickAreaJson.optInt("percentage", 100);
                    clickAreaConfig.position = clickAreaJson.optString("position", "").toLowerCase();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + controlType + " area config : clickAreaEnabled_" + clickAreaConfig.enabled + " clickAreaPercentage_" + clickAreaConfig.percentage + " clickAreaPosition=" + clickAreaConfig.position);
                }
                JSONObject clickCountJson = control.optJSONObject("clickCount");
                ClickCountConfig clickCountConfig = new ClickCountConfig();
                if (clickCountJson != null) {
                    // Counting gates clicks only when "enabled" is true; effectiveClick defaults
                    // to 1, which lets the first tap fire.
                    clickCountConfig.enabled = clickCountJson.optBoolean("enabled", false);
                    clickCountConfig.effectiveClick = clickCountJson.optInt("effectiveClick", 1);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider controlType=" + controlType + " clickCount config : clickCountEnabled_" + clickCountConfig.enabled + " clickCountEffective=" + clickCountConfig.effectiveClick);
                }
                // The anonymous listener forwards to handleViewClick with the control type; the
                // registration tag is not passed on.
                view.setOnTouchListener(new CustomTouchListener(touchType, clickAreaConfig, clickCountConfig, controlType) {
                    @Override
                    public final void handleClick(View clickedView, String clickedControlType, float rawX, float rawY) {
                        ViewControlApiProvider.this.handleViewClick(clickedView, clickedControlType);
                    }
                });
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Setup control for: " + controlType);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider setupViewControl failed for: " + controlType, e);
        }
    }

    /**
     * Installs a listener with touch type "click" and no area or count config. Any tap within the
     * view bounds that lasts at most 300 ms then reaches the click listener on the first try.
     */
    public final void applyFallback(View view, String controlType) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider viewControl 执行兜底策略: " + controlType);
        view.setOnTouchListener(new CustomTouchListener("click", null, null, controlType) {
            @Override
            public final void handleClick(View clickedView, String clickedControlType, float rawX, float rawY) {
                ViewControlApiProvider.this.handleViewClick(clickedView, clickedControlType);
            }
        });
    }

    /**
     * Empties every counter, so the next counted tap for a control starts again at 1.
     */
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

    /**
     * Detaches and removes the view registered under a String tag. An unknown tag still reports
     * true, while an empty tag or a non-String param reports false.
     */
    public final void unregisterViewByTag(Object param, ApiResultCallback apiResultCallback) {
        try {
            if (param instanceof String) {
                String tag = (String) param;
                if (!TextUtils.isEmpty(tag)) {
                    View view = (View) this.registeredViews.remove(tag);
                    if (view != null) {
                        view.setOnTouchListener(null);
                    }
                    try {
                        // The counter stored under a key equal to the tag, if one exists, is set
                        // to 0 rather than removed.
                        if (!TextUtils.isEmpty(tag) && this.clickCounts != null && this.clickCounts.containsKey(tag)) {
                            this.clickCounts.put(tag, 0);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewControlApiProvider] resetClickCountsByTag Failed: " + e);
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unregistered view: " + tag);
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
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider unregisterView failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }

    /**
     * Expects a Map with "tag" (String), "controlType" (String) and "view" (View). A value of
     * another type throws a ClassCastException, which is caught and reported as false. The view is
     * tagged with setTag before controlType is checked, so a null controlType still leaves the tag
     * on the view even though the call reports false.
     */
    public final void registerViewByTag(Object param, ApiResultCallback apiResultCallback) {
        try {
            if (param instanceof Map) {
                Map map = (Map) param;
                String tag = (String) map.get("tag");
                String controlType = (String) map.get("controlType");
                View view = (View) map.get("view");
                if (!TextUtils.isEmpty(tag) && view != null) {
                    view.setTag(tag);
                    if (controlType != null) {
                        // The view is stored before setup, so it stays in the registry even if
                        // setup throws. setupViewControl catches its own errors, so the callback
                        // still reports true.
                        this.registeredViews.put(tag, view);
                        setupViewControl(view, controlType);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Registered view by tag: " + tag + " -> controlType:" + controlType);
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(true);
                        }
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider Unknown tag or View: " + tag);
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

    /**
     * Reads the field once into a local, so a concurrent "destroy" that clears it cannot cause a
     * call on null between the check and the call. The view argument is unused, and controlType
     * appears only in the failure log.
     */
    private void handleViewClick(View view, String controlType) {
        try {
            ViewControlClickListener viewControlClickListener = this.clickListener;
            if (viewControlClickListener != null) {
                viewControlClickListener.onControlClicked();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "ViewControlApiProvider handleViewClick failed for: " + controlType, e);
        }
    }

    /**
     * Adds one to the count for controlType, starting from 0 when no entry exists; successive
     * calls store 1, then 2, and so on.
     */
    public final void incrementClickCount(String controlType) {
        try {
            if (this.clickCounts != null) {
                this.clickCounts.put(controlType, ((Integer) this.clickCounts.getOrDefault(controlType, 0)).intValue() + 1);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [ViewControlApiProvider] incrementClickCount Failed: ", e));
        }
    }

    /**
     * Returns true when the config is null, counting is off, effectiveClick is 0 or negative, or
     * an exception occurs. Otherwise a tap fires once the count reaches effectiveClick, and every
     * later tap fires too until the counts are reset. Example with effectiveClick 3: taps counted
     * 1 and 2 return false, and taps 3 and 4 return true.
     */
    public final boolean isEffectiveClick(ClickCountConfig clickCountConfig, String controlType) {
        try {
            if (clickCountConfig == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + controlType + " 功能未启用 默认点击生效");
                return true;
            }
            if (!clickCountConfig.enabled) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + controlType + " 功能未启用 默认点击生效");
                return true;
            }
            int effectiveClick = clickCountConfig.effectiveClick;
            Integer currentClick = (Integer) this.clickCounts.get(controlType);
            if (effectiveClick <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + controlType + " effectiveClick 配置异常数据 默认点击生效");
                return true;
            }
            // Reached when no count is stored for the type, although the increment in onTouch
            // normally creates one. It seeds 0 and treats the tap as the first, so it fires only
            // when effectiveClick is 1.
            if (currentClick == null) {
                this.clickCounts.put(controlType, 0);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + controlType + " currentClick=1 effectiveClick=" + effectiveClick);
                return effectiveClick == 1;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ViewControlApiProvider clickCount controlType=" + controlType + " currentClick=" + currentClick + " effectiveClick=" + effectiveClick);
            if (currentClick >= effectiveClick) {
                return true;
            }
            return false;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("    >> [ViewControlApiProvider] isEffectiveClick Failed: ", e));
            return true;
        }
    }
}
