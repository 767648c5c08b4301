/*
 * Resolves hostnames for OkHttp, sending public names to DNS-over-HTTPS providers and leaving
 * non-public names to the system resolver. A single lazily created instance builds its provider
 * list once. Every provider shares one cached OkHttp client and is reached through fixed bootstrap
 * IPs, so resolving the DoH endpoint itself needs no DNS. lookup tries the providers in order and
 * can fall back to system DNS. If nothing answers, it throws the first failure with the later ones
 * attached as suppressed.
 */
package com.bravaro.dev.android.net;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;
import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

public class CustomDnsResolver implements Dns {
    private static final String TAG = CustomDnsResolver.class.getName();

    /**
     * Filled only in the constructor, Cloudflare first and then Google. A provider whose setup
     * throws UnknownHostException is skipped, so the list may be shorter or empty.
     */
    private final List<DnsOverHttps> dnsProviders;

    /**
     * The JVM creates INSTANCE when this holder is first used, normally through getInstance, and
     * class initialisation runs only once.
     */
    public static final class InstanceHolder {
        public static final CustomDnsResolver INSTANCE = new CustomDnsResolver();
    }

    private CustomDnsResolver() {
        this.dnsProviders = new ArrayList<>();

        // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP cache for DoH responses, kept in the app's
        // DNS cache folder.
        final Cache cache = new Cache(
                new File(StoragePaths.dnsCacheFolder(), "okhttp_cache"),
                10 *1024 * 1024);

        final OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .cache(cache)
                .build();

        try{
            dnsProviders.add(new DnsOverHttps.Builder()
                    .client(client)
                    .url(HttpUrl.get("https://cloudflare-dns.com/dns-query"))
                    .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
                    .build());
        }catch (UnknownHostException e){
            LogHandler.e(TAG, "Cloudflare DNS", "Failed to initialize", e);
        }

        try{
            dnsProviders.add(new DnsOverHttps.Builder()
                    .client(client)
                    .url(HttpUrl.get("https://dns.google/dns-query"))
                    .bootstrapDnsHosts(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.4.4"))
                    .build());
        }catch (UnknownHostException e){
            LogHandler.e(TAG, "Google DNS", "Failed to initialize", e);
        }
    }

    public static CustomDnsResolver getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null || hostname.isEmpty()) {
            throw new UnknownHostException("Hostname is null or empty");
        }

        //DoH should resolve public URL and System DNS private URL
        if(isPrivateHost(hostname) || dnsProviders.isEmpty()){
            return Dns.SYSTEM.lookup(hostname);
        }

        UnknownHostException lastException = null;

        for (DnsOverHttps resolver : dnsProviders) {
            try {
                // The first provider that answers wins. Only UnknownHostException moves on to the
                // next provider; any other exception propagates.
                return resolver.lookup(hostname);
            } catch (UnknownHostException e) {
                if(lastException == null) lastException = e;
                else lastException.addSuppressed(e);
            }
        }

        // This is reached only after every provider failed, so lastException is set here. A system
        // failure is attached to it rather than replacing it.
        if(AgentProfile.getInstance().useSystemDnsAsFallback()){
            try {
                return Dns.SYSTEM.lookup(hostname);
            } catch (UnknownHostException e) {
                lastException.addSuppressed(e);
            }
        }

        throw lastException;
    }

    private boolean isPrivateHost(String host) {
        // A non-null effective TLD plus one marks a registrable public domain, and null marks the
        // host as private.
        return PublicSuffixDatabase.Companion.get().getEffectiveTldPlusOne(host) == null;
    }
}
