/*
 * Builds the app's HTTPS OkHttpClient. A trust manager is loaded from the bundled keystore
 * resource, or from the platform default when that resource is empty. It is wrapped in a TLS
 * context chosen by Android version and combined with a redirect-following interceptor, fixed
 * timeouts and the shared DoH resolver. The same trust manager goes both to the SSL context and to
 * the builder, so loadTrustManager has to run before createSslContext. Any failure along the way
 * is rethrown unchecked, so callers get either a ready client or a runtime exception.
 */
package com.bravaro.dev.android.net;

import android.content.Context;
import android.os.Build;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.util.HashUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class CreateClient {

    /**
     * Both values are in seconds; createSecureClient applies them with TimeUnit.SECONDS.
     */
    public static final int CONNECTION_TIMEOUT = 15;
    public static final int READ_TIMEOUT = 30;

    public static OkHttpClient createSecureClient(Context context){
        try {
            X509TrustManager trustManager = loadTrustManager(context);
            SSLContext sslContext = createSslContext(trustManager);

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .addInterceptor(customRedirectInterceptor())
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .dns(CustomDnsResolver.getInstance())
                    .build();
        } catch (Exception e) {
            // Wrapping keeps the method free of checked exceptions, and the original cause is kept
            // for diagnosis.
            throw new ExceptionSuit.ZMRuntimeException("Unable to initialize SSLContext", e);
        }
    }

    private static X509TrustManager loadTrustManager(Context context) throws Exception {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // A non-empty op_keystore resource means only the certificates in that BKS store are
        // trusted. When it is empty, the factory is initialised with a null KeyStore, which
        // selects the system's default CA set.
        if (!isFileEmpty(R.raw.op_keystore, context)) {
            KeyStore keyStore = KeyStore.getInstance("BKS");

            try (InputStream keyStoreStream = context.getResources().openRawResource(R.raw.op_keystore)) {
                // The password is derived at runtime from the salt resource, so op_salt must match
                // what the keystore was created with, or load throws.
                char[] password = genPass(context).toCharArray();
                keyStore.load(keyStoreStream, password);
            }

            trustManagerFactory.init(keyStore);
        } else {
            trustManagerFactory.init((KeyStore) null);
        }

        // Takes the first trust manager the factory returns and casts it to X509TrustManager.
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    private static Interceptor customRedirectInterceptor() {
        // Each redirect is followed by rebuilding the request with the Location value and
        // proceeding again, closing the previous response first so its connection is released.
        return chain -> {
            final int MAX_REDIRECTS = 4;
            Request request = chain.request();
            Response response = chain.proceed(request);
            int redirectCount = 0;

            // Example: three redirects followed by a 200 leave redirectCount at 3, and the 200 is
            // returned. Once four or more hops have been followed, the check after the loop throws
            // IOException instead of returning.
            while (response.isRedirect() && redirectCount <= MAX_REDIRECTS) {
                redirectCount++;
                String location = response.header("Location");
                // A redirect with no Location cannot be followed, so the call fails instead of
                // returning the 3xx response.
                if (location == null) throw new IOException("Redirect without Location header");

                request = request.newBuilder().url(location).build();
                response.close();
                response = chain.proceed(request);
            }

            if(redirectCount>=MAX_REDIRECTS){
                throw new IOException("Too many redirects: " + redirectCount);
            }

            return response;
        };
    }

    private static SSLContext createSslContext(X509TrustManager trustManager) throws Exception {
        // API levels above 28 (Android P) request TLSv1.3, and level 28 and below request TLSv1.2.
        String tlsProtocol = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                ? "TLSv1.3" : "TLSv1.2";

        SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
        // Passing null key managers means the client presents no client certificate.
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return sslContext;
    }

    private static boolean isFileEmpty(int resourceId, Context context) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(resourceId);
            // Emptiness is judged only by available() on the freshly opened raw stream, and zero
            // counts as empty.
            return inputStream.available() == 0;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    // The keystore password is a hash of a fixed seed and the bundled salt resource
    private static String genPass(Context context) throws IOException {
        // The salt is read in full as UTF-8 text, trailing newline included, so the file's exact
        // bytes change the password.
        String salt = readSaltFromFile(context);
        return HashUtil.calculateSha512("vendor.example", salt);
    }

    private static String readSaltFromFile(Context context) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.op_salt);
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
