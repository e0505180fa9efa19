/*
 * A stateless singleton: every PlayReply equals every other, and all share one hashCode derived
 * from ReplyCode.ERROR, which keeps equals and hashCode consistent.
 */
package unnamed;

/** Reply that always carries {@link ReplyCode#ERROR}. */
public final class PlayReply {
    public static final PlayReply INSTANCE = new PlayReply();

    @Override
    public final String toString() {
        return "PlayReply(" + ReplyCode.ERROR + ")";
    }

    @Override
    public final int hashCode() {
        return ReplyCode.ERROR.hashCode() * 31;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof PlayReply;
    }
}
