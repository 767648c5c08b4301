/*
 * Lazily built singleton over DBHelper. The holder class delays construction, and with it the
 * lookup of the application Context, until getInstance is first called. noop opens the readable
 * database and runs an empty transaction, which makes SQLiteOpenHelper run any pending onUpgrade.
 */
package com.bravaro.dev.android.media;

import android.database.sqlite.SQLiteDatabase;

import com.bravaro.dev.android.ContextHolder;

public final class DBAdapter {

    private final DBHelper helper;

    private DBAdapter() {
        helper = new DBHelper(ContextHolder.getInstance().getContext());
    }

    public static DBAdapter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SQLiteDatabase getReadDB() {
        return helper.getReadableDatabase();
    }

    /**
     * The transaction is never marked successful, so it commits nothing; the open that precedes it
     * is what matters.
     */
    public void noop() {
        getReadDB().beginTransaction();
        getReadDB().endTransaction();
    }

    private static final class InstanceHolder {
        private static final DBAdapter INSTANCE = new DBAdapter();
    }
}
