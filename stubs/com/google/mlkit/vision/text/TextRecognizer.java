// Stand-in for ML Kit's on-device text recognizer (not served here), which reads no image: a
// frame here carries its text as UTF-8 bytes up to its first zero byte. process() returns that
// text, a block for each run of lines between blank lines and a line for each line.
package com.google.mlkit.vision.text;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer
{
	/**
	 * Returns its result at once, whereas ML Kit's process takes an InputImage and returns a Task
	 * that completes later.
	 */
	public Text process(ByteBuffer frame) {
		byte[] data = frame.array();
		int length = 0;
		while (length < data.length && data[length] != 0)
			length++;
		List<Text.TextBlock> blocks = new ArrayList<>();
		for (String block : new String(data, 0, length, StandardCharsets.UTF_8).split("\n\\s*\n")) {
			List<Text.Line> lines = new ArrayList<>();
			for (String line : block.split("\n"))
				lines.add(new Text.Line(line));
			blocks.add(new Text.TextBlock(lines));
		}
		return new Text(blocks);
	}

	public void close() {
	}
}
