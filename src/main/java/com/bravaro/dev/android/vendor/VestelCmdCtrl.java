/*
 * Implements the vendor controller by sending one-line text commands over TCP to a service on the
 * loopback address and reading a single reply line. Screen off, reboot, mute and screenshot each
 * open a fresh connection per command through makeRequest. Screenshots are written by that service
 * into the app's external Downloads directory, and the file is checked before it is returned.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.os.Environment;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class VestelCmdCtrl extends BaseCmdCtrl {
    private static final String TAG = "com.bravaro.dev.android.vendor.VestelCmdCtrl";

    static VestelCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private final static VestelCmdCtrl INSTANCE = new VestelCmdCtrl();
    }

    private VestelCmdCtrl() {
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    @Override
    public void setScreenOFF(Context ctx, long powerOnDelay) throws IOException {
        // Audio is muted after the panel goes off. Each request is its own connection, so if the
        // second one fails, the panel is already off.
        makeRequest("TOF\n");
        setAudioMute(true);
    }
    /**
     * Sends SETMUTE only when the GETMUTE reply contains the opposite word (OFF when muting, ON
     * when unmuting), so the same command serves both directions. A null reply, from a connection
     * closed without a line, sends nothing.
     */
    private void setAudioMute(boolean mute) throws IOException {
        String muteStatus = makeRequest("GETMUTE\n");
        if(mute){
            if(muteStatus != null && muteStatus.contains("OFF")) {
                makeRequest("SETMUTE\n");
            }
        }else{
            if(muteStatus != null && muteStatus.contains("ON")) {
                makeRequest("SETMUTE\n");
            }
        }
    }

    @Override
    public boolean supportsPanelOff() {
        return true;
    }

    @Override
    public boolean supportsReboot() {
        return true;
    }

    @Override
    public void reboot(Context ctx) throws Exception {
        makeRequest("reboot\n");
    }

    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }

    @Override
    public void clearPowerSchedule(Context ctx) {

    }

    @Override
    public boolean supportsImgSnap() {
        return true;
    }

    @Override
    public boolean supportsVideoSnap() {
        return false;
    }

    @Override
    public File takeImgSnap(String fileName) {
        Context ctx = ContextHolder.getInstance().getContext();
        String response = null;
        // The .png suffix is appended here, so callers pass a bare name.
        File snapFile = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), (fileName + ".png"));
        LogHandler.i(TAG, "takeImgSnp:", snapFile.getAbsolutePath());
        try {
            // The reply is kept only to serve as the exception message if the file check below
            // fails.
            response = makeRequest("SCREENSHOT "+snapFile.getAbsolutePath()+"\n");
        } catch (IOException e) {
            throw new ExceptionSuit.ZMRuntimeException("Unable to make screecapture request");
        }
        // makeRequest returns only after a reply line arrives, so the file is expected to be
        // finished by then. A missing, non-regular or empty file raises the reply as the error.
        if(!snapFile.exists() || !snapFile.isFile() || snapFile.length() <= 0) {
            throw new ExceptionSuit.ZMRuntimeException(response);
        }

        return snapFile;
    }

    @Override
    public File takeVideoSnap(String fileName) {
        throw new ExceptionSuit.ZMRuntimeException("Not supported");
    }

    /**
     * The command is encoded with the platform default charset. Each call creates a new TCPClient
     * and so a new connection.
     */
    private String makeRequest(String request) throws IOException {
        return new TCPClient().sendCommand(request.getBytes());
    }

    static class TCPClient {
        private final String address;
        private final int port;
        /**
         * Ten seconds, applied to the connect and to every blocking read.
         */
        private final int SOCKET_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(10);

        private TCPClient(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public TCPClient(){
            // Fixed loopback endpoint; the two-argument constructor is private, so callers cannot
            // pick another.
            this("127.0.0.1", 1986);
        }

        private String process(InputStream in) throws IOException {
            // Only the first reply line is read; null means the peer closed before sending one.
            return new BufferedReader(new InputStreamReader(in)).readLine();
        }

        private String sendCommand(byte[] data) throws IOException {
            Socket socket = null;
            try {
                socket =  new Socket();
                socket.connect(new InetSocketAddress(address, port), SOCKET_TIMEOUT);
                socket.setSoTimeout(SOCKET_TIMEOUT);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.write(data);
                out.flush();
                return process(socket.getInputStream());
            } finally {
                // Closes the socket on every path, including when connect or the read times out
                // and throws.
                ZMIOUtil.close(socket);
            }
        }
    }
}
