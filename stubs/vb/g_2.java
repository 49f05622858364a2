// Stand-in for the tooltip library (SimpleTooltip; not served): a popup below its anchor view that
// shows a text on a coloured box under a coloured arrow, and goes away at the first touch. No
// overlay is drawn, so the transparent-overlay setting is accepted and ignored.
package vb;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class g_2
{
	private final j_2 builder;

	private g_2(j_2 builder) {
		this.builder = builder;
	}

	/** Shows the tooltip as soon as its anchor is in a window. */
	public void P() {
		builder.anchor.post(this::show);
	}

	private void show() {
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
		popup.setAnimationStyle(builder.animated ? android.R.style.Animation_Dialog : 0);
		popup.setOutsideTouchable(true);
		popup.setTouchInterceptor((v, event) -> {
			popup.dismiss();
			return true;
		});
		popup.showAsDropDown(builder.anchor, xOffset, 0);
	}

	public static class j_2
	{
		private final Context context;
		private View anchor;
		private CharSequence text = "";
		private int backgroundColor, textColor, arrowColor;
		private boolean animated;

		public j_2(Context context) {
			this.context = context;
		}

		/** The anchor view */
		public j_2 B(View anchor) {
			this.anchor = anchor;
			return this;
		}

		/** The text */
		public j_2 J(CharSequence text) {
			this.text = text;
			return this;
		}

		/** The box colour */
		public j_2 E(int color) {
			backgroundColor = color;
			return this;
		}

		/** The text colour */
		public j_2 K(int color) {
			textColor = color;
			return this;
		}

		/** The arrow colour */
		public j_2 D(int color) {
			arrowColor = color;
			return this;
		}

		/** The side of the anchor; shown below it (Gravity.BOTTOM) whatever is given. */
		public j_2 G(int gravity) {
			return this;
		}

		/** Whether it fades in */
		public j_2 C(boolean animated) {
			this.animated = animated;
			return this;
		}

		/** Whether the overlay is transparent */
		public j_2 L(boolean transparentOverlay) {
			return this;
		}

		/** Builds the tooltip */
		public g_2 F() {
			return new g_2(this);
		}
	}
}
