/*
 * Stand-in for android.app.smdt.LogcatFileManager (not served): the SMDT ROM's logcat-to-file
 * helper. Only getInstance(), which android.app.smdt.SmdtManager calls.
 */
package android.app.smdt;

public class LogcatFileManager {
    private static final LogcatFileManager INSTANCE = new LogcatFileManager();

    private LogcatFileManager() {
    }

    public static LogcatFileManager getInstance() {
        return INSTANCE;
    }
}
