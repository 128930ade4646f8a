/*
 * Holds the three level strings passed with status events to the ActionScript side.
 */
package net.gardetor.igniteaneandroid;

public final class IgniteStatus {
    public static final String INFO = "IgniteInfo";
    public static final String ERROR = "IgniteError";
    public static final String EVENT = "IgniteEvent";

    private IgniteStatus() {}

}
