// Stand-in for the SimpleTooltip library's SimpleTooltip: a PopupWindow placed beside its anchor
// view (on the side the gravity names, margin away) showing the builder's text in the builder's
// content layout or a plain TextView. A touch on it dismisses it, and so does a touch outside
// when dismissOnOutsideTouch is set; the screen behind is dimmed unless the overlay is
// transparent. Dismissing calls the OnDismissListener. No arrow or highlight is drawn.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builder setters only record options; build creates the popup and its content at once, and show
 * posts the placement to the anchor's queue, so the sizes are read after layout. Every dismissal
 * ends in the PopupWindow's listener.
 */
public class SimpleTooltip {
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder b;
    private final View content;
    private final PopupWindow popup;

    private SimpleTooltip(Builder b) {
        this.b = b;
        content = b.layoutId != 0 ? LayoutInflater.from(b.context).inflate(b.layoutId, null, false) : new TextView(b.context);
        TextView text = b.layoutId != 0 ? content.findViewById(b.textId) : (TextView) content;
        text.setText(b.text);
        if (b.maxWidth > 0) text.setMaxWidth((int) b.maxWidth);
        if (content.getBackground() == null) content.setBackgroundColor(b.backgroundColor);
        content.setOnClickListener(v -> dismiss());
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.focusable);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(b.dismissOnOutsideTouch);
        if (b.animated) popup.setAnimationStyle(android.R.style.Animation_Dialog);
        popup.setOnDismissListener(() -> {
            if (b.onDismiss != null) b.onDismiss.onDismiss(this);
        });
    }

    /** Shows once the anchor is attached and laid out. */
    public void show() {
        b.anchor.post(() -> {
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = content.getMeasuredWidth(), h = content.getMeasuredHeight(), m = (int) b.margin;
            int aw = b.anchor.getWidth(), ah = b.anchor.getHeight();
            int side = Gravity.getAbsoluteGravity(b.gravity, b.anchor.getLayoutDirection());
            int x = (aw - w) / 2, y = m;
            if (side == Gravity.TOP) y = -ah - h - m;
            else if (side == Gravity.LEFT) { x = -w - m; y = -(ah + h) / 2; }
            else if (side == Gravity.RIGHT) { x = aw + m; y = -(ah + h) / 2; }
            popup.showAsDropDown(b.anchor, x, y);
            if (!b.transparentOverlay) {
                View root = content.getRootView();
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) root.getLayoutParams();
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                p.dimAmount = 0.5f;
                ((WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, p);
            }
        });
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int layoutId, textId, gravity = Gravity.BOTTOM, backgroundColor = Color.WHITE;
        private CharSequence text;
        private float maxWidth, margin;
        private boolean dismissOnOutsideTouch = true, focusable, animated, transparentOverlay = true;
        private OnDismissListener onDismiss;

        public Builder(Context context) { this.context = context; }
        public Builder anchorView(View anchor) { this.anchor = anchor; return this; }
        public Builder contentView(int layoutId, int textId) { this.layoutId = layoutId; this.textId = textId; return this; }
        public Builder text(CharSequence text) { this.text = text; return this; }
        public Builder gravity(int gravity) { this.gravity = gravity; return this; }
        public Builder maxWidth(float px) { maxWidth = px; return this; }
        public Builder margin(float px) { margin = px; return this; }
        public Builder dismissOnOutsideTouch(boolean dismiss) { dismissOnOutsideTouch = dismiss; return this; }
        public Builder focusable(boolean focusable) { this.focusable = focusable; return this; }
        public Builder animated(boolean animated) { this.animated = animated; return this; }
        public Builder transparentOverlay(boolean transparent) { transparentOverlay = transparent; return this; }
        public Builder backgroundColor(int color) { backgroundColor = color; return this; }
        /**
         * The color is dropped here and in highlightShape, unlike the library, which paints its
         * arrow and highlights the anchor.
         */
        public Builder arrowColor(int color) { return this; }
        public Builder highlightShape(int shape) { return this; }
        public Builder onDismissListener(OnDismissListener listener) { onDismiss = listener; return this; }
        /**
         * Unlike the library, which throws IllegalArgumentException when no anchor is set, this
         * builds anyway, and show then fails on the null anchor.
         */
        public SimpleTooltip build() { return new SimpleTooltip(this); }
    }
}
