// Stand-in for ML Kit's recognized Text (not served here): its text blocks, and each block's lines.
package com.google.mlkit.vision.text;

import java.util.List;

public class Text
{
	private final List<TextBlock> blocks;

	public Text(List<TextBlock> blocks) {
		this.blocks = blocks;
	}

	public List<TextBlock> getTextBlocks() {
		return blocks;
	}

	public static class TextBlock
	{
		private final List<Line> lines;

		public TextBlock(List<Line> lines) {
			this.lines = lines;
		}

		public List<Line> getLines() {
			return lines;
		}
	}

	public static class Line
	{
		private final String text;

		public Line(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
