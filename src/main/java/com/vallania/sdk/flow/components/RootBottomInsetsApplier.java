package com.vallania.sdk.flow.components;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 给任意 FrameLayout 根容器应用“底部导航栏 inset”补偿。
 *
 * <p>本类通过 {@link android.view.View#setOnApplyWindowInsetsListener(android.view.View.OnApplyWindowInsetsListener)}
 * 给根容器挂 padding 兜底。API 30+ 取 {@code navigationBars()} 与 {@code tappableElement()} 的较大值；低版本回退到
 * {@code systemWindowInset}。fail-safe：任何异常都不能崩溃。</p>
 */
public final class RootBottomInsetsApplier {

    /**
     * 是否启用 padding 补偿的开关。
     * 返回 false 时，左/右/底 padding 归零。
     */
    public interface EnabledGetter {
        boolean isEnabled();
    }

    /**
     * 在 {@code rootLayout} 上安装 WindowInsets 监听并立即请求一次 apply。
     *
     * @param rootLayout 要应用 bottom padding 的根容器，可以是任意 FrameLayout。
     * @param enabledGetter 每次 apply 时回调，决定是否真的给 root 挂 bottom padding。
     *                      传 null 视为始终启用。
     */
    public static void applyBottomInsets(FrameLayout rootLayout, EnabledGetter enabledGetter) {
        if (rootLayout == null) {
            return;
        }
        try {
            // The listener re-applies on every insets dispatch, so toggling the enabled flag takes
            // effect on the next request for insets.
            rootLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                try {
                    // A disabled getter maps to EMPTY, which clears the left, right and bottom
                    // padding. Top padding is always kept.
                    final InsetsValues nav = (enabledGetter != null && !enabledGetter.isEnabled())
                            ? InsetsValues.EMPTY
                            : computeInsets(insets);
                    // setPadding is skipped when nothing changed, which avoids extra layout
                    // passes.
                    if (v.getPaddingLeft() != nav.left
                            || v.getPaddingRight() != nav.right
                            || v.getPaddingBottom() != nav.bottom) {
                        v.setPadding(nav.left, v.getPaddingTop(), nav.right, nav.bottom);
                    }
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [RootBottomInsetsApplier] onApplyWindowInsets failed: " + t);
                }
                // The insets are returned unconsumed so that child views still receive them.
                return insets;
            });
            // This forces an immediate pass so the padding is applied without waiting for the next
            // system dispatch.
            rootLayout.requestApplyInsets();
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [RootBottomInsetsApplier] install failed: " + t);
        }
    }

    /**
     * 从 WindowInsets 中提取左/右/底 inset。<p>
     * API 30+ 走 <b>ignoring visibility</b> 的 {@code WindowInsets.getInsetsIgnoringVisibility},
     * system bar 隐藏状态下也能返回 inset 值。</p>
     * <p>再与 {@code tappableElement} 的 inset 逐边取 max。低版本使用
     * {@code getSystemWindowInset*}。</p>
     */
    public static InsetsValues computeInsets(WindowInsets insets) {
        if (insets == null) {
            return InsetsValues.EMPTY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int left = 0;
            int right = 0;
            int bottom = 0;
            try {
                // Navigation-bar insets ignore visibility, so the padding stays even while the
                // bars are hidden. Tappable-element insets below follow the current visibility.
                Insets nav = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                if (nav != null) {
                    left = nav.left;
                    right = nav.right;
                    bottom = nav.bottom;
                }
            } catch (Throwable ignore) {
                // 静默
            }
            // 取 navigationBars 与 tappableElement 的较大值。
            try {
                Insets tap = insets.getInsets(WindowInsets.Type.tappableElement());
                if (tap != null) {
                    // Each side takes the larger value. For example, nav bottom 48 and tappable
                    // bottom 63 gives 63.
                    if (tap.left > left) left = tap.left;
                    if (tap.right > right) right = tap.right;
                    if (tap.bottom > bottom) bottom = tap.bottom;
                }
            } catch (Throwable ignore) {
                // 静默
            }
            // If both lookups fail, the result is all zeros rather than an exception.
            return new InsetsValues(left, right, bottom);
        }
        try {
            return new InsetsValues(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
        } catch (Throwable t) {
            return InsetsValues.EMPTY;
        }
    }

    /**
     * This is an immutable holder for the three sides. EMPTY is shared and all zero.
     */
    public static final class InsetsValues {
        public static final InsetsValues EMPTY = new InsetsValues(0, 0, 0);
        public final int left;
        public final int right;
        public final int bottom;

        public InsetsValues(int left, int right, int bottom) {
            this.left = left;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
