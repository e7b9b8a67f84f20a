/*
 * Serves one sensor table of a SQLite database through Android's ContentProvider interface. On
 * creation the provider builds a DataBaseHelper, which copies a prebuilt database file from the
 * app's assets when none can be opened in the database directory, and then opens it read-write.
 * Every query, insert, update and delete afterwards runs on that single connection held in the
 * helper's database field. The static UriMatcher maps the table path to code 1 and a path ending
 * in a numeric row id to code 2, and each operation switches on these codes. Successful inserts,
 * updates and deletes notify the content resolver so observing cursors can reload.
 */
package com.welmelio.android.ipantman;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.welmelio.android.ipantmanapi.IpAntManApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content provider for the ANT sensor database (ipantman.db).
 *
 */
public class DbProvider extends ContentProvider {

    private static final Logger log = LoggerFactory.getLogger(DbProvider.class);
    /**
     * Created in onCreate; its database field is the connection every CRUD method uses, so those
     * methods rely on onCreate having run first.
     */
    private DataBaseHelper dbHelper;
    /**
     * Set from getContext() in onCreate; insert notifies changes through it.
     */
    private Context context;

    private static final UriMatcher uriMatcher;
    static {
            // Code 1 matches the bare table path and code 2 the table path plus one numeric
            // segment, such as ant_sensor/5; the methods below read that number as path segment 1,
            // since segment 0 is the table name.
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI("com.welmelio.android.IpAntMan", "ant_sensor", 1);
            uriMatcher.addURI("com.welmelio.android.IpAntMan", "ant_sensor" + "/#", 2);
    }
    
    /**
     * Maps each column a caller may request to the column of the same name; query uses it in
     * strict mode, so a projection naming any other column fails and query returns null.
     */
    private static HashMap<String, String> projectionMap;

    static {
             projectionMap = new HashMap<String, String>();
            projectionMap.put("_id", "_id");
            projectionMap.put("name", "name");
            projectionMap.put("type", "type");
            projectionMap.put("t_type", "t_type");
            projectionMap.put("dev_id", "dev_id");
            projectionMap.put("bat_time", "bat_time");
            projectionMap.put("man_id", "man_id");
            projectionMap.put("model_no", "model_no");
            projectionMap.put("hw_ve", "hw_ve");
            projectionMap.put("sw_ve", "sw_ve");
            projectionMap.put("sn", "sn");
            projectionMap.put("bat_volt", "bat_volt");
            projectionMap.put("bat_state", "bat_state");
            projectionMap.put("type_string", "type_string");
            projectionMap.put("state_string", "state_string");
            projectionMap.put("pair_flags", "pair_flags");
            projectionMap.put("extra_int", "extra_int");
            projectionMap.put("extra_string", "extra_string");
            projectionMap.put("quality_session", "quality_session");
            projectionMap.put("quality_recent", "quality_recent");
    }

