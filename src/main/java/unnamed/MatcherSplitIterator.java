/*
 * Gives TextSplitter separator positions, found one character at a time with a
 * CharMatchers.Matcher.
 */
package unnamed;

public final class MatcherSplitIterator extends TextSplitter.SplitIterator {
    public final CharMatchers.Matcher matcher;

    public MatcherSplitIterator(TextSplitter splitter, CharSequence charSequence, CharMatchers.Matcher matcher) {
        super(splitter, charSequence);
        this.matcher = matcher;
    }

    /**
     * Returns the index of the first character at or after start that the matcher accepts, or -1.
     * start must lie from 0 to length, and start equal to length gives -1. Example: "a,b" with a
     * comma matcher and start 0 gives 1.
     */
    @Override
    public final int separatorStart(int start) {
        CharSequence toSplit = this.toSplit;
        int length = toSplit.length();
        IndexChecks.checkPositionIndex(start, length);
        for (int index = start; index < length; index++) {
            if (this.matcher.matches(toSplit.charAt(index))) {
                return index;
            }
        }
        return -1;
    }
}
