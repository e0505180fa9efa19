package unnamed;

import java.util.List;
import java.util.regex.Matcher;

public final class MatchResultImpl {
    public final Matcher matcher;
    public final CharSequence input;
    public GroupOrReversedList groups;

    public MatchResultImpl(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /**
     * Built on first call and cached. The cache is not synchronized, so concurrent first calls may
     * each build a list.
     */
    public final List groups() {
        GroupOrReversedList list = this.groups;
        if (list == null) {
            list = new GroupOrReversedList(this, (byte) 0);
            this.groups = list;
        }
        return list;
    }

    /**
     * The next match in the same input, searched from the end of this one (one further on after
     * an empty match, so the search always moves), or null.
     */
    public final MatchResultImpl next() {
        int end = this.matcher.end();
        int nextIndex = end + (end == this.matcher.start() ? 1 : 0);
        if (nextIndex > this.input.length()) {
            return null;
        }
        Matcher nextMatcher = this.matcher.pattern().matcher(this.input);
        return nextMatcher.find(nextIndex) ? new MatchResultImpl(nextMatcher, this.input) : null;
    }
}
