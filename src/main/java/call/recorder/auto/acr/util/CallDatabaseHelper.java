/*
 * Stores recorded-call entries in a single SQLite table and turns rows back into Call objects.
 * Callers share one helper obtained from getInstance. Every row read goes through readCall, which
 * overlays a contact name from a preference store, flags calls from the last five minutes as new
 * and attaches a colour. The list queries also prune rows whose recording file is gone, and
 * deleteOldCalls removes non-favourite rows and their files once they pass the age chosen in
 * preferences. Each operation wraps its work in a transaction and catches exceptions, returning an
 * empty list, null or -1 instead.
 */
package call.recorder.auto.acr.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import call.recorder.auto.acr.model.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Held weakly, and readCall passes its referent to CallUtils for the name store and the
     * colour. getInstance supplies the application context, which lives as long as the process, so
     * the reference stays resolvable there.
     */
    private WeakReference<Context> contextRef;

    private static final int DATABASE_VERSION = 1;

    /**
     * Also used as the SQLite database name passed to the superclass constructor, as well as the
     * top directory created under external storage.
     */
    private static final String APP_FOLDER = "SCR" ;
    private static final String STORAGE_PATH = APP_FOLDER + File.separator + ".db" ;

    private static final String TABLE_CALLS = "calls";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    private static final String COLUMN_PEOPLE_NAME = "peopleName";
    private static final String COLUMN_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_CALL_AT = "callAt";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_IS_FAV = "isFav";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_FILE_DURATION = "fileDuration";
    private static final String COLUMN_CREATE_DAY = "createDay";

    private static final boolean DEBUG = false ;

    private static final String TAG = "DatabaseHelper";

    /**
     * Built lazily by getInstance. queryCalls and deleteOldCalls reset it to null when opening the
     * database fails, so the next getInstance call builds a fresh helper.
     */
    private static CallDatabaseHelper instance = null ;

    /**
     * Synchronized so concurrent first calls create only one helper. The external-storage
     * directory is checked and created on every call, before the instance check, and the helper is
     * built from the application context rather than the caller's context.
     */
    public static synchronized CallDatabaseHelper getInstance(Context context){
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + STORAGE_PATH);

        if (!folder.exists()){
            folder.mkdirs();
        }

        if (instance == null){
            Logger.log("instance == null");
            instance = new CallDatabaseHelper(context.getApplicationContext());
        }

        return instance ;

    }

    /**
     * Version 1 with no cursor factory; the database file itself is opened or created only on the
     * first getWritableDatabase or getReadableDatabase call.
     */
    public CallDatabaseHelper(Context context) {
        super(context, APP_FOLDER, null, DATABASE_VERSION);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid when insertCall leaves
            // it out. LONG is not a SQLite type keyword, and by SQLite's affinity rules those
            // columns get NUMERIC affinity, which still stores whole-number timestamps as
            // integers.
            db.execSQL("CREATE TABLE " + TABLE_CALLS + "(" +
                    COLUMN_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_PHONE_NUMBER + " TEXT," +
                    COLUMN_PEOPLE_NAME + " TEXT," +
                    COLUMN_PEOPLE_NAME_EN + " TEXT," +
                    COLUMN_TYPE + " INTEGER," +
                    COLUMN_CALL_AT + " LONG," +
                    COLUMN_NOTE + " TEXT," +
                    COLUMN_IS_FAV + " INTEGER," +
                    COLUMN_FILE_PATH + " TEXT," +
                    COLUMN_FILE_DURATION + " LONG," +
                    COLUMN_CREATE_DAY + " LONG)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        }
    }

    /**
     * CREATE
     */
    public long insertCall(Call call) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert reports failure or an exception
        // is caught; the id column is never set here, so SQLite picks it.
        SQLiteDatabase db = this.getWritableDatabase();

        long id = -1;

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            // The derived name column is recomputed from the display name on every write, so
            // searchCalls can match on it.
            values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.getPeopleNameEn(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            // Booleans are stored as 1 or 0, and readCall treats only 1 as a favourite.
            values.put(COLUMN_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreatedDay());

            id = db.insert(TABLE_CALLS, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
            id = -1;
        } finally {
            db.endTransaction();
        }

        return id;
    }

    /**
     * READ
     */

    public Call getCall(int id) {
        // Looks up one row by id. If no row matches, moveToFirst leaves the cursor before the
        // first row, readCall's first getter throws, the catch logs it and null is returned.
        SQLiteDatabase db = this.getReadableDatabase();

        Call call = null;
        Cursor cursor = null;

        // Around a read, the transaction only groups statements; if it is not marked successful,
        // endTransaction rolls back, which changes nothing for a pure query.
        db.beginTransaction();
        try {
            cursor = db.query(TABLE_CALLS, null, COLUMN_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                call = readCall(cursor);

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get call from database");
        } finally {
            if (cursor != null) cursor.close();
            db.endTransaction();
        }

        return call;
    }

    /**
     * Maps the cursor's current row to a Call, so the cursor must already be positioned on a row.
     */
    private Call readCall(Cursor cursor) {
        Call call = null;
        if (cursor != null) {
            call = new Call();
            call.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));

            String phoneNumber = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER));
            call.setPhoneNumber(phoneNumber);

            // For the placeholder numbers Incoming and Outgoing, the stored name is used as is.
            // For real numbers, a name saved in the name store under that number wins, and the
            // stored column is the fallback.
            if(phoneNumber.equals("Incoming") || phoneNumber.equals("Outgoing")) {
                call.setPeopleName(cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME)));
            } else {
                SharedPreferences nameStore = CallUtils.getNameStore(contextRef.get());
                String name = nameStore.getString(call.getPhoneNumber(), cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME)));
                call.setPeopleName(name);
            }
            call.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
            call.setCallAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CALL_AT)));
            call.setNote(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE)));
            call.setFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FAV)) == 1);
            call.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
            call.setFileDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_DURATION)));
            call.setCreatedDay(cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DAY)));
            // Flags calls made in the last 5*60*1000 = 300,000 ms: a call at now minus 120,000 ms
            // is new, and one at now minus 400,000 ms is not. A callAt in the future gives a
            // negative difference and also counts as new.
            if (System.currentTimeMillis() - call.getCallAt() < 5 * 60 * 1000) {
                call.isNew = true;
            }
            call.setColor(CallUtils.getColor(contextRef.get(), call.getPhoneNumber()));
        }

        return call;
    }

    /**
     * Walks every row newest first and deletes each non-favourite call whose age reaches the
     * configured limit, along with its recording file. Nothing is deleted when the table is empty
     * or the mode is 0.
     */
    public void deleteOldCalls(Context context) {

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            Cursor c = null;
            try {
                c = db.query(TABLE_CALLS, null, null, null, null,
                        null, COLUMN_CALL_AT + " DESC");

                if (c.moveToFirst()) {
                    SharedPreferences preferences = CallUtils.getPreferences(context.getApplicationContext());
                    // auto_delete_record holds a mode from 0 to 5 and defaults to 0, meaning keep
                    // everything; the switch below maps the mode to an age in milliseconds.
                    int autoDeleteMode = preferences.getInt("auto_delete_record",0);

                    // unknown modes fall back to one day
                    long autoDeleteTime = 1000L*60*60*24;
                    switch (autoDeleteMode){
                        case 0:
                            autoDeleteTime = 0;
                            break;
                        case 1:
                            autoDeleteTime = 1000L*60*60*24 ;
                            break;
                        case 2:
                            autoDeleteTime = 1000L*60*60*24*2 ;
                            break;
                        case 3:
                            autoDeleteTime = 1000L*60*60*24*7 ;
                            break;
                        case 4:
                            autoDeleteTime = 1000L*60*60*24*14 ;
                            break;
                        case 5:
                            autoDeleteTime = 1000L*60*60*24*30 ;
                            break;
                    }

                    long now = System.currentTimeMillis();

                    do {
                        Call call = readCall(c);

                        if (!call.isFavorite()) {
                            // With mode 3 the limit is 1000*60*60*24*7 = 604,800,000 ms, so a call
                            // eight days old is removed and one six days old is kept. Favourites
                            // are skipped whatever their age.
                            if (autoDeleteTime != 0 && now - call.getCallAt() >= autoDeleteTime){
                                db.delete(TABLE_CALLS, COLUMN_ID + "=?", new String[]{String.valueOf(call.getId())});

                                // The recording file is removed at once, while the row deletion
                                // becomes permanent only when the loop finishes and the
                                // transaction is marked successful.
                                File file = new File(call.getFilePath());

                                if(file.exists() && file.delete()) {
                                    Logger.info("delete " + call.getFilePath());
                                }
                            }
                        }
                    } while (c.moveToNext());

                    // Reached only after every row is processed. An exception mid-loop leaves the
                    // transaction unmarked, so endTransaction rolls back all row deletions made in
                    // this pass.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (c != null) c.close();
                db.endTransaction();
            }

        } catch (Exception e) {
            // Failure to open the database closes this helper and clears the singleton, so
            // getInstance builds a new one next time.
            e.printStackTrace();
            super.close();
            instance = null ;
        }
    }

    /**
     * Runs a query with the given where clause and arguments, newest callAt first, and returns the
     * Calls whose recording file still exists. Rows whose file is missing are deleted inside the
     * same transaction, so they vanish from later queries, but those deletions commit only if the
     * whole loop completes. A null selection returns every row.
     */
    public List<Call> queryCalls(String selection, String[] selectionArgs){
        List<Call> calls = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            db.beginTransaction();
            Cursor c = null;
            try {
                c = db.query(TABLE_CALLS, null, selection, selectionArgs, null,
                        null, COLUMN_CALL_AT + " DESC");

                // An empty result skips setTransactionSuccessful, which does no harm because
                // nothing was changed.
                if (c.moveToFirst()) {
                    do {
                        Call call = readCall(c);
                        File file = new File(call.getFilePath());
                        if (file.exists())
                        calls.add(call);
                        else {
                            db.delete(TABLE_CALLS, COLUMN_ID + " = ?", new String[]{String.valueOf(call.getId())});
                        }
                    } while (c.moveToNext());

                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (c != null) c.close();
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            instance = null ;
        }

        return calls;
    }

    public List<Call> getAllCalls() {
        return queryCalls(null, null);
    }

    /**
     * Type values come from CallLog.Calls, so the type column is matched against the platform's
     * INCOMING_TYPE and OUTGOING_TYPE codes.
     */
    public List<Call> getReceivedCalls(){
        return queryCalls(COLUMN_TYPE + "=?",  new String[] {String.valueOf(CallLog.Calls.INCOMING_TYPE)} );
    }

    public List<Call> getDialedCalls(){
        return queryCalls(COLUMN_TYPE + "=?",  new String[] {String.valueOf(CallLog.Calls.OUTGOING_TYPE)} );
    }

    public List<Call> getFavoriteCalls(){
        // Matches the 1 that insertCall and updateCall write for favourites.
        return queryCalls(COLUMN_IS_FAV + "=?",  new String[] {String.valueOf(1)} );
    }

    public List<Call> getCallsByNumber(String phoneNumber){
        // This is an exact match on the stored number, so formatting differences such as spaces or
        // a country prefix do not match.
        return queryCalls(COLUMN_PHONE_NUMBER + "=?",  new String[] {phoneNumber} );
    }

    /**
     * Returns calls whose name, number or derived name contains the filter, newest first. An
     * empty, null or single-space filter gives an empty list without opening the database. Unlike
     * queryCalls, rows are returned even when their file is missing.
     */
    public List<Call> searchCalls(String filter) {


        List<Call> calls = new ArrayList<>();

        if (TextUtils.isEmpty(filter) || filter.equals(" ")){
            return calls;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        db.beginTransaction();
        Cursor c = null;
        try {

            String sql = "select * from " + TABLE_CALLS ;

            // Wraps the filter for a LIKE substring match: "ann" becomes "%ann%", which matches
            // "Joanna" because SQLite's LIKE ignores ASCII case by default. A % or _ typed by the
            // user also acts as a wildcard.
            if (filter.length() != 0)
                filter = "%" + filter + "%" ;
            sql += " where " + COLUMN_PEOPLE_NAME + " like ? or "
                    + COLUMN_PHONE_NUMBER + " like ? or "
                    + COLUMN_PEOPLE_NAME_EN + " like ? order by " + COLUMN_CALL_AT + " desc" ;

            // The same pattern is bound to all three placeholders.
            c = db.rawQuery(sql, new String[]{filter, filter, filter} );

            if (c.moveToFirst()) {
                do {
                    Call call = readCall(c);
                    calls.add(call);
                } while (c.moveToNext());

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get all calls from database");
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
        return calls;
    }

    /**
     * UPDATE
     */

    public int updateCall(Call call) {
        // Overwrites every column of the row with call's id. Returns the number of rows changed: 1
        // normally, 0 if no row has that id, and -1 on an exception.
        SQLiteDatabase db = this.getWritableDatabase();

        int rows = -1;

        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put(COLUMN_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COLUMN_PEOPLE_NAME, call.getPeopleName());
            values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.getPeopleNameEn(call.getPeopleName()));
            values.put(COLUMN_TYPE, call.getType());
            values.put(COLUMN_CALL_AT, call.getCallAt());
            values.put(COLUMN_NOTE, call.getNote());
            values.put(COLUMN_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COLUMN_FILE_PATH, call.getFilePath());
            values.put(COLUMN_FILE_DURATION, call.getFileDuration());
            values.put(COLUMN_CREATE_DAY, call.getCreatedDay());

            rows = db.update(TABLE_CALLS, values, COLUMN_ID + "=?",
                    new String[]{String.valueOf(call.getId())});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }

        return rows;
    }

    /**
     * Changes only the two name columns of one row and returns the rows changed, or -1 on an
     * exception.
     */
    public int updatePeopleName(int id, String peopleName) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = -1;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PEOPLE_NAME, peopleName);
            values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.getPeopleNameEn(peopleName));
            rows = db.update(TABLE_CALLS, values, COLUMN_ID + "=?", new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }

        return rows;
    }

    /**
     * Renames every row with this exact number, for example all past calls from one contact, and
     * returns how many rows changed. Returns -1 if the database could not be opened or the update
     * threw.
     */
    public int updatePeopleNameByNumber(String phoneNumber, String peopleName) {
        int rows = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PEOPLE_NAME, peopleName);
                values.put(COLUMN_PEOPLE_NAME_EN, CallUtils.getPeopleNameEn(peopleName));
                rows = db.update(TABLE_CALLS, values, COLUMN_PHONE_NUMBER + "=?",
                        new String[]{phoneNumber});

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rows;
    }

    /**
     * Grouping by the number column yields one entry per distinct stored number, in whatever order
     * SQLite returns the groups.
     */
    public List<String> getPhoneNumbers() {
        List<String> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_CALLS, new String[]{COLUMN_PHONE_NUMBER},
                    null, null, COLUMN_PHONE_NUMBER, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
                    } while (cursor.moveToNext());
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.endTransaction();
        }


        return list;
    }

    /**
     * Returns the name from one row with this number, chosen by SQLite since no order is given, or
     * null when the number is absent. The value comes straight from the column, without the
     * name-store overlay that readCall applies.
     */
    public String getPeopleName(String phoneNumber) {
        SQLiteDatabase db = this.getReadableDatabase();

        String peopleName = null;

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_CALLS, new String[]{COLUMN_PEOPLE_NAME},
                    COLUMN_PHONE_NUMBER + "=?", new String[]{phoneNumber}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    peopleName = cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLE_NAME));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.endTransaction();
        }


        return peopleName;
    }

    /**
     * DELETE
     * */
    public int deleteCall(Call call) {
        // Removes only the database row and leaves the recording file at call's path on disk.
        // Returns the rows deleted (0 or 1), or -1 on an exception.
        int rows = -1;

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {

            String where = COLUMN_ID + "=?";
            String[] args = new String[]{String.valueOf(call.getId())};

            rows = db.delete(TABLE_CALLS, where, args);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }


        return rows;
    }
}
