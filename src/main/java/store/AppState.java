/*
 * Process-wide flags that TunerApplication.onCreate fills. serverReachable is volatile because the
 * fetch callback writes it while other threads read it.
 */
package store;

/** What the app knows of this run, set at start. */
public class AppState {
    public static boolean firstLaunch;
    public static boolean jdInstalled;
    public static boolean tbInstalled;
    /** Whether the settings server answered at this start: null while it is asked. */
    public static volatile Boolean serverReachable;

    public static boolean isServerUnreachable() {
        // Still being asked (null) counts as unreachable.
        return !Boolean.TRUE.equals(serverReachable);
    }
}
