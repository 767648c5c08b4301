/*
 * Stand-in for android.app.smdt.SmdtSerialPort (not served): the SMDT ROM's serial port class.
 * Only the members android.app.smdt.SmdtManager calls; it keeps the path, the descriptor and the
 * speed it is given.
 */
package android.app.smdt;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class SmdtSerialPort {
    private final String mName;
    private ParcelFileDescriptor mFileDescriptor;
    private int mSpeed;

    public SmdtSerialPort(String name) {
        mName = name;
    }

    public void open(ParcelFileDescriptor pfd, int speed) throws IOException {
        if (pfd == null) {
            throw new IOException("No descriptor for serial port " + mName);
        }
        mFileDescriptor = pfd;
        mSpeed = speed;
    }
}
