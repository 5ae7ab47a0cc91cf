/*
 * Creates and versions the SQLite database that stores analytics events, network events, ad
 * inventory events and tokens, one file per prefix. New databases get every table in onCreate,
 * onUpgrade adds only the tables that older versions lack, and downgrades throw. Each event table
 * gets a trigger that caps its row count, and recreateDatabase deletes the file and reopens a
 * fresh database through the same helper.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
    public static final String BASE_DATABASE_FILENAME = "richie-events.db";

    /**
     * Schema versions; CURRENT is passed to SQLiteOpenHelper. A new table needs a new constant,
     * CURRENT moved to it, a call in onCreate and a matching branch in onUpgrade.
     */
    public interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;

        int CURRENT = AD_INVENTORY;
    }

    public interface FilenameProvider {
        String getFilename();
    }

    public static FilenameProvider getDefaultFilenameProvider(final String extraFilePrefix) {
        return new FilenameProvider() {
            @Override
            public String getFilename() {
                // For example, the prefix "user1" gives "user1.events.db" style names: the prefix,
                // a dot, then BASE_DATABASE_FILENAME.
                return extraFilePrefix + "." + BASE_DATABASE_FILENAME;
            }
        };
    }

    public AnalyticsEventDatabaseHelper(final Context context,
                                        final FilenameProvider filenameProvider) {

        super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
    }

    public static boolean deleteDatabase(final Context context,
                                         final String extraFilePrefix) {

        // Deletes only the file named by the default provider for this prefix.
        return context.deleteDatabase(getDefaultFilenameProvider(extraFilePrefix).getFilename());
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createBaseTables(db);
        createNetworkEventsTable(db);
        createAdInventoryEventsTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);
        // The checks add up: from version 1 both tables are created, from version 2 only the ad
        // inventory table.
        if (oldVersion < Versions.NETWORK_EVENTS) {
            createNetworkEventsTable(db);
        }
        if (oldVersion < Versions.AD_INVENTORY) {
            createAdInventoryEventsTable(db);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // An older schema cannot be rebuilt here, so opening a newer file with this version fails.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    private static void createBaseTables(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Event.TABLE_NAME + " ("
                + Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Event.COLUMN_NAME + " TEXT NOT NULL,"
                + Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + Event.COLUMN_PARAMETERS + " TEXT,"
                + Event.COLUMN_TOKEN + " TEXT"
                + ")");
        // TOKEN is the primary key, so each token is stored at most once.
        db.execSQL("CREATE TABLE " + Token.TABLE_NAME + " ("
                + Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL)");
        createEventLimitTrigger(db, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    // Keeps at most the latest 10000 rows in the given table.
    private static void createEventLimitTrigger(final SQLiteDatabase db,
                                                final String triggerName,
                                                final String tableName,
                                                final String idColumnName) {

        // Ids come from AUTOINCREMENT and are not reused, so, for example, inserting id 10001
        // deletes every id up to 10001 - 10000 = 1, leaving ids 2 to 10001.
        db.execSQL("create trigger " + triggerName + " "
                + "after insert on " + tableName + " "
                + "begin "
                + "delete from " + tableName + " "
                + "where " + idColumnName + " <= ("
                + "select max(" + idColumnName + ") from " + tableName + ") - 10000; "
                + "end;");
    }

    private static void createNetworkEventsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " ("
                + NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NetworkEvent.COLUMN_NAME + " TEXT NOT NULL,"
                + NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + NetworkEvent.COLUMN_PARAMETERS + " TEXT"
                + ")");
        createEventLimitTrigger(db, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " ("
                + AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL,"
                + AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL"
                + ")");
        createEventLimitTrigger(db, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    public SQLiteDatabase recreateDatabase(final SQLiteDatabase database) {
        // The handle passed in is closed and must not be used afterwards.
        final String path = database.getPath();
        database.close();
        SQLiteDatabase.deleteDatabase(new File(path));
        // The deleted file makes getWritableDatabase run onCreate and build every table again.
        final SQLiteDatabase newDatabase = getWritableDatabase();
        Assertions.assertTrue(database != newDatabase);
        return newDatabase;
    }

    /**
     * Column name constants; _ID comes from BaseColumns.
     */
    public static class Event implements BaseColumns {
        public static final String TABLE_NAME = "EVENTS";

        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_DATE = "DATE";
        public static final String COLUMN_PARAMETERS = "PARAMETERS";
        public static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class NetworkEvent implements BaseColumns {
        public static final String TABLE_NAME = "NETWORKEVENT";

        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_DATE = "DATE";
        public static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    public static class AdInventoryEvent implements BaseColumns {
        public static final String TABLE_NAME = "ADINVENTORYEVENT";

        public static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        public static final String COLUMN_DATE = "DATE";
        public static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    public static class Token implements BaseColumns {
        public static final String TABLE_NAME = "TOKENSTORE";

        public static final String COLUMN_TOKEN = "TOKEN";
    }
}
