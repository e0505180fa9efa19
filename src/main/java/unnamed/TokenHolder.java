package unnamed;

public final class TokenHolder {
  /**
   * invalidate is synchronized, so concurrent calls never lose a version increment.
   */
  public volatile String token;
  public volatile long version;
  /**
   * Bumps the version and clears the token.
   */
  public final synchronized void invalidate() { version++; token = null; }
}
