package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.net.Uri;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class SonyProfessionalCmdCtrl extends AbstractSonyCmdCtrl {
    private static final String TAG = SonyProfessionalCmdCtrl.class.getName();
    static SonyProfessionalCmdCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private SonyProfessionalCmdCtrl() {
    }
    
    @Override
    public void clearPowerSchedule(final Context context) {
    }
    
    @Override
    public void setScreenOFF(final Context context, final long nextOn) throws IOException {
        setPictureMute(true);
        setAudioMute(true);
    }
    
    @Override
    public void reboot(final Context context) throws Exception {
        try {
            final String providerUri = "content://com.bravaro.dev.installer.android.ZmCommandProvider/";
            final String methodName = "reboot";
            Uri uri = Uri.parse(providerUri);
            // Calls the provider's reboot method with no argument and no extras; any
            // RuntimeException from the call is wrapped in a checked Exception.
            context.getContentResolver().call(uri, methodName, null, null);
        } catch (RuntimeException e) {
            throw new Exception("Unable to execute reboot command", e);
        }
    }

    private void setPictureMute(boolean enable) throws IOException {
        LogHandler.i(TAG, "setPictureMute", "" + enable);
        // Sixteen ASCII '0' bytes, the room the 24-byte frame leaves for parameters. Enabling sets
        // only the last one to '1', giving 0000000000000001, while disabling sends all zeros.
        byte[] parameters = new byte[] { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };
        if (enable) {
            parameters[15] = '1';
        }
        SimpleIPControlCommand cmd = new SimpleIPControlCommand(MessageType.CONTROL, CommandType.PMUT, parameters);
        makeRequest(cmd);
    }

    private void setAudioMute(boolean enable) throws IOException {
        LogHandler.i(TAG, "setAudtioMute", "" + enable);
        // Same parameter layout as setPictureMute, sent with the AMUT command.
        byte[] parameters = new byte[] { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };
        if (enable) {
            parameters[15] = '1';
        }
        SimpleIPControlCommand cmd = new SimpleIPControlCommand(MessageType.CONTROL, CommandType.AMUT, parameters);
        makeRequest(cmd);
    }

    private void makeRequest(SimpleIPControlCommand message) throws IOException {
        // A new client and socket are used for each command, so no connection is kept between
        // calls.
        TCPClient client = new TCPClient();
        client.sendCommand(message.toBytes());
    }

    @Override
    public boolean isRooted() {
        return false;
    }
    
    @Override
    public boolean supportsPanelOff() {
        return true;
    }
    
    @Override
    public boolean supportsPowerSchedule() {
        return true;
    }
    
    @Override
    public boolean supportsReboot() {
        return true;
    }
    
    /**
     * Each constant's string is its own four-letter name, which becomes the 4-byte command field
     * of a frame.
     */
    public enum  CommandType {
        IRCC("IRCC"),
        POWR("POWR"),
        TPOW("TPOW"),
        VOLU("VOLU"),
        AMUT("AMUT"),
        INPT("INPT"),
        PMUT("PMUT"),
        TPMU("TPMU"),
        BADR("BADR"),
        MADR("MADR"),
        SCEN("SCEN");

        private final String cmd;

        CommandType(String cmd) {
            this.cmd = cmd;
        }

        public String getCmd() {
            return cmd;
        }
    }

    /**
     * Each code is the single byte placed right after the two header bytes.
     */
    public enum  MessageType {
        CONTROL((byte)'C'),
        ENQUIRY((byte)'E'),
        ANSWER((byte)'A'),
        NOTIFY((byte)'A'); //XXX duplicate key

        private final byte code;

        MessageType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    public static class SimpleIPControlCommand {
        /**
         * 2 header bytes + 1 type byte + 4 command bytes + 16 parameter bytes + 1 footer byte =
         * 24.
         */
        private static final int IP_COMMAND_LENGTH = 24;
        private final byte[] header = {'*', 'S'};
        private final byte messageType;
        private final byte[] command;// 4Bytes
        private final byte[] parameters;
        private final byte[] footer = {'\n'};//0x0A

        public SimpleIPControlCommand(MessageType messageType, CommandType command, byte[] parameters) {
            this.messageType = messageType.getCode();
            // getBytes uses the platform default charset; each ASCII command name gives 4 bytes.
            this.command = command.getCmd().getBytes();
            this.parameters = parameters;
        }

        /**
         * Writes the fields in order into a fixed 24-byte array. Parameters longer than 16 bytes
         * overflow the buffer and throw. Shorter ones place the footer early and leave zero bytes
         * at the end.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[IP_COMMAND_LENGTH];
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byteBuffer.put(header);
            byteBuffer.put(messageType);
            byteBuffer.put(command);
            byteBuffer.put(parameters);
            byteBuffer.put(footer);
            return byteBuffer.array();
        }
    }

    static class TCPClient {
        /**
         * Ten seconds, used both for connecting and for each blocking read.
         */
        private final int SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
        private final String address;
        private final int port;

        private TCPClient(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public TCPClient() {
             this("127.0.0.1", 20060);
        }

        /**
         * Reads replies of exactly 24 bytes, adding up partial reads until the buffer is full. A
         * full frame with 'N' at index 2 is skipped, and the buffer is refilled from its start. A
         * frame with 'A' at index 2 and '0' at index 7, the first parameter byte, is returned.
         * IOException is thrown for any other full frame, for end of stream (read returns -1), and
         * for any further data after 10 skipped notifications; a read blocked past the socket
         * timeout throws as well.
         */
        private byte[] process(DataInputStream dis) throws IOException {
            byte[] buffer = new byte[SimpleIPControlCommand.IP_COMMAND_LENGTH];
            int totalBytesToRead = buffer.length;
            int numNotifications = 0;
            int numReadTotal = 0;
            while (true) {
                int numRead = dis.read(buffer, numReadTotal, totalBytesToRead - numReadTotal);
                if (numRead > 0 && numNotifications < 10) {
                    numReadTotal += numRead;
                    if (numReadTotal != totalBytesToRead) {
                        continue;
                    }
                    if (buffer[2] == 'N') {
                        // Notification, skip it and read the next answer
                        ++numNotifications;
                        numReadTotal = 0;
                        continue;
                    }
                    if ((buffer[2] == 'A') && (buffer[7] == '0')) {
                        return buffer;
                    }
                }
                throw new IOException("Unable to set command 10");
            }
        }

        /**
         * Connects with a timeout, writes and flushes the whole frame, then blocks in process for
         * the answer, whose bytes are discarded. The socket is closed in finally whether or not
         * any step throws.
         */
        private void sendCommand(byte[] cmd) throws IOException {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address, port), SOCKET_TIMEOUT);
                socket.setSoTimeout(SOCKET_TIMEOUT);
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                dos.write(cmd);
                dos.flush();
                DataInputStream dis = new DataInputStream(socket.getInputStream());
                process(dis);
            } finally {
                ZMIOUtil.close(socket);
            }
        }
    }

    private static class InstanceHolder {
        private static final SonyProfessionalCmdCtrl INSTANCE = new SonyProfessionalCmdCtrl();
    }
}
