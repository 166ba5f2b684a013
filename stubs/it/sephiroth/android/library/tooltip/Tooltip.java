// Stand-in for the tooltip library (it.sephiroth.android.library.tooltip), which no registry here
// serves: a popup with the text above the anchor point of the activity's window, shown after its
// delay, closed by a touch inside or outside as its policy says, or when its duration runs out.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    public enum Gravity { TOP }

    public static class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static class ClosePolicy {
        boolean inside, outside;

        /**
         * The consume flags are ignored, and the touch interceptor never consumes a touch.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            inside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outside = close;
            return this;
        }
    }

    public static class Builder {
        final int id;
        ClosePolicy closePolicy = new ClosePolicy();
        long duration, activateDelay, showDelay;
        int maxWidth, styleId;
        Point point;
        String text;

        public Builder(int id) {
            this.id = id;
        }

        public Builder closePolicy(ClosePolicy policy, long duration) {
            closePolicy = policy;
            this.duration = duration;
            return this;
        }

        /**
         * Stored but never read, so touches can close the tooltip as soon as it shows.
         */
        public Builder activateDelay(long ms) {
            activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            showDelay = ms;
            return this;
        }

        public Builder maxWidth(int width) {
            maxWidth = width;
            return this;
        }

        /**
         * Arrow, overlay and floating animation are ignored here, and none is drawn.
         */
        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        /**
         * The gravity is ignored, and the popup always sits centred above the point.
         */
        public Builder anchor(Point point, Gravity gravity) {
            this.point = point;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static class TooltipView {
        final Builder builder;
        final PopupWindow popup;
        final View root;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            root = ((Activity) context).getWindow().getDecorView();
            TextView tv = new TextView(context, null, 0, builder.styleId);
            tv.setText(builder.text);
            if (builder.maxWidth > 0) tv.setMaxWidth(builder.maxWidth);
            popup = new PopupWindow(tv, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(builder.closePolicy.outside);
            popup.setTouchInterceptor((v, event) -> {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                if (outside ? builder.closePolicy.outside : builder.closePolicy.inside && event.getAction() == MotionEvent.ACTION_DOWN) popup.dismiss();
                return false;
            });
        }

        public void show() {
            root.postDelayed(() -> {
                View content = popup.getContentView();
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                popup.showAtLocation(root, android.view.Gravity.NO_GRAVITY,
                        builder.point.x - content.getMeasuredWidth() / 2, builder.point.y - content.getMeasuredHeight());
                if (builder.duration > 0) root.postDelayed(this::hide, builder.duration);
            }, builder.showDelay);
        }

        public void hide() {
            popup.dismiss();
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }
}
