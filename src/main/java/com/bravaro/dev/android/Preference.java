package com.bravaro.dev.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.UUID;

/**
 * {@link Preference} used to store the basic stuff in {@link SharedPreferences} instance.
 * Maintains {@link #SHARED_PREF_NAME} file for file name.
 * @see InstanceHolder
 */
public final class Preference {
    private static final String SHARED_PREF_NAME = "config";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String CUNIQUE = "deezbox_orgunique";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String TOKEN = "deezbox_token";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String USN = "deezbox_machine_id";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String EXTERNAL_BASE = "external_base";

    private final SharedPreferences sp;

    /**
     * ContextHolder must already hold a context when getInstance() is first called.
     */
    private Preference() {
        this.sp = ContextHolder.getInstance().getContext().getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Will return the Singleton instance of this class.
     */
    public static Preference getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Writes the value to the specified sp.
     */
    private void writeToSP(String key, String val) {
        // commit() writes synchronously on the calling thread. Its boolean result is ignored.
        sp.edit().putString(key, val).commit();
    }

    /**
     * external storage base dir path
     */
    public String getExternalBase() {
        // Returns null until setExternalBase has been called.
        return sp.getString(EXTERNAL_BASE, null);
    }

    /**
     * Set the external base dir path
     */
    public void setExternalBase(String ext) {
        writeToSP(EXTERNAL_BASE, ext);
    }

    /**
     * Will give the machine id.
     * If not set this will generate a unique id.
     */
    public String getUSN() {
        // Generated once and stored, so later calls return the same id.
        String ret = sp.getString(USN, null);
        if (ret == null) {
            // A 36-character UUID string encodes to 48 Base64 characters. trim() removes the
            // newline that Base64.DEFAULT appends.
            ret = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.DEFAULT).trim();
            writeToSP(USN, ret);
        }
        return ret;
    }

    /**
     * Returns the token that is set.
     */
    public String getToken() {
        // Missing token and org name read as an empty string, never null.
        return sp.getString(TOKEN, "");
    }

    /**
     * Returns org unique name.
     */
    public String getCUnique() {
        return sp.getString(CUNIQUE, "");
    }

    /**
     * Stores the token and the org unique name.
     */
    void setTokenCUnique(String token, String cunique) {
        // Both values go in one commit, so they are stored together.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CUNIQUE, cunique);
        editor.putString(TOKEN, token);
        editor.commit();
    }

    int getInt(String s, int i) {
        return sp.getInt(s, i);
    }

    long getLong(String s, long l) {
        return sp.getLong(s, l);
    }

    String getString(String s, String s2) {
        return sp.getString(s, s2);
    }

    boolean getBoolean(String s, boolean b) {
        return sp.getBoolean(s, b);
    }

    /**
     * Holder class defers creating the instance until getInstance() is first called, with
     * class-init thread safety.
     */
    private static final class InstanceHolder {
        private static final Preference INSTANCE = new Preference();
    }

}
