/*
 * Keeps an NTP-corrected wall clock. The first call to initialize starts one background thread.
 * That thread runs rounds of five SNTP requests, keeps the smallest offset between server time and
 * SystemClock.elapsedRealtime, and schedules the next round on the given Handler. getNowUnixTimeMs
 * adds that offset to the current elapsed realtime, or falls back to the system clock while no
 * reply has been accepted. The offset, the initialization flags and a one-shot latch are shared
 * between the fetch thread and callers. waitForTimeInitialization blocks on that latch until the
 * first round ends, whether or not it succeeded.
 */
package com.bravaro.dev.android.insync;

import android.os.Handler;
import android.os.SystemClock;

import com.bravaro.dev.android.LogHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class NtpClient {

    private static final String TAG = NtpClient.class.getName();

    /**
     * Hosts are tried in this order. Each round starts at the first one and moves to the next,
     * wrapping around, only after a request throws.
     */
    private static final String[] NTP_SERVERS = {
            "time.android.com",
            "pool.ntp.org",
            "0.pool.ntp.org",
            "1.pool.ntp.org",
            "2.pool.ntp.org",
            "3.pool.ntp.org"
    };
    private static final int NTP_PORT = 123;
    /**
     * Requests per round. Each answered request is followed by a 100 ms pause, so a fully answered
     * round takes at least half a second plus the round trips.
     */
    private static final int REQUESTS = 5;
    private static final int INTERVAL_MS = 100;
    /**
     * Socket read timeout: a host that never answers costs up to ten seconds per request before
     * the round moves on.
     */
    private static final int TIMEOUT_MS = 10_000;
    /**
     * Delay before the next round after at least one success: 30 × 60 000 = 1 800 000 ms.
     */
    private static final long PERIOD = 30 * (60 * 1000L);
    /**
     * Shorter delay of 120 000 ms, used when a whole round produced no offset.
     */
    private static final long RETRY_PERIOD = 2*(60 * 1000L);
    private static final NtpClient INSTANCE = new NtpClient();

    /**
     * Set once in initialize before the fetch thread starts, and Thread.start makes it visible to
     * that thread. Every round after the first runs on this Handler's thread.
     */
    private Handler handler;

    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Milliseconds to add to SystemClock.elapsedRealtime to get Unix time. Long.MAX_VALUE is the
     * sentinel for no accepted reply yet, and nothing shown ever sets it back.
     */
    private final AtomicLong elapsedRealtimeOffsetMs = new AtomicLong(Long.MAX_VALUE);
    /**
     * Released exactly once, at the end of the first round, even when all of that round's requests
     * failed.
     */
    private final CountDownLatch notFetchedOnceLatch = new CountDownLatch(1);
    /**
     * Lets waitForTimeInitialization skip the latch after the first round. Its compareAndSet keeps
     * countDown to a single call.
     */
    private final AtomicBoolean fetchedOnce = new AtomicBoolean(false);

    private NtpClient() {
    }

    public static NtpClient getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once after the first round. Otherwise it blocks up to the given seconds and
     * simply returns on timeout or interruption. Returning does not mean an offset exists, so the
     * time may still come from the system clock.
     */
    public void waitForTimeInitialization(int timeOutInSeconds) {
        if (fetchedOnce.get()) {
            return;
        }
        try {
            notFetchedOnceLatch.await(timeOutInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogHandler.e(TAG, "waitForTimeInitialization", "Interrupted while waiting", e);
        }
    }

    private long getElapsedRealtimeOffsetMs() {
        return elapsedRealtimeOffsetMs.get();
    }

    /**
     * Example: an offset of 1 700 000 000 000 with an elapsedRealtime of 5 000 gives 1 700 000 005
     * 000. Because elapsedRealtime is monotonic, later changes to the system clock don't move the
     * result once an offset is set.
     */
    private long getNowUnixTimeMs(final long elapsedRelTimeOffsetMs) {
        return (elapsedRelTimeOffsetMs == Long.MAX_VALUE)
                ? System.currentTimeMillis()
                : elapsedRelTimeOffsetMs + SystemClock.elapsedRealtime();
    }

    public long getNowUnixTimeMs() {
        return getNowUnixTimeMs(getElapsedRealtimeOffsetMs());
    }


    /**
     * Only the first call has any effect; later calls, even with another Handler, change nothing.
     * The first round runs on a new thread so its network calls don't block the caller.
     */
    public void initialize(Handler handler) {
        if (!isInitialized.compareAndSet(false, true)) {
            return;
        }
        this.handler = handler;
        Thread thread = new Thread(this::updateTime, "NtpClient");
        thread.start();
    }

    /**
     * minOffsetMs restarts at the sentinel each round. The stored offset is therefore replaced by
     * this round's minimum from its first successful request on, and keeps the previous round's
     * value if all five requests fail.
     */
    private void updateTime() {
        int serverIdx = 0;
        long minOffsetMs = Long.MAX_VALUE;
        String ntpHost = NTP_SERVERS[serverIdx];
        for (int i = 0; i < REQUESTS; i++) {
            try {
                long elapsedRealtimeOffsetMs = loadNtpTimeOffsetMs(ntpHost);
                // Against the sentinel, the first successful offset always wins; after that only a
                // smaller offset replaces it.
                minOffsetMs = Math.min(elapsedRealtimeOffsetMs, minOffsetMs);
                if (minOffsetMs != Long.MAX_VALUE) {
                    this.elapsedRealtimeOffsetMs.set(minOffsetMs);
                }
                // The pause follows only successful requests, because a failure jumps to the catch
                // block before reaching it.
                Thread.sleep(INTERVAL_MS);

                long ntpTimeMs = getNowUnixTimeMs(elapsedRealtimeOffsetMs);
                // system_deviant compares this sample with the system clock, and soft_deviant
                // compares it with the round's best offset so far.
                LogHandler.i(TAG, "updateTime", "seq " + i + " host " + ntpHost + " offset " + elapsedRealtimeOffsetMs + " time  " + ntpTimeMs + " system_deviant " + (ntpTimeMs - System.currentTimeMillis()) + " soft_deviant " + (ntpTimeMs - getNowUnixTimeMs(minOffsetMs)));
            } catch (Exception e) {
                LogHandler.e(TAG, "updateTime", "Exception while fetching NTP from " + ntpHost, e);
                // An interrupted sleep also lands here. Pre-increment then modulo walks indices 1,
                // 2, …, 5, 0, 1 across successive failures.
                ntpHost = NTP_SERVERS[++serverIdx % NTP_SERVERS.length];
            }
        }

        // Only the first round releases waiters; fetchedOnce then stays true.
        if (fetchedOnce.compareAndSet(false, true)) {
            notFetchedOnceLatch.countDown();
        }
        // A round with no accepted reply retries sooner, after two minutes instead of thirty.
        long periodMs = (minOffsetMs == Long.MAX_VALUE) ? RETRY_PERIOD : PERIOD;
        handler.postDelayed(this::updateTime, periodMs);
    }

    /**
     * Creates diff between elapsed times not unix.
     *
     * @param host ntp server to use for calculating offset
     * @return diff between ntp and elpased realtime clock
     * @throws IOException while calculating offset
     */
    private static long loadNtpTimeOffsetMs(final String host) throws IOException {
        // The DNS lookup is not covered by the socket timeout. Its UnknownHostException is an
        // IOException, so updateTime counts it as a failed request.
        final InetAddress address = InetAddress.getByName(host);
        try (final DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // set mode = 3 (client) and version = 3
            // mode is in low 3 bits of first byte
            // version is in bits 3-5 of first byte
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // get current time and write it to the request packet
            final long unixTimeMsAboutToSend = System.currentTimeMillis();
            // Both clocks are read together, so the receive-side wall time can later be derived
            // from elapsed realtime rather than from a second system clock read.
            final long elapsedRealtimeMsAboutToSend = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, unixTimeMsAboutToSend);

            socket.send(request);

            // read the response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // The reply overwrites the same 48-byte buffer, and anything longer is truncated. The
            // call blocks up to TIMEOUT_MS and then throws SocketTimeoutException.
            socket.receive(response);
            final long elapsedRealtimeMsJustReceived = SystemClock.elapsedRealtime();
            // The send wall time plus the monotonic elapsed delta means a system clock step during
            // the round trip does not skew the receive time.
            final long unixTimeMsJustReceived = unixTimeMsAboutToSend + (elapsedRealtimeMsJustReceived - elapsedRealtimeMsAboutToSend);

            // extract the results
            byte leap = (byte) ((buffer[0] >> 6) & 0x3);
            // Mode is the low three bits and leap is the top two, where the mask after the shift
            // removes sign extension from the signed byte. Stratum is the second byte read
            // unsigned.
            byte mode = (byte) (buffer[0] & 0x7);
            int stratum = buffer[1] & 0xff;

            // The server copies the client's transmit timestamp into the originate field, so this
            // is the request's send time as written by this device.
            final long unixTimeRequestSent = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
            final long unixTimeRequestReceived = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            final long unixTimeResponseSent = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            checkValidServerReply(leap, mode, stratum, unixTimeResponseSent);

            // Example: sent at 1 000, server received at 1 500, server replied at 1 510, received
            // at 1 020. The sum is 500 + 490 = 990, giving a time of 1 020 + 495 = 1 515; the
            // returned offset is 1 515 minus the elapsed realtime at receipt.
            long diffOfOffsets = (unixTimeRequestReceived - unixTimeRequestSent) + (unixTimeResponseSent - unixTimeMsJustReceived);
            final long unixTime = unixTimeMsJustReceived + (diffOfOffsets / 2);
            return unixTime - elapsedRealtimeMsJustReceived;
        }
    }


    /**
     * Converts a 64-bit NTP timestamp (seconds since 1900, then a fraction in units of 1/2^32 s)
     * to Unix milliseconds, truncating. For example, a fraction of 0x80000000 adds 500 ms. An
     * all-zero field returns 0, which checkValidServerReply rejects for the transmit time.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long ntpTime = read32(buffer, offset);
        long ntpTimeFraction = read32(buffer, offset + 4);
        if (ntpTime == 0 && ntpTimeFraction == 0) {
            return 0;
        }
        return (ntpTime - OFFSET_1900_TO_1970) * 1000 + (ntpTimeFraction * 1000) / 0x100000000L;
    }

    /**
     * Inverse of readTimestamp, with 0 written as eight zero bytes. Example: 1 500 ms becomes
     * seconds 1 + OFFSET_1900_TO_1970 and a fraction of 500 × 2^32 / 1000 = 0x80000000, whose top
     * three bytes are 0x80 0x00 0x00.
     */
    private static void writeTimestamp(byte[] buffer, int offset, long unixTime) {
        if (unixTime == 0L) {
            Arrays.fill(buffer, offset, offset + 8, (byte) 0);
            return;
        }
        long seconds = unixTime / 1000L;
        long milliseconds = unixTime - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;

        // Big-endian order; each byte cast keeps the low eight bits of its shift.
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        // The lowest fraction byte is random (0–254 after the cast) instead of computed. One unit
        // there is 1/2^32 s, so the written time moves by far less than a microsecond.
        buffer[offset] = (byte) (Math.random() * 255.0);
    }

    // reads four bytes as an unsigned big-endian 32-bit value
    private static long read32(final byte[] buffer, final int offset) {
        final byte b0 = buffer[offset];
        final byte b1 = buffer[offset + 1];
        final byte b2 = buffer[offset + 2];
        final byte b3 = buffer[offset + 3];
        // Each ternary maps a signed byte to 0–255, the same as b & 0xFF; for example, byte 0xFF
        // (-1) becomes 0x7F + 0x80 = 255.
        return ((long) (((b0 & 0x80) == 0x80) ? (b0 & 0x7F) + 0x80 : b0) << 24)
                + ((long) (((b1 & 0x80) == 0x80) ? (b1 & 0x7F) + 0x80 : b1) << 16)
                + ((long) (((b2 & 0x80) == 0x80) ? (b2 & 0x7F) + 0x80 : b2) << 8)
                + (((b3 & 0x80) == 0x80) ? (b3 & 0x7F) + 0x80 : b3);
    }

    /**
     * Each rejection is an IOException, so updateTime treats the reply like any other failed
     * request and switches host.
     */
    private static void checkValidServerReply(byte leap, byte mode, int stratum, long unixTimeResponseSent) throws IOException {
        if (leap == NTP_LEAP_NOSYNC) {
            throw new IOException("SNTP: Unsynchronized server");
        }
        if ((mode != NTP_MODE_SERVER) && (mode != NTP_MODE_BROADCAST)) {
            throw new IOException("SNTP: Untrusted mode: " + (int) mode);
        }
        if ((stratum == NTP_STRATUM_DEATH) || (stratum > NTP_STRATUM_MAX)) {
            throw new IOException("SNTP: Untrusted stratum: " + stratum);
        }
        if (unixTimeResponseSent == 0) {
            throw new IOException("SNTP: Zero transmitTime");
        }
    }

    // UNIX TIME to 1900 AD
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Three eight-byte timestamps sit at the offsets below, and the transmit one ends exactly at
     * byte 48.
     */
    private static final int NTP_PACKET_SIZE = 48;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /**
     * Written into the low three bits of the first byte; the client value combines with version 3
     * to make 0x1B.
     */
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;

    /**
     * Stratum 0 and anything above 15 are rejected.
     */
    private static final int NTP_STRATUM_MAX = 15;
    private static final int NTP_STRATUM_DEATH = 0;

    /**
     * A leap indicator of 3 marks a server whose clock is not synchronized.
     */
    private static final int NTP_LEAP_NOSYNC = 3;

    /**
     * Placed in bits 3–5 of the first request byte.
     */
    private static final int NTP_VERSION = 3;
}