    /**
     * Extends SQLiteOpenHelper at version 1 but keeps its own read-write connection in database,
     * opened straight from the file path; close releases that connection and the helper's own.
     */
    private static class DataBaseHelper extends SQLiteOpenHelper{
        public SQLiteDatabase database;
        private final Context context;
        /**
         * Replaced in the constructor by the parent directory of the context's database path;
         * being static, the most recently built helper sets it for all uses.
         */
        private static String databaseDirectory = "/data/data/com.welmelio.android.ipantman/databases/";
        /**
         * Uses the context's database path as the database directory when available.
         *
         * @param context (activities context)
         */
        DataBaseHelper(Context context)
        {
            super(context, "ipantman.db", null, 1);
            this.context = context;
            File db_file = context.getDatabasePath("ipantman.db");
            if(null!=db_file) {
                log.info("db_file path is :{}",db_file.getParent());
                // A trailing slash is added because the file name is later joined to this
                // directory by plain string concatenation.
                databaseDirectory = db_file.getParent()+"/";
            }
         }
        /**
         * check if copy is necessary
         *
         * @return boolean value if the database exists
         */
        private boolean checkDataBase()
        {
            // The read-only open serves only as an existence test: an SQLiteException for a
            // missing or unreadable file leaves checkDB null, which makes the result false.
            SQLiteDatabase checkDB = null;
            try {
                checkDB = SQLiteDatabase.openDatabase(databaseDirectory+"ipantman.db",
                        null,
                        SQLiteDatabase.OPEN_READONLY);
            }catch(SQLiteException e){
                //database dont exist yet.
            }
            if(checkDB != null){
                checkDB.close();
            }
             return checkDB != null ? true : false;
        }
        /**
         * copy the database from the assets
         */
        private void copyDataBase()
        throws IOException
        {
            //Open your local db as the input stream
            InputStream myInput = context.getAssets().open("ipantman.db");
             String outFileName = databaseDirectory+"ipantman.db";
    
            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
    
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks and writes only the count actually read, so the final
            // partial chunk is not padded; read returns -1 at end of stream, ending the loop.
            while( (length = myInput.read(buffer)) > 0)
            {
                myOutput.write(buffer, 0, length);
            }
    
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#close()
         */
        @Override
        public synchronized void close()
        {
             // database is set only by openDataBase, so it can still be null if close runs before
             // that.
             if(database != null)
             {
                database.close();
             }
            log.debug("DataBaseHelper close()" );
             super.close();
        }
        /**
         * Copies the database from the assets if it does not exist yet.
         */
        public void createDataBase() throws IOException
        {
            if(checkDataBase()){
                //do nothing - database already exist
                log.debug("DataBaseHelper dB exists");
                // Opening through the helper lets SQLiteOpenHelper compare the stored version and
                // run onCreate or onUpgrade; the existence check below is repeated after this, so
                // if the file is gone by then it is copied as on a first run.
                getWritableDatabase();
            }
            boolean not_exist = !checkDataBase();
            if(not_exist)
            {
                // Creates an empty database in the default system path to be overwritten
                this.getReadableDatabase().close();
                // The empty database is closed at once so no handle stays open on the file while
                // copyDataBase replaces its bytes.
                log.info("DataBaseHelper about to copy dB");

                try
                {
                    copyDataBase();
                }
                catch (IOException e)
                {
                    // The IOException is rethrown as an Error, which is unchecked, so it passes
                    // through the IOException catch in onCreate and stops provider creation.
                    throw new Error("Error copying database");
                }
            }
        }
        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase database)
        {
         }
        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            log.info("DataBaseHelper onUpgrade");
            // Any move to a higher version deletes the database file instead of migrating its
            // tables.
            if(newVersion > oldVersion) {
                log.debug("DataBaseHelper deleting" );
                context.deleteDatabase("ipantman.db");
            }
        }

