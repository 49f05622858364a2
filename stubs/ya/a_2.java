// Stand-in for ML Kit's recognized Text (not served here): a() = getTextBlocks; its TextBlock e_2
// with c() = getLines, and Line b_2 with c() = getText.
package ya;

import java.util.List;

public class a_2
{
	private final List<e_2> blocks;

	public a_2(List<e_2> blocks) {
		this.blocks = blocks;
	}

	public List<e_2> a() {
		return blocks;
	}

	public static class e_2
	{
		private final List<b_2> lines;

		public e_2(List<b_2> lines) {
			this.lines = lines;
		}

		public List<b_2> c() {
			return lines;
		}
	}

	public static class b_2
	{
		private final String text;

		public b_2(String text) {
			this.text = text;
		}

		public String c() {
			return text;
		}
	}
}
