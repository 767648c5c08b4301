/*
 * Stand-in for android.app.smdt.SystemLogcat (not served): the SMDT ROM's timed system logcat
 * dump. Only the members android.app.smdt.SmdtManager calls; it keeps the file name it is given
 * and dumps nothing.
 */
package android.app.smdt;

public class SystemLogcat {
    private String mFileName;

    public SystemLogcat() {
    }

    public void setupTimer(String fileName) {
        mFileName = fileName;
    }
}
