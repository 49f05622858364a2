// Stand-in for ML Kit's on-device text recognizer (not served here), which reads no image: a
// frame here carries its text as UTF-8 bytes up to its first zero byte. process() returns that
// text, a block for each run of lines between blank lines and a line for each line.
package ya;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer
{
	public a_2 process(ByteBuffer frame) {
		byte[] data = frame.array();
		int length = 0;
		while (length < data.length && data[length] != 0)
			length++;
		List<a_2.e_2> blocks = new ArrayList<>();
		for (String block : new String(data, 0, length, StandardCharsets.UTF_8).split("\n\\s*\n")) {
			List<a_2.b_2> lines = new ArrayList<>();
			for (String line : block.split("\n"))
				lines.add(new a_2.b_2(line));
			blocks.add(new a_2.e_2(lines));
		}
		return new a_2(blocks);
	}

	public void close() {
	}
}
