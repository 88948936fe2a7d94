import java.util.Vector;

/**
 * A text in lines that fit a width in MenuCanvas.menuFont.
 */
public final class WrappedText {

	private Vector lines = new Vector();

	public WrappedText(String text, int width) {
		int start = 0;
		while(start < text.length()) {
			// the longest run that fits and ends before a space or at the end; else as many letters as fit
			int end = start;
			int cut = -1;
			while(end < text.length() && MenuCanvas.menuFont.substringWidth(text, start, end + 1 - start) <= width) {
				++end;
				if(end == text.length() || text.charAt(end) == ' ') {
					cut = end;
				}
			}

			if(cut < 0) {
				cut = end > start ? end : start + 1;
			}

			this.lines.addElement(text.substring(start, cut));
			start = cut;
			while(start < text.length() && text.charAt(start) == ' ') {
				++start;
			}
		}

	}

	public final int size() {
		return this.lines.size();
	}

	public final String getLine(int index) {
		return (String)this.lines.elementAt(index);
	}

}
