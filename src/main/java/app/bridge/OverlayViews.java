/*
 * Builds in code the full-screen views layered over the web content: a loading overlay with a
 * title and subtitle, an error panel with action buttons, and a thin marker line at the top. All
 * three are added to the given root in that order, so in the FrameLayout the error panel draws
 * above the overlay and the marker draws above both. Both layers start hidden. applyTheme recolors
 * them to match a background color, and hideOverlay removes the loading overlay, with or without a
 * fade.
 */
package app.bridge;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.peltezo.app.MainActivity;
import cc.peltezo.app.R;

import bridge.ThemeUtil;
import compat.ContextColors;
import kotlin.jvm.internal.Intrinsics;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class OverlayViews {
    public final MainActivity activity;

    public final FrameLayout overlay;

    public final TextView titleView;

    public final TextView subtitleView;

    public final LinearLayout errorPanel;

    public final TextView errorTitleView;

    public final TextView errorMessageView;

    public final Button leaveStagingButton;
    /**
     * MainWebViewClient sets this to false when a page becomes visible.
     */
    public boolean errorShown;

    public final View previewMarker;
    public OverlayViews(MainActivity activity, FrameLayout root, ActivityAction reloadAction, ActivityAction switchEnvAction, ActivityAction leaveStagingAction) {
        Intrinsics.checkNotNullParameter(root, "root");
        this.activity = activity;
        // Pixel sizes below are dp times density, e.g. at density 2.0 the 6 dp subtitle gap
        // becomes 12 px.
        float density = activity.getResources().getDisplayMetrics().density;
        this.overlay = new FrameLayout(activity);
        this.titleView = new TextView(activity);
        this.subtitleView = new TextView(activity);
        this.errorPanel = new LinearLayout(activity);
        this.errorTitleView = new TextView(activity);
        this.errorMessageView = new TextView(activity);
        this.previewMarker = new View(activity);
        this.leaveStagingButton = new Button(activity);

        // 构建加载浮层
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setText(R.string.overlay_title);
        titleView.setTextSize(22f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleView.setTextSize(13f);
        subtitleView.setPadding(0, (int) (6 * density), 0, 0);
        inner.addView(titleView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        inner.addView(subtitleView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        overlay.addView(inner, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        // Being clickable makes the overlay consume touches instead of passing them to the page
        // beneath it.
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 构建错误面板
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setClickable(true);
        int padding = (int) (32 * density);
        errorPanel.setPadding(padding, padding, padding, padding);

        errorTitleView.setText(R.string.error_title);
        errorTitleView.setTextSize(18f);
        errorTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        errorTitleView.setGravity(Gravity.CENTER);
        errorMessageView.setTextSize(13f);
        errorMessageView.setGravity(Gravity.CENTER);
        errorMessageView.setPadding(0, (int) (10 * density), 0, (int) (20 * density));

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        Button reloadButton = new Button(activity);
        reloadButton.setText(R.string.error_reset_download);
        reloadButton.setOnClickListener(new ButtonListener(reloadAction, 0));
        btnRow.addView(reloadButton);

        // The switch-environment button exists only when an action is supplied; otherwise the row
        // holds only the reload and leave-staging buttons.
        if (switchEnvAction != null) {
            Button switchEnvButton = new Button(activity);
            switchEnvButton.setText(R.string.error_factory_reset);
            switchEnvButton.setOnClickListener(new ButtonListener(switchEnvAction, 1));
            btnRow.addView(switchEnvButton);
        }

        leaveStagingButton.setText(R.string.btn_retry);
        leaveStagingButton.setOnClickListener(new ButtonListener(leaveStagingAction, 2));
        // Leave staging starts hidden, and it is the one button kept in a field.
        leaveStagingButton.setVisibility(View.GONE);
        btnRow.addView(leaveStagingButton);

        errorPanel.addView(errorTitleView);
        errorPanel.addView(errorMessageView);
        errorPanel.addView(btnRow);
        errorPanel.setVisibility(View.GONE);
        root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // 测试服标识：顶部细线，至少 2 像素高
        previewMarker.setBackgroundColor(ContextColors.getColor(activity, R.color.preview_marker));
        previewMarker.setContentDescription("测试服");
        int markerHeight = (int) (2 * density);
        // The clamp keeps the line visible on low-density screens, e.g. density 0.75 gives (int)
        // 1.5 = 1, which is raised to 2.
        if (markerHeight < 2) markerHeight = 2;
        FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(MATCH_PARENT, markerHeight, Gravity.TOP);
        // The line sits on the root's top edge.
        markerParams.topMargin = 0;
        root.addView(previewMarker, markerParams);
    }
/**
 * The background color goes to both layers, and ThemeUtil.isLight selects which pair of title and
 * subtitle colors is used on it: dark text on a light background.
 */
public final void applyTheme(int color) {
        int titleColor = ThemeUtil.isLight(color) ? 0xFF1B1B1A : 0xFFEDEDEA;
        int subColor = ThemeUtil.isLight(color) ? 0xFF6B6B66 : 0xFF9A9A94;
                overlay.setBackgroundColor(color);
                errorPanel.setBackgroundColor(color);
                titleView.setTextColor(titleColor);
                subtitleView.setTextColor(subColor);
                errorTitleView.setTextColor(titleColor);
                errorMessageView.setTextColor(subColor);
    }
    /**
     * Does nothing unless the overlay is visible. When animate is false it hides the overlay at
     * once; otherwise it fades alpha to 0 over 140 ms and lets ViewAction mode 0 set it to GONE at
     * the end.
     */
    public final void hideOverlay(boolean animate) {
                View target = overlay;
                if (target.getVisibility() != View.VISIBLE) return;
                if (!animate) { target.setVisibility(View.GONE); return; }
                target.animate().alpha(0f).setDuration(140).withEndAction(new ViewAction(this, 0)).start();
    }
}
