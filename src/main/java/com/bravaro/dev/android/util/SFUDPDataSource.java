package com.bravaro.dev.android.util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.UdpDataSource;

import java.io.IOException;

/**
 * Reads an MPEG-TS stream sent over UDP (udp://host:port, unicast or multicast) for the
 * progressive source of VideoPlayer. The socket work is done by media3's UdpDataSource: one
 * datagram at a time, and a read fails when no datagram arrives within its socket timeout.
 */
public class SFUDPDataSource implements DataSource {
    private final UdpDataSource udpDataSource = new UdpDataSource();

    @Override
    public void addTransferListener(@NonNull TransferListener transferListener) {
        udpDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(@NonNull DataSpec dataSpec) throws IOException {
        return udpDataSource.open(dataSpec);
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        return udpDataSource.read(buffer, offset, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return udpDataSource.getUri();
    }

    @Override
    public void close() {
        udpDataSource.close();
    }
}
