// Stand-in for the tooltip library (not served): a popup below its anchor view that
// shows a text on a coloured box under a coloured arrow, and goes away at the first touch. No
// overlay is drawn, so the transparent-overlay setting is accepted and ignored.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip
{
	private final Builder builder;

	private SimpleTooltip(Builder builder) {
		this.builder = builder;
	}

	/** Shows the tooltip as soon as its anchor is in a window. */
	public void show() {
		builder.anchor.post(this::showNow);
	}

	private void showNow() {
		Context context = builder.context;
		float density = context.getResources().getDisplayMetrics().density;
		Path path = new Path();
		path.moveTo(0, 1);
		path.lineTo(0.5f, 0);
		path.lineTo(1, 1);
		path.close();
		ShapeDrawable arrowShape = new ShapeDrawable(new PathShape(path, 1, 1));
		arrowShape.getPaint().setColor(builder.arrowColor);
		View arrow = new View(context);
		arrow.setBackground(arrowShape);
		int arrowWidth = (int) (16 * density);
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowWidth, (int) (8 * density));
		TextView text = new TextView(context);
		text.setText(builder.text);
		text.setTextColor(builder.textColor);
		text.setBackgroundColor(builder.backgroundColor);
		int pad = (int) (8 * density);
		text.setPadding(pad, pad, pad, pad);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(arrow, arrowParams);
		content.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Moved left as far as it takes to stay on screen, with the arrow under the anchor's middle
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = content.getMeasuredWidth();
		int[] at = new int[2];
		builder.anchor.getLocationOnScreen(at);
		int xOffset = Math.min(0, context.getResources().getDisplayMetrics().widthPixels - at[0] - width);
		arrowParams.leftMargin = Math.max(0, Math.min(width - arrowWidth,
				builder.anchor.getWidth() / 2 - xOffset - arrowWidth / 2));
		PopupWindow popup = new PopupWindow(content, width, content.getMeasuredHeight());
		// Animated here means the dialog window animation. The library instead moves the tooltip
		// back and forth while it shows.
		popup.setAnimationStyle(builder.animated ? android.R.style.Animation_Dialog : 0);
		popup.setOutsideTouchable(true);
		popup.setTouchInterceptor((v, event) -> {
			popup.dismiss();
			return true;
		});
		popup.showAsDropDown(builder.anchor, xOffset, 0);
	}

	public static class Builder
	{
		private final Context context;
		private View anchor;
		private CharSequence text = "";
		/**
		 * Left at 0, fully transparent, when not set, whereas the library falls back to its own
		 * default colours.
		 */
		private int backgroundColor, textColor, arrowColor;
		private boolean animated;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder anchorView(View anchor) {
			this.anchor = anchor;
			return this;
		}

		public Builder text(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder text(int textRes) {
			return text(context.getString(textRes));
		}

		public Builder backgroundColor(int color) {
			backgroundColor = color;
			return this;
		}

		public Builder textColor(int color) {
			textColor = color;
			return this;
		}

		public Builder arrowColor(int color) {
			arrowColor = color;
			return this;
		}

		/** The side of the anchor; shown below it (Gravity.BOTTOM) whatever is given. */
		public Builder gravity(int gravity) {
			return this;
		}

		public Builder animated(boolean animated) {
			this.animated = animated;
			return this;
		}

		public Builder transparentOverlay(boolean transparentOverlay) {
			return this;
		}

		public SimpleTooltip build() {
			return new SimpleTooltip(this);
		}
	}
}