        public void openDataBase(){
            // Throws SQLiteException if the file cannot be opened read-write; the provider keeps
            // this connection open for its lifetime.
            this.database = SQLiteDatabase.openDatabase(databaseDirectory+"ipantman.db", null, SQLiteDatabase.OPEN_READWRITE);
        }
    }
    


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        log.info("DbProvider delete() Uri :" + uri);
        SQLiteDatabase database = dbHelper.database;

        int count = 0;
        // Only single-row URIs (code 2) are handled; the table URI throws as if unknown.
        switch (uriMatcher.match(uri)) {
                case 2:
                        String rowId = uri.getPathSegments().get(1);
                        // For ant_sensor/7 with selection name='x' the clause becomes _id=7 AND
                        // (name='x'); with an empty selection it is just _id=7.
                        selection = "_id" + "=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                        count = database.delete("ant_sensor", selection, selectionArgs);
                        break;
                default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    @Override
    public String getType(Uri uri)
    {
        log.debug("DbProvider getType()");
        // Returns the Android cursor dir type for code 1 and the item type for code 2.
        switch (uriMatcher.match(uri)) {
            
            /**
             * All sensor records
             */
            case 1:
                return "vnd.android.cursor.dir/vnd.welmelio.antplus.sensor";
    
            /**
             * A single sensor record
             */
            case 2:
                return "vnd.android.cursor.item/vnd.welmelio.antplus.sensor";
            
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        log.debug("DbProvider insert(" + uri +")");
        SQLiteDatabase database = dbHelper.database;
        final long rowId;

        // Validate the requested uri
        if (uriMatcher.match(uri) != 1) {
                // Inserts are accepted only on the table URI; a row URI is rejected.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
                // The caller's values are copied so the defaults below never alter the caller's
                // object.
                values = new ContentValues(initialValues);
        } else {
                values = new ContentValues();
        }

        if(values.containsKey("name") == false) {
                // Each column listed in the projection map other than _id gets a default when
                // absent: empty text for name and extra_string, 0 for the integer columns.
                values.put("name", "");
        }
        
        if(values.containsKey("type") == false) {
                values.put("type", 0);
        }
        
        if(values.containsKey("t_type") == false) {
                values.put("t_type", 0);
        }
        
        if(values.containsKey("dev_id") == false) {
                values.put("dev_id", 0);
        }
        
        if(values.containsKey("bat_time") == false) {
                values.put("bat_time", 0);
        }
        
        if(values.containsKey("man_id") == false) {
                values.put("man_id", 0);
        }
        
        if(values.containsKey("model_no") == false) {
                values.put("model_no", 0);
        }
        
        if(values.containsKey("hw_ve") == false) {
                values.put("hw_ve", 0);
        }
        
        if(values.containsKey("sw_ve") == false) {
                values.put("sw_ve", 0);
        }
        
        if(values.containsKey("sn") == false) {
                values.put("sn", 0);
        }
        
        if(values.containsKey("bat_state") == false) {
                values.put("bat_state", 0);
        }
        
        if(values.containsKey("bat_volt") == false) {
                // bat_volt and the two quality columns default to 0.0f, and the two description
                // strings to three dashes.
                values.put("bat_volt", 0.0f);
        }
        if(values.containsKey("type_string") == false) {
            values.put("type_string", "---");
        }
        if(values.containsKey("state_string") == false) {
            values.put("state_string", "---");
        }
        if(values.containsKey("pair_flags") == false) {
            values.put("pair_flags", 0);
        }
        if(values.containsKey("extra_int") == false) {
            values.put("extra_int", 0);
        }
        if(values.containsKey("extra_string") == false) {
            values.put("extra_string", "");
        }
        if(values.containsKey("quality_session") == false) {
            values.put("quality_session", 0.0f);
        }
        if(values.containsKey("quality_recent") == false) {
            values.put("quality_recent", 0.0f);
        }

        rowId = database.insert("ant_sensor", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success.
        if (rowId > 0) {
                // The returned URI is built on IpAntManApi.CONTENT_URI rather than the uri passed
                // in, e.g. row 12 becomes CONTENT_URI/12, and that row URI is what observers are
                // told about.
                Uri insertedUri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, rowId);
                context.getContentResolver().notifyChange(insertedUri, null);
                log.info("DbProvider insert Uri :" + insertedUri);
                return insertedUri;
        }

        // Callers get null when the insert failed.
        return null;
    }


    @Override
    public boolean onCreate()
    {
        log.info("DbProvider onCreate");
        context = getContext();
        // Building the helper also resets the shared database directory from this context.
        dbHelper = new DataBaseHelper(context);

        /**
         * create or open the database
         */
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            // An IOException during setup becomes an Error, so the provider never finishes
            // loading.
            throw new Error("Unable to create database");
        }
        /**
         * create or throw an exception
         */
        dbHelper.openDataBase();
        // true reports the provider loaded; every failure above throws instead.
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        log.trace("DbProvider query uri:"+uri+" Selection:"+selection);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Strict mode with the projection map rejects requested columns that are not in the map.
        qb.setStrict(true);
        qb.setProjectionMap(projectionMap);

          switch (uriMatcher.match(uri)) {
                // All sensors
                case 1:
                        break;
        
                case 2:
                        // The builder joins this row restriction and the caller's selection with
                        // AND, so both must hold.
                        qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                        break;
        
                default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
        }

        qb.setTables("ant_sensor");

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
                // Without a sort order, rows come back with the highest _id first.
                orderBy = "_id DESC";
        } else {
                orderBy = sortOrder;
        }

        SQLiteDatabase db = dbHelper.database;

        Cursor cursor;
        try {
            // If no projection is given, get everything
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
            // Tell the cursor what uri to watch, so it knows when its source data changes
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Log the failure and return no cursor.
            log.error("db.query exception",e);
            return null;
        }
        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        log.trace("DbProvider update() Uri :" + uri);
        SQLiteDatabase database = dbHelper.database;
        
        int count = 0;
        // Unlike delete, update accepts the table URI, where the caller's selection is used
        // unchanged, as well as a row URI.
        switch (uriMatcher.match(uri)) {
                case 1:
                        count = database.update("ant_sensor", values, selection,
                                        selectionArgs);
                        break;

                case 2:
                        String rowId = uri.getPathSegments().get(1);
                        // The row id is combined with any selection exactly as in delete, e.g.
                        // _id=3 AND (type=120).
                        selection = "_id" + "=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                        count = database.update("ant_sensor", values, selection, selectionArgs);
                        break;

                default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are notified whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
