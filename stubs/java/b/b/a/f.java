package b.b.a;

/**
 * Stand-in for the publisher SDK's log level.
 */
public enum f {
    d
}
