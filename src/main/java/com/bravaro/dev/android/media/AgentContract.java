/*
 * Column and table names used as SQL identifiers for the agent database. DBHelper builds ALTER
 * TABLE and UPDATE statements from the DisplayEntity values, so changing a value breaks those
 * migrations for existing databases. DisplayEntity is the only class here that declares
 * TABLE_NAME. Each nested class also inherits _ID and _COUNT from BaseColumns.
 */
package com.bravaro.dev.android.media;

import android.provider.BaseColumns;

public class AgentContract {

    /**
     * Column names of the display table that DBHelper alters across upgrades and finally drops.
     * Most columns here were added by one migration each.
     */
    public static final class DisplayEntity implements BaseColumns {

        public static final String TABLE_NAME = "display";

        public static final String CHANNEL_NAME = "channel_name";
        public static final String NAME = "name";
        /**
         * DBHelper also reads this column name from the virtual_display table before dropping it.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String SIZE = "size";
        public static final String VERSION = "version";
        public static final String ORIENTATION = "orientation";
        public static final String TRANSITION = "transition";
        public static final String LOGO_FILE_SIZE = "logo_file_size";
        public static final String LOGO_ID = "logo_id";
        public static final String TAGS = "tags";
        public static final String LANGUAGE = "language";
        public static final String LOGO_POSITION = "logo_position";
        public static final String ANNOUNCEMENT = "announcement";
        public static final String VOLUME = "volume";
        public static final String POWER_SCHEDULE = "power_schedule";
        public static final String TIMEZONE = "timezone";
        /**
         * The stored column name is the short dbk, and addDBK creates it as INTEGER NOT NULL
         * DEFAULT 0.
         */
        public static final String DISABLE_BACK = "dbk";
        /**
         * Unlike the other columns, this name is camelCase.
         */
        public static final String CUSTOM_VAR = "customVar";
        public static final String IN_SYNC = "in_sync";
        public static final String LOGO_SIZE = "logo_size";
        /**
         * The constant is DUAL_LOGO but the column is logo_dualLogo; DBHelper adds it together
         * with logo_size.
         */
        public static final String DUAL_LOGO = "logo_dualLogo";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        public static final String SHOW_WEL_ANIM = "show_wel_anim";
        public static final String MEDIA_VERSION = "media_version";

    }

    /**
     * Media row columns; this class declares no table name.
     */
    public static final class MediaEntity implements BaseColumns {
        /**
         * Hides the inherited BaseColumns._ID, which is "_id", with "id". MediaEntity._ID
         * therefore names a different column than the other classes' _ID.
         */
        public static final String _ID = "id";
        public static final String NAME = "name";
        public static final String CFA = "cfa";
        public static final String TYPE = "type";
        public static final String RESOURCE = "resource";
        public static final String INTERRUPT_MEDIA = "interrupt_media";
        public static final String START = "start";
        public static final String END = "end";
        public static final String TAGS = "tags";

    }

    /**
     * Playlist columns: pl_id and uid sit alongside the inherited _ID.
     */
    public static final class PlayListEntity implements BaseColumns {

        public static final String PL_ID = "pl_id";
        public static final String UID = "uid";

        public static final String VERSION = "version";

        public static final String NAME = "name";
        public static final String TTOP = "ttop";
        public static final String DURATION = "duration";
        public static final String STRETCH = "stretch";
        public static final String MUTE = "mute";
        public static final String SHUFFLE = "shuffle";
        public static final String TSIZE = "tsize";
        public static final String N_SCHEDULE = "n_schedule";

    }

    /**
     * Per-media entries of a playlist, with play_order giving their position.
     */
    public static final class PlaylistMediaInfoEntity implements BaseColumns {
        public static final String MEDIA = "media";
        public static final String FREQUENCY = "freq";
        public static final String DURATION = "duration";

        public static final String PLAY_ORDER = "play_order";
    }

    /**
     * Schedule columns; its play_order has the same column name as in PlaylistMediaInfoEntity.
     */
    public static final class PlaylistScheduleEntity implements BaseColumns {
        public static final String PLAY_ORDER = "play_order";
        public static final String FSTART = "fstart";
        public static final String FSTOP = "fstop";
        public static final String DAYS = "days";
        public static final String TYPE = "type";
        public static final String ALL_AT_ONCE = "all_at_once";
        public static final String UNTIL = "until";
        public static final String REPEAT_EVERY = "repeat_every";
        public static final String COUNT = "count";
    }
}
