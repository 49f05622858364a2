// Stand-in for the tooltip library (tooltip.Tooltip): a popup with a short text and an arrow
// pointing up at the view it explains, dismissed by a tap on it or, with the transparent overlay,
// anywhere outside it.
package tooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip
{
	private final PromptBuilder builder;
	private final PopupWindow popup;

	private Tooltip(PromptBuilder builder) {
		this.builder = builder;
		Context context = builder.context;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView arrow = new TextView(context);
		arrow.setText("\u25B2");
		arrow.setTextColor(builder.arrowColor);
		TextView text = new TextView(context);
		text.setText(builder.text);
		text.setTextColor(builder.textColor);
		text.setBackgroundColor(builder.backgroundColor);
		text.setPadding(16, 8, 16, 8);
		content.addView(arrow);
		content.addView(text);
		popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(builder.transparentOverlay);
		if (builder.animated)
			popup.setAnimationStyle(android.R.style.Animation_Dialog);
		content.setOnClickListener(v -> popup.dismiss());
	}

	public void show() {
		popup.showAsDropDown(builder.anchorView, 0, 0, builder.gravity);
	}

	public static class PromptBuilder
	{
		private final Context context;
		private View anchorView;
		private int text, backgroundColor, textColor, arrowColor, gravity = Gravity.START;
		private boolean animated, transparentOverlay;

		public PromptBuilder(Context context) {
			this.context = context;
		}

		public PromptBuilder anchorView(View view) {
			anchorView = view;
			return this;
		}

		public PromptBuilder text(int stringId) {
			text = stringId;
			return this;
		}

		public PromptBuilder backgroundColor(int color) {
			backgroundColor = color;
			return this;
		}

		public PromptBuilder textColor(int color) {
			textColor = color;
			return this;
		}

		public PromptBuilder arrowColor(int color) {
			arrowColor = color;
			return this;
		}

		public PromptBuilder gravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public PromptBuilder animated(boolean animated) {
			this.animated = animated;
			return this;
		}

		public PromptBuilder transparentOverlay(boolean transparentOverlay) {
			this.transparentOverlay = transparentOverlay;
			return this;
		}

		public Tooltip build() {
			return new Tooltip(this);
		}
	}
}
