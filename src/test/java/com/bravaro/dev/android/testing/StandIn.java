package com.bravaro.dev.android.testing;

import contentserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The content-server stand-in (stubs/server) for a test: a fresh folder (a copy of stubs/server/example
 * unless told otherwise) served on localhost. One port and one certificate serve every test of a JVM, since
 * the player reads its host setting and the JVM its trust store once.
 */
public class StandIn extends ExternalResource {
    private static final File KEYS = new File("target/standin-key");
    private final boolean example;
    public File folder;
    private ContentServer server;

    public StandIn(boolean example) {
        this.example = example;
    }

    public static int port() {
        String p = System.getProperty("standin.port");
        if (p == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                p = String.valueOf(s.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("standin.port", p);
            System.setProperty("signage.host", "localhost:" + p);
        }
        return Integer.parseInt(p);
    }

    @Override
    protected void before() throws Throwable {
        int port = port();
        folder = Files.createTempDirectory("standin").toFile();
        if (example) {
            FileUtils.copyDirectory(new File("stubs/server/example"), folder);
        }
        synchronized (StandIn.class) {
            if (!new File(KEYS, "truststore.p12").exists()) {
                KEYS.mkdirs();
                ContentServer.start(KEYS, port).stop();
            }
        }
        FileUtils.copyFile(new File(KEYS, "server.p12"), new File(folder, "server.p12"));
        FileUtils.copyFile(new File(KEYS, "state/server.pass"), new File(folder, "state/server.pass"));
        System.setProperty("javax.net.ssl.trustStore", new File(KEYS, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        start();
    }

    public void start() throws Exception {
        server = ContentServer.start(folder, port());
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    protected void after() {
        stop();
    }
}
