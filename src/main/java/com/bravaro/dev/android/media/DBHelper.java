/*
 * Opens agent.db and brings older copies up to version 25 through an ordered chain of migration
 * steps. onUpgrade runs every step whose threshold constant is above the stored version, in code
 * order. A database at version 1 therefore runs them all, and one at 24 runs only the last. Most
 * steps alter or update the display table; others empty media folders, clear a SharedPreferences
 * file, call AgentPref migrations or move a media metadata file. The final step drops both display
 * and virtual_display after reading a channel id from the latter.
 */
package com.bravaro.dev.android.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravaro.dev.android.AgentPref;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "agent.db";
    /**
     * SQLiteOpenHelper compares this with the stored version on open and records it after onCreate
     * or onUpgrade succeeds.
     */
    private static final int DATABASE_VERSION = 25;
    /**
     * Each threshold below is the first version that already contains its step; the step runs when
     * oldVersion is lower.
     */
    private static final int SCH_DURATION_DISP_ORIENTATION_CHANGES = 4;
    private static final int FEEDS_CHANGES = 2;
    private static final int LOGO_TRANSITION_CHANGES = 5;
    private static final int PREF_ORIENTATION_CHANGE = 6;
    private static final int LOGO_POSITION = 7;
    private static final int ANNOUNCEMENT = 8;
    private static final int VOLUME = 9;
    private static final int POWER_SCHEDULE = 10;
    private static final int TIMEZONE = 11;
    private static final int PREFERENCE_MIG = 12;
    private static final int LANGUAGE = 13;
    private static final int TAGS = 14;
    private static final int PLAYLIST_STATE = 15;
    private static final int DISABLE_BACK = 16;
    private static final int DISABLE_BACK_NEW_DISPLAY = 18;
    /**
     * Shares the value 18 with DISABLE_BACK_NEW_DISPLAY, so both steps run for any database below
     * 18, and no step uses 17.
     */
    private static final int CLEAR_ERROR_MEDIA = 18;
    private static final int POWER_SCH_FORCE_SYNC = 19;
    private static final int CUSTOM_VAR = 20;
    private static final int IN_SYNC = 21;
    private static final int LOGO_SIZE_DUAL_LOGO = 22;
    private static final int LATITUDE_LONGITUDE = 23;
    private static final int SHOW_WEL_ANIM = 24;
    private static final int DELETE_DISPLAY_TABLE = 25;
    private static final String TAG = DBHelper.class.getName();
    /**
     * Legacy table, read and dropped by the final migration.
     */
    public static final String VIRTUAL_DISPLAY = "virtual_display";

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates no tables. A fresh database is stamped with version 25 and empty, and onUpgrade
     * never runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Deletes the folder's contents but keeps the folder. A missing folder is skipped, and an
     * IOException is only logged, so a failed cleanup never stops the upgrade.
     */
    private void cleanDirectory(File mediaFolder) {
        try {
            if (!mediaFolder.exists()) {
                return;
            }
            FileUtils.cleanDirectory(mediaFolder);
        } catch (IOException e) {
            LogHandler.e(TAG, "onUpgrade", "Exception while cleaning directory " + mediaFolder, e);
        }

    }

    private void migrateFeedChanges() {
        cleanDirectory(new File(StoragePaths.externalFbPath()));
        cleanDirectory(new File(StoragePaths.externalTwitterPath()));
    }


    /**
     * SQLiteOpenHelper runs this inside a transaction. A throwing SQL statement rolls back every
     * schema change and leaves the stored version as it was, so the whole chain runs again on the
     * next open. File, SharedPreferences and AgentPref changes from earlier steps are outside that
     * transaction and remain.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // The order in code, not threshold order, decides the sequence; this step has the
            // lowest threshold and touches only files.
            if (oldVersion < FEEDS_CHANGES) {
                migrateFeedChanges();
            }
            // Must precede updatePrefOrientationValue below, so the preference receives the
            // remapped value.
            if (oldVersion < SCH_DURATION_DISP_ORIENTATION_CHANGES) {
                updateOrientationValue(sqLiteDatabase);
            }
            if (oldVersion < LOGO_TRANSITION_CHANGES) {
                migrateLogoTransitionChange(sqLiteDatabase);
            }
            if (oldVersion < PREF_ORIENTATION_CHANGE) {
                updatePrefOrientationValue(sqLiteDatabase);
            }
            if (oldVersion < LOGO_POSITION) {
                addLogoPosition(sqLiteDatabase);
            }
            if (oldVersion < ANNOUNCEMENT) {
                addAnnouncement(sqLiteDatabase);
            }
            if (oldVersion < VOLUME) {
                addVolume(sqLiteDatabase);
            }
            if (oldVersion < POWER_SCHEDULE) {
                addPowerSchedule(sqLiteDatabase);
            }
            if (oldVersion < TIMEZONE) {
                addTimeZone(sqLiteDatabase);
            }
            if (oldVersion < PREFERENCE_MIG) {
                doPrefMigration();
            }
            if (oldVersion < LANGUAGE) {
                addLanguage(sqLiteDatabase);
            }
            if (oldVersion < TAGS) {
                addTags(sqLiteDatabase);
            }
            if (oldVersion < PLAYLIST_STATE) {
                doPlaylistStateMig();
            }
            if (oldVersion < DISABLE_BACK) {
                addDBK(sqLiteDatabase);
            }
            if (oldVersion < CLEAR_ERROR_MEDIA) {
                clearErrorMedias();
            }
            // Below version 16 addDBK has just added the column, so this ALTER fails and the
            // exception is swallowed. For versions 16 and 17 it adds the column only where it is
            // missing.
            if (oldVersion < DISABLE_BACK_NEW_DISPLAY) {
                addDBKIfNotExist(sqLiteDatabase);
            }
            // Runs after addPowerSchedule, so the power_schedule column exists for every older
            // database.
            if (oldVersion < POWER_SCH_FORCE_SYNC) {
                doPowerSchForceSync(sqLiteDatabase);
            }
            if (oldVersion < CUSTOM_VAR) {
                addCustomVar(sqLiteDatabase);
            }
            if (oldVersion < IN_SYNC) {
                addInSync(sqLiteDatabase);
            }
            if (oldVersion < LOGO_SIZE_DUAL_LOGO) {
                addLogoSizeDualLogo(sqLiteDatabase);
            }
            if (oldVersion < LATITUDE_LONGITUDE) {
                addLatitudeLongitude(sqLiteDatabase);
            }
            if (oldVersion < SHOW_WEL_ANIM) {
                addShowWelAnim(sqLiteDatabase);
            }
            // Must stay last, because every earlier step expects the display table and this one
            // drops it.
            if (oldVersion < DELETE_DISPLAY_TABLE) {
                delVdsAndDisplayTable(sqLiteDatabase);
            }
        }
    }

    private void doPowerSchForceSync(SQLiteDatabase sqLiteDatabase) {
        // The upper-case DISPLAY still matches the display table because SQLite table names are
        // case-insensitive. Only rows with a non-null power_schedule get version 0.
        sqLiteDatabase.execSQL("UPDATE DISPLAY SET version=0 WHERE power_schedule is not null");
    }

    private void clearErrorMedias() {
        // Removes every entry of the err_videos preferences file; apply writes to disk
        // asynchronously.
        ContextHolder.getInstance().getContext().getSharedPreferences("err_videos", Context.MODE_PRIVATE).edit().clear().apply();
    }

    private void addTags(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.TAGS + " TEXT");
    }

    private void addLanguage(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.LANGUAGE + " TEXT");
    }

    private void doPrefMigration() {
        AgentPref.getInstance().migrateOnce();
    }

    private void doPlaylistStateMig() {
        AgentPref.getInstance().doPlayerStateMig();
    }

    private void addDBKIfNotExist(SQLiteDatabase sqLiteDatabase) {
        try {
            addDBK(sqLiteDatabase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDBK(SQLiteDatabase sqLiteDatabase) {
        // SQLite only allows adding a NOT NULL column with a non-null default, so existing rows
        // receive 0.
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.DISABLE_BACK + " INTEGER NOT NULL DEFAULT 0");
    }

    private void addTimeZone(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.TIMEZONE + " TEXT");
    }

    private void addCustomVar(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.CUSTOM_VAR + " TEXT");
    }

    private void addInSync(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.IN_SYNC + " INTEGER");
    }

    private void addShowWelAnim(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.SHOW_WEL_ANIM + " INTEGER");
    }

    private void addPowerSchedule(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.POWER_SCHEDULE + " TEXT");
    }

    private void addVolume(SQLiteDatabase sqLiteDatabase) {
        // Existing rows receive a volume of 10.
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.VOLUME + " INTEGER NOT NULL DEFAULT 10");
    }

    private void addAnnouncement(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.ANNOUNCEMENT + " INTEGER NOT NULL DEFAULT 0");
    }

    private void updateOrientationValue(SQLiteDatabase sqLiteDatabase) {
        // The order matters: 6 becomes 0 and every other value becomes 1, whereas swapping the two
        // statements would turn the new 0s into 1. Rows with a NULL orientation match neither
        // WHERE clause and stay NULL.
        sqLiteDatabase.execSQL("UPDATE " + AgentContract.DisplayEntity.TABLE_NAME + " SET " + AgentContract.DisplayEntity.ORIENTATION + "=1 WHERE " + AgentContract.DisplayEntity.ORIENTATION + "<>6");
        sqLiteDatabase.execSQL("UPDATE " + AgentContract.DisplayEntity.TABLE_NAME + " SET " + AgentContract.DisplayEntity.ORIENTATION + "=0 WHERE " + AgentContract.DisplayEntity.ORIENTATION + "=6");
    }

    private void migrateLogoTransitionChange(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.LOGO_ID + " varchar(70)");
        // Existing rows receive the default transition; logo_id stays NULL.
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.TRANSITION + " varchar(70) NOT NULL DEFAULT \"FADE_OUT_FADE_IN\"");
    }

    private void delVdsAndDisplayTable(SQLiteDatabase database) {
        // Reads virtual_display before the drops below, since swapping them would lose the channel
        // id.
        migMMDJSONToNewPath(database);
        database.execSQL("DROP TABLE IF EXISTS " + VIRTUAL_DISPLAY);
        database.execSQL("DROP TABLE IF EXISTS " + AgentContract.DisplayEntity.TABLE_NAME);
    }

    private void updatePrefOrientationValue(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = null;
        try {
            // Only the first row is used, and an empty table leaves the preference untouched.
            cursor = sqLiteDatabase.query(AgentContract.DisplayEntity.TABLE_NAME, new String[]{AgentContract.DisplayEntity.ORIENTATION}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int orientationValue = cursor.getInt(0);
                AgentPref.getInstance().setOrientation(orientationValue);
            }
        } finally {
            // Runs even when the query throws, and handles a cursor that is still null.
            ZMIOUtil.close(cursor);
        }
    }

    private void addLogoPosition(SQLiteDatabase sqLiteDatabase) {
        // Nullable column, so existing rows take the default while later inserts may store NULL.
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.LOGO_POSITION + " varchar(70) DEFAULT \"BOTTOM_RIGHT\"");
    }

    private void addLogoSizeDualLogo(SQLiteDatabase sqLiteDatabase) {
        // Existing rows receive a logo size of 80 and dual logo 0.
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.LOGO_SIZE + " INTEGER NOT NULL DEFAULT 80");
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.DUAL_LOGO + " INTEGER NOT NULL DEFAULT 0");
    }

    private void addLatitudeLongitude(SQLiteDatabase sqLiteDatabase) {
        // Existing rows receive 0 for both coordinates.
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.LATITUDE + " REAL NOT NULL DEFAULT 0");
        sqLiteDatabase.execSQL("ALTER TABLE " + AgentContract.DisplayEntity.TABLE_NAME + " ADD COLUMN " + AgentContract.DisplayEntity.LONGITUDE + " REAL NOT NULL DEFAULT 0");
    }

    /**
     * Expects virtual_display to exist, because rawQuery throws otherwise. Only the first row's
     * channel_id is moved, and an empty table moves nothing.
     */
    private void migMMDJSONToNewPath(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT " + AgentContract.DisplayEntity.CHANNEL_ID + " FROM " + VIRTUAL_DISPLAY, null);
        if (cursor.moveToFirst()) {
            int channelId = cursor.getInt(0);
            ZMUtil.moveMediaMetaFileToNewPath(channelId);
        }
        cursor.close();
    }

}
