// Stand-in for the tooltip library under its plain names (tooltip.Tooltip; the same library as
// vb.g_2): hands each setting on to the vb.g_2 stand-in, which shows the popup below the anchor.
package tooltip;

import android.content.Context;
import android.view.View;

import vb.g_2;

public class Tooltip
{
	private final g_2 tooltip;

	private Tooltip(g_2 tooltip) {
		this.tooltip = tooltip;
	}

	public void show() {
		tooltip.P();
	}

	public static class PromptBuilder
	{
		private final Context context;
		private final g_2.j_2 builder;

		public PromptBuilder(Context context) {
			this.context = context;
			builder = new g_2.j_2(context);
		}

		public PromptBuilder anchorView(View view) {
			builder.B(view);
			return this;
		}

		public PromptBuilder text(int stringId) {
			builder.J(context.getString(stringId));
			return this;
		}

		public PromptBuilder backgroundColor(int color) {
			builder.E(color);
			return this;
		}

		public PromptBuilder textColor(int color) {
			builder.K(color);
			return this;
		}

		public PromptBuilder arrowColor(int color) {
			builder.D(color);
			return this;
		}

		public PromptBuilder gravity(int gravity) {
			builder.G(gravity);
			return this;
		}

		public PromptBuilder animated(boolean animated) {
			builder.C(animated);
			return this;
		}

		public PromptBuilder transparentOverlay(boolean transparentOverlay) {
			builder.L(transparentOverlay);
			return this;
		}

		public Tooltip build() {
			return new Tooltip(builder.F());
		}
	}
}
