/*
 * Stores the metadata of recorded calls in a single SQLite table whose file lives in a directory
 * on external storage, reached through the synchronized getInstance singleton. Each public method
 * wraps its SQL in a transaction and turns exceptions into a fallback return such as -1, null or
 * an empty list. Every row read goes through cursorToCall, which builds a CallRecord and fills in
 * names from preferences and contacts through the weakly held context. queryCalls and
 * cleanOldRecords also prune rows as they read, and both close the helper and clear the singleton
 * if a step outside their inner try throws.
 */
package com.dallavan.callrecorder.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.CallRecorderService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabase extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "callRecorder";

    private static final String TABLE_NAME = "calls";
    private static final String COL_ID = "id";
    private static final String COL_PHONE_NUMBER = "phoneNumber";
    private static final String COL_PEOPLE_NAME = "peopleName";
    private static final String COL_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COL_TYPE = "type";
    private static final String COL_CALL_AT = "callAt";
    private static final String COL_NOTE = "note";
    private static final String COL_IS_FAV = "isFav";
    private static final String COL_FILE_PATH = "filePath";
    private static final String COL_FILE_DURATION = "fileDuration";
    private static final String COL_CREATE_DAY = "createDay";

    private static final String TAG = "DatabaseHelper";
    private static final boolean DEBUG = false;

    /**
     * Directory relative to the external storage root; getInstance and the constructor both build
     * the same full path from it, so the two must stay in step.
     */
    private static final String DB_DIR_PATH = "CallRecorder" + File.separator + ".db";

    /**
     * Shared helper returned by getInstance; the outer catch blocks in cleanOldRecords and
     * queryCalls set it back to null so the next getInstance call builds a fresh one.
     */
    private static CallDatabase _instance;

    public static synchronized CallDatabase getInstance(Context context){
        // The directory is created on every call, before the singleton check, so the path the
        // constructor hands to SQLiteOpenHelper always has an existing parent.
        File dbDirFile = new File(Environment.getExternalStorageDirectory() + File.separator + DB_DIR_PATH);
        if (!dbDirFile.exists()) {
            dbDirFile.mkdirs();
        }

        if(_instance == null){
            Logger.debug("_instance == null");
            // The application context is used so the long-lived singleton does not hold on to an
            // Activity.
            _instance = new CallDatabase(context.getApplicationContext());
        }

        return _instance;
    }

    /**
     * Held weakly so the helper does not keep the context alive; cursorToCall reads it for name
     * and contact lookups.
     */
    private WeakReference<Context> contextRef;

    public CallDatabase(Context context) {
        // The database name is a full path, so the file is opened inside the directory getInstance
        // creates rather than under a bare name.
        super(context, Environment.getExternalStorageDirectory() + File.separator + DB_DIR_PATH + File.separator + DB_NAME, null, DB_VERSION);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The id column is an INTEGER PRIMARY KEY, so SQLite assigns it when a row is inserted
            // without one, as insertCall does.
            String CREATE_CALLS_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
                    COL_ID + " INTEGER PRIMARY KEY," +
                    COL_PHONE_NUMBER + " TEXT," +
                    COL_PEOPLE_NAME + " TEXT," +
                    COL_PEOPLE_NAME_EN + " TEXT," +
                    COL_TYPE + " INTEGER," +
                    COL_CALL_AT + " LONG," +
                    COL_NOTE + " TEXT," +
                    COL_IS_FAV + " INTEGER," +
                    COL_FILE_PATH + " TEXT," +
                    COL_FILE_DURATION + " LONG," +
                    COL_CREATE_DAY + " LONG" +
                    ")";
            db.execSQL(CREATE_CALLS_TABLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == newVersion) return;

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Returns the new row id, or -1 when the insert itself reports failure or an exception is
     * thrown.
     */
    public long insertCall(CallRecord call){
        SQLiteDatabase db = this.getWritableDatabase();
        long id = -1;

        db.beginTransaction();
        try {
            // No id is put, so SQLite assigns the next one.
            ContentValues values = new ContentValues();
            values.put(COL_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COL_PEOPLE_NAME, call.getPeopleName());
            // The transliterated name is kept in its own column so searchCalls can match against
            // it as well.
            values.put(COL_PEOPLE_NAME_EN, AppUtils.transliterate(call.getPeopleName()));
            values.put(COL_TYPE, call.getType());
            values.put(COL_CALL_AT, call.getCallAt());
            values.put(COL_NOTE, call.getNote());
            // Stored as 1 or 0; cursorToCall reads it back as favourite only when the value equals
            // 1.
            values.put(COL_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COL_FILE_PATH, call.getFilePath());
            values.put(COL_FILE_DURATION, call.getFileDuration());
            values.put(COL_CREATE_DAY, call.getCreateDay());

            id = db.insert(TABLE_NAME, null, values);

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error while trying to add call to database");
            // The finally block still runs after this return and ends the transaction without
            // marking it successful, so the insert is rolled back.
            return -1;
        }
        finally {
            db.endTransaction();
        }

        return id;
    }

    /**
     * Returns the matching record, or null when nothing matches or the read fails.
     */
    public CallRecord getCallById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        CallRecord call = null;

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, COL_ID + "=?",
                    new String[] {String.valueOf(id)}, null, null, null);
            if(cursor != null) {
                // The result of moveToFirst is not checked; with no matching row the column reads
                // in cursorToCall throw, the catch runs, and call stays null.
                cursor.moveToFirst();
                call = cursorToCall(cursor);
                db.setTransactionSuccessful();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Error while trying to get call from database");
        }
        finally {
            if(cursor != null) cursor.close();
            db.endTransaction();
        }

        return call;

    }

    /**
     * Converts the row the cursor currently points at, reading every column by name, so the cursor
     * must already be positioned on a row.
     */
    private CallRecord cursorToCall(Cursor cursor){

        if(cursor == null) return null;

        CallRecord record = new CallRecord();
        record.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        String phoneNumber = cursor.getString(cursor.getColumnIndex(COL_PHONE_NUMBER));
        record.setPhoneNumber(phoneNumber);
        // Only rows whose number field holds "Incoming" or "Outgoing" use the stored name column;
        // for any other number the name comes from the name preferences keyed by that number, and
        // is null when no entry exists.
        if (phoneNumber.equals("Incoming") || phoneNumber.equals("Outgoing")) {
            record.setPeopleName(cursor.getString(cursor.getColumnIndex(COL_PEOPLE_NAME)));
        } else {
            SharedPreferences preferences = AppUtils.getNamePrefs(contextRef.get());
            record.setPeopleName(preferences.getString(record.getPhoneNumber(), null));
        }
        record.setType(cursor.getInt(cursor.getColumnIndex(COL_TYPE)));
        record.setCallAt(cursor.getLong(cursor.getColumnIndex(COL_CALL_AT)));
        record.setNote(cursor.getString(cursor.getColumnIndex(COL_NOTE)));
        record.setFavorite(cursor.getInt(cursor.getColumnIndex(COL_IS_FAV))==1);
        record.setFilePath(cursor.getString(cursor.getColumnIndex(COL_FILE_PATH)));
        record.setFileDuration(cursor.getLong(cursor.getColumnIndex(COL_FILE_DURATION)));
        // createDay is read back as a string even though insertCall and updateCall write it
        // through ContentValues.
        record.setCreateDay(cursor.getString(cursor.getColumnIndex(COL_CREATE_DAY)));

        // 5*60*1000 is 300000 ms; a call made two minutes ago gives 120000, which is below that,
        // so the record is flagged as new.
        if(System.currentTimeMillis() - record.getCallAt() < 5*60*1000) //5 min
            record.isNew = true;

        // The contact name is looked up separately for every row read, on top of the name resolved
        // above.
        record.setContactName(AppUtils.getContactName(contextRef.get(), record.getPhoneNumber()));

        return record;
    }

    /**
     * Walks every row newest first and deletes non-favourite calls older than the retention period
     * chosen in the auto_delete_record preference, along with their recording files.
     */
    public void cleanOldRecords(Context context) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, null, null, null, null,
                        null, COL_CALL_AT + " DESC");

                if(cursor.moveToFirst()) {
                    SharedPreferences prefs = AppUtils.getPreferences(context.getApplicationContext());
                    // One day is 86,400,000 ms; this default stays for setting 1 and for any value
                    // the switch does not list.
                    long timeDelete = 1000 * 60 * 60 * 24;
                    switch (prefs.getInt("auto_delete_record", 0)) {
                        case 0:
                            // Setting 0 turns pruning off: the loop still visits every row but
                            // skips each one.
                            timeDelete = 0;
                            break;
                        case 2:
                            timeDelete = 1000 * 60 * 60 * 24 * 2;
                            break;
                        case 3:
                            timeDelete = 1000 * 60 * 60 * 24 * 7;
                            break;
                        case 4:
                            timeDelete = 1000 * 60 * 60 * 24 * 14;
                            break;
                        case 5:
                            // The 30L forces long arithmetic, because 30 days is 2,592,000,000 ms,
                            // above the int maximum of 2,147,483,647; the shorter periods fit in
                            // an int, for example 14 days is 1,209,600,000 ms.
                            timeDelete = 1000 * 60 * 60 * 24 * 30L;
                            break;
                        default:
                            break;
                    }

                    long currentTime = System.currentTimeMillis();
                    do {
                        CallRecord call = cursorToCall(cursor);
                        // Favourites are never deleted here, whatever their age.
                        if (call.isFavorite() || timeDelete == 0) continue;
                        // With the 7-day setting (604,800,000 ms), a call 8 days old has an age of
                        // 691,200,000 ms and is deleted, while a 6-day-old call is kept.
                        if (currentTime - call.getCallAt() >= timeDelete) {
                            db.delete(TABLE_NAME, COL_ID + "=?", new String[]{String.valueOf(call.getId())});
                            // The recording file is removed right away; deleting a file is outside
                            // the SQL transaction.
                            File file = new File(call.getFilePath());
                            if (file.exists() && file.delete()) {
                                Logger.info("delete " + call.getFilePath());
                            }
                        }
                    } while (cursor.moveToNext());

                    // Only reached when the table had at least one row; with an empty table the
                    // transaction ends without being marked successful, which has nothing to undo.
                    db.setTransactionSuccessful();

                }

            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            }
            finally {
                if(cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when opening the database, starting or ending the transaction, or closing
            // the cursor throws; closing the helper and clearing _instance makes the next
            // getInstance call start over.
            super.close();
            _instance = null;
        }
    }

    /**
     * Returns the rows matching selection and selectionArgs, newest call first; passing null for
     * both returns every row.
     */
    public List<CallRecord> queryCalls(String selection, String[] selectionArgs) {
        List<CallRecord> calls = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, null, selection,
                        selectionArgs, null, null, COL_CALL_AT + " DESC");

                if(cursor.moveToFirst()) {
                    do {
                        CallRecord call = cursorToCall(cursor);
                        // Rows whose recording file no longer exists are deleted and left out, so
                        // every listing also prunes stale entries.
                        if (new File(call.getFilePath()).exists()) {
                            calls.add(call);
                        } else {
                            db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(call.getId())});
                        }
                    } while (cursor.moveToNext());

                    // The deletions above are committed only when the query returned at least one
                    // row, which is the only case in which any can happen.
                    db.setTransactionSuccessful();
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"Error while trying to get all calls from database");
            }
            finally {
                if(cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            _instance = null;
        }

        return calls;
    }

    public List<CallRecord> getAllCalls() {
        // Each of these getters is a fixed filter passed to queryCalls, so they inherit its
        // missing-file pruning and newest-first order.
        return queryCalls(null, null);
    }

    public List<CallRecord> getIncomingCalls() {
        return queryCalls(COL_TYPE + "=?", new String[]{String.valueOf(CallRecorderService.TYPE_INCOMING)});
    }

    public List<CallRecord> getOutgoingCalls() {
        return queryCalls(COL_TYPE + "=?", new String[]{String.valueOf(CallRecorderService.TYPE_OUTGOING)});
    }

    public List<CallRecord> getFavoriteCalls() {
        // Matches the 1 that insertCall and updateCall store for favourites.
        return queryCalls(COL_IS_FAV + "=?", new String[]{String.valueOf(1)});
    }

    public List<CallRecord> getCallsByPhoneNumber(String number) {
        // Exact match on the stored number text, with no normalisation of formatting.
        return queryCalls(COL_PHONE_NUMBER + "=?", new String[]{number});
    }

    /**
     * Substring search over the stored name, the phone number and the transliterated name, newest
     * first.
     */
    public List<CallRecord> searchCalls(String query) {
        List<CallRecord> calls = new ArrayList<>();

        // Empty input and a single space return an empty list without touching the database.
        if(TextUtils.isEmpty(query) || query.equals(" ")) {
            return calls;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        db.beginTransaction();
        Cursor cursor = null;
        try {
            if (query.length() != 0) {
                // Wrapping in % turns the LIKE into a substring match: "ann" becomes "%ann%",
                // which matches "Joanne".
                query = "%" + query + "%";
            }

            String select = "select * from " + TABLE_NAME + " where " + COL_PEOPLE_NAME + " like ?" +
                    " or " + COL_PHONE_NUMBER + " like ?" +
                    " or " + COL_PEOPLE_NAME_EN + " like ?" +
                    " order by " + COL_CALL_AT +
                    " desc";
            cursor = db.rawQuery(select, new String[]{query, query, query});

            // Unlike queryCalls, matches are returned without checking that their recording files
            // still exist.
            if(cursor.moveToFirst()) {
                do{
                    CallRecord call = cursorToCall(cursor);
                    calls.add(call);
                }while (cursor.moveToNext());

                db.setTransactionSuccessful();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Error while trying to get all calls from database");
        }
        finally {
            if(cursor != null) cursor.close();
            db.endTransaction();
        }

        return calls;
    }

    /**
     * Overwrites every column of the row with the record's id and returns the number of rows
     * changed: 0 when no row has that id, -1 when an exception is thrown.
     */
    public int updateCall(CallRecord call) {
        SQLiteDatabase db = this.getWritableDatabase();
        int ret = -1;

        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put(COL_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COL_PEOPLE_NAME, call.getPeopleName());
            // Recomputing the transliterated name keeps searchCalls consistent with the new name.
            values.put(COL_PEOPLE_NAME_EN, AppUtils.transliterate(call.getPeopleName()));
            values.put(COL_TYPE, call.getType());
            values.put(COL_CALL_AT, call.getCallAt());
            values.put(COL_NOTE, call.getNote());
            values.put(COL_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COL_FILE_PATH, call.getFilePath());
            values.put(COL_FILE_DURATION, call.getFileDuration());
            values.put(COL_CREATE_DAY, call.getCreateDay());

            ret = db.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(call.getId())});

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error while trying to update call from database");
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Changes only the name and its transliterated copy for one row; returns rows changed, or -1
     * on an exception.
     */
    public int updatePeopleName(int id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        int ret = -1;

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_PEOPLE_NAME, name);
            values.put(COL_PEOPLE_NAME_EN, AppUtils.transliterate(name));

            ret = db.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error while trying to update call from database");
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Renames every row sharing this phone number; the outer try also covers failures in opening
     * the database, returning -1 then.
     */
    public int updatePeopleNameByPhone(String number, String name) {
        int ret = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COL_PEOPLE_NAME, name);
                values.put(COL_PEOPLE_NAME_EN, AppUtils.transliterate(name));

                ret = db.update(TABLE_NAME, values, COL_PHONE_NUMBER + "=?", new String[]{number});

                db.setTransactionSuccessful();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns each distinct stored phone number once.
     */
    public List<String> getAllPhoneNumbers() {
        List<String> numbers = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{COL_PHONE_NUMBER}, null,
                    null, COL_PHONE_NUMBER, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                do{
                    String number = cursor.getString(cursor.getColumnIndex(COL_PHONE_NUMBER));
                    numbers.add(number);
                }while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
            db.endTransaction();
        }
        return numbers;
    }

    /**
     * Returns the stored name column of one row with this number, or null when there is none or
     * the read fails.
     */
    public String getPeopleName(String number) {
        String name = null;
        SQLiteDatabase db = this.getReadableDatabase();

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{COL_PEOPLE_NAME}, COL_PHONE_NUMBER + "=?",
                    new String[]{number}, null, null, null, "1");
            if(cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(COL_PEOPLE_NAME));
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(cursor != null) cursor.close();
            db.endTransaction();
        }
        return name;
    }

    /**
     * Deletes the row only; unlike cleanOldRecords it leaves the recording file on disk.
     */
    public int deleteCall(CallRecord call) {
        SQLiteDatabase db = this.getWritableDatabase();
        int ret = -1;

        db.beginTransaction();
        try {
            ret = db.delete(TABLE_NAME, COL_ID + "=?", new String[] {String.valueOf(call.getId())});

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.e(TAG,"Error while trying to update call from database");
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Same as deleteCall but keyed directly by id; returns the number of rows deleted, or -1 on an
     * exception.
     */
    public int deleteCallById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int ret = -1;

        db.beginTransaction();
        try {
            ret = db.delete(TABLE_NAME, COL_ID + "=?", new String[] {String.valueOf(id)});

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.e(TAG,"Error while trying to update call from database");
        }
        finally {
            db.endTransaction();
        }

        return ret;
    }
}
