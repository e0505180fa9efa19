/*
 * Holds a shared pattern for start links with a 3 to 64 character name and a 43-character token.
 */
package unnamed;

public abstract class LinkPatterns {
    public static final PatternHolder LINK_PATTERN = new PatternHolder("https://t\\.me/[A-Za-z][A-Za-z0-9_]{2,63}\\?start=link_[A-Za-z0-9_-]{43}");
}
