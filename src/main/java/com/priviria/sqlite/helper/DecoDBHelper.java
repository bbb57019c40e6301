package com.priviria.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.priviria.sqlite.table.Cover;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.sqlite.table.Tag;
import com.priviria.utils.HtmlUtils;
import com.priviria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Extending SQLiteOpenHelper lets the framework run onCreate or onUpgrade, and then onOpen, the
 * first time getWritableDatabase is called on an instance.
 */
public class DecoDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only knows how to move from
     * versions 1 and 2.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * File name handed to SQLiteOpenHelper. A different name opens a different file, which would
     * then go through onCreate with no rows.
     */
    private static final String DATABASE_NAME = "decodiarydb";

    // Database var
    private static DecoDBHelper instance;
    /**
     * Shared handle set only by getInstance and reInstance. Every method that uses it throws
     * NullPointerException if neither has run yet.
     */
    private static SQLiteDatabase db;

    // Table names
    private static final String TABLE_MEMO = "memo";
    private static final String TABLE_FOLDER = "folder";
    /**
     * Link table between memos and folders. updateMemoFolder rewrites every link row of a memo to
     * one folder, and getMemoFolder takes the first joined row it finds.
     */
    private static final String TABLE_MEMO_FOLDER = "memo_folder";
    private static final String TABLE_TAG = "tag";
    private static final String TABLE_COVER = "cover";

    // Folder Table - column names
    private static final String COLUMN_FOLDER_ID = "foler_id";
    /**
     * Folder rows are keyed by the column in COLUMN_FOLDER_ID, whose text must match the name
     * already stored in existing database files, because no migration renames it.
     */
    private static final String COLUMN_FOLDER_NAME = "folder_name";
    private static final String COLUMN_FOLDER_COLOR = "folder_color";
    /**
     * getAllFolderPos casts this value to integer before sorting, while getFirstFolderPos and
     * getFolderPos use it as stored.
     */
    private static final String COLUMN_FOLDER_POSITION = "folder_position";

    // Tag Table - column names
    private static final String COLUMN_TAG_ID =  "tag_id";
    private static final String COLUMN_TAG_NAME = "tag_name";
    private static final String COLUMN_TAG_COLOR = "tag_color";
    /**
     * getAllTagPos sorts on this value as stored, without the cast that getAllFolderPos uses for
     * folders.
     */
    private static final String COLUMN_TAG_POSITION = "tag_position";

    // Memo Table - column names
    private static final String COLUMN_MEMO_ID = "memo_id";
    private static final String COLUMN_MEMO_TITLE = "memo_title";
    private static final String COLUMN_MEMO_HTML = "memo_html";
    /**
     * Plain note text, which the word searches and the note sort order work on.
     */
    private static final String COLUMN_MEMO_NOTE = "memo_note";
    /**
     * Created and edited values are passed to SQLite DATETIME, DATE and strftime, so only text
     * those functions can parse takes part in date filters and date sorting.
     */
    private static final String COLUMN_MEMO_CREATED = "memo_created";
    private static final String COLUMN_MEMO_EDITED = "memo_edited";
    /**
     * getMemoPhotos and getAllMemoPhotos split this text on ':', and fetchMemoByFilter matches
     * text colors against its start and background colors against its end.
     */
    private static final String COLUMN_MEMO_BGCOLOR = "memo_bgColor";
    private static final String COLUMN_MEMO_FAVORITE = "memo_favorite";
    /**
     * getAllFontList and fetchMemoByFilter treat NULL, '' and 'Default' here as the same default
     * font choice.
     */
    private static final String COLUMN_MEMO_FONT = "memo_font";
    /**
     * Holds 0 or 1. Most reads keep only rows where it is 0, and getAllMemoTrashed reads the rows
     * where it is 1.
     */
    private static final String COLUMN_MEMO_TRASHED = "memo_trashed";
    private static final String COLUMN_MEMO_TAG = "memo_tag";
    /**
     * Scratch table that onUpgrade uses only while moving from version 1; it is dropped before
     * onUpgrade returns.
     */
    private static final String TEMP_TABLE_MEMO_FONT = "temp_memo_font";

    // Memo_Folder Table - column names
    private static final String KEY_MEMO_FOLDER_ID = "key_memo_folder_id";
    /**
     * Together with KEY_FOLDER_ID, this links one memo id to one folder id. No constraint stops
     * two link rows for the same memo.
     */
    private static final String KEY_MEMO_ID = "key_memo_id";
    private static final String KEY_FOLDER_ID = "key_folder_id";

    // Cover Table - column names
    private static final String COLUMN_COVER_ID = "cover_id";
    /**
     * Cover avatar value. getAllImageList puts every non-empty one ahead of the memo image names.
     */
    private static final String COLUMN_COVER_AVATAR = "cover_avatar";
    private static final String COLUMN_COVER_NAME = "cover_name";

    // Table Create Statements
    // Folder table create statement
    private static final String CREATE_TABLE_FOLDER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_FOLDER + "(" + COLUMN_FOLDER_ID + " INTEGER PRIMARY KEY,"+ COLUMN_FOLDER_NAME + " TEXT," + COLUMN_FOLDER_COLOR
            + " TEXT," + COLUMN_FOLDER_POSITION + " INTEGER)";

    // Create initial tag table
    private static final String CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS "
            + TABLE_TAG + "(" + COLUMN_TAG_ID + " INTEGER PRIMARY KEY,"+ COLUMN_TAG_NAME + " TEXT," + COLUMN_TAG_COLOR
            + " TEXT," + COLUMN_TAG_POSITION + " INTEGER)";

    // Memo table create statement
    private static final String CREATE_TABLE_MEMO = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MEMO + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY,"+ COLUMN_MEMO_TITLE + " TEXT," + COLUMN_MEMO_HTML + " TEXT," + COLUMN_MEMO_NOTE
            + " TEXT," + COLUMN_MEMO_CREATED + " TEXT," + COLUMN_MEMO_EDITED + " TEXT," + COLUMN_MEMO_BGCOLOR + " TEXT," + COLUMN_MEMO_FAVORITE
            + " INTEGER," + COLUMN_MEMO_TRASHED + " INTEGER)";

    /**
     * Version-3 memo layout (the version-2 one plus memo_tag), and the only memo layout onCreate
     * builds. onUpgrade copies rows into this column order by position, so reordering these
     * columns requires changing that migration to match.
     */
    private static final String CREATE_TABLE_MEMO_02 = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MEMO + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY,"+ COLUMN_MEMO_HTML + " TEXT," + COLUMN_MEMO_NOTE + " TEXT," + COLUMN_MEMO_CREATED
            + " TEXT," + COLUMN_MEMO_EDITED + " TEXT," + COLUMN_MEMO_BGCOLOR + " TEXT," + COLUMN_MEMO_FONT + " TEXT," + COLUMN_MEMO_FAVORITE
            + " INTEGER," + COLUMN_MEMO_TRASHED + " INTEGER," + COLUMN_MEMO_TAG + " TEXT)";

    // Memo-Folder table create statement
    private static final String CREATE_TABLE_MEMO_FOLDER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MEMO_FOLDER + "(" + KEY_MEMO_FOLDER_ID + " INTEGER PRIMARY KEY,"+ KEY_MEMO_ID + " INTEGER," + KEY_FOLDER_ID + " INTEGER" + ")";

    // Cover table create statement
    private static final String CREATE_TABLE_COVER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_COVER + "(" + COLUMN_COVER_ID + " INTEGER PRIMARY KEY,"+ COLUMN_COVER_AVATAR + " TEXT," + COLUMN_COVER_NAME + " TEXT" + ")";

    /**
     * Creates the helper and opens the writable handle only on the first call; later calls return
     * the same helper and ignore the context they pass in.
     */
    public static DecoDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DecoDBHelper(context);
            // Opening here runs onCreate or onUpgrade and then onOpen, so the schema is current
            // before any query method touches db.
            db = instance.getWritableDatabase();
        }
        return instance;
    }

    /**
     * Closes the shared handle and builds a new helper and handle, so the schema callbacks run
     * again against whatever file is at the database path at that moment.
     */
    public static DecoDBHelper reInstance(Context context) {
        if (instance != null) {
            // The old handle is closed before the reference is replaced, so cursors still open on
            // it stop working from this point on.
            db.close();
            instance = null;
        }
        instance = new DecoDBHelper(context);
        db = instance.getWritableDatabase();
        return instance;
    }

    /**
     * Path of the file behind the shared handle. It throws NullPointerException before getInstance
     * or reInstance has run.
     */
    public static String getDatabasePath() {
        return db.getPath();
    }

    /**
     * The constructor is public, but the query methods on any instance still use the static db
     * handle, not a handle of their own.
     */
    public DecoDBHelper(Context context) {
        // A null cursor factory means SQLiteDatabase's default cursors. DATABASE_VERSION is the
        // number SQLiteOpenHelper compares with the version stored in the file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema version yet. Each table is
     * dropped before it is created, so the result always has the version-3 layout and any rows
     * already there are discarded. getColumnMemo reads memo_font by name and needs that layout.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_MEMO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMO_FOLDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COVER);

        // Create tables again
        db.execSQL(CREATE_TABLE_MEMO_02);
        // The tables declare no foreign keys, so the order in which they are created makes no
        // difference.
        db.execSQL(CREATE_TABLE_FOLDER);
        db.execSQL(CREATE_TABLE_MEMO_FOLDER);
        db.execSQL(CREATE_TABLE_TAG);
        db.execSQL(CREATE_TABLE_COVER);

    }

    /**
     * Runs on every open, after any onCreate or onUpgrade has finished.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // With write-ahead logging off, SQLite uses its rollback journal, so committed changes
        // live in the main file at getDatabasePath() and not in a separate -wal file.
        db.disableWriteAheadLogging();
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction. If any statement throws, every step rolls
     * back and the stored version stays at olderVersion, so the next open tries the whole upgrade
     * again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int olderVersion, int newerVersion) {
        // The memo table is rebuilt through a temporary copy so memo_font sits between
        // memo_bgColor and memo_favorite, matching CREATE_TABLE_MEMO_02. Both INSERT ... SELECT
        // statements below are positional, so the selected columns must stay in the target table's
        // column order. Existing memos get '' as their font, and memo_title is not copied, so it
        // does not survive the upgrade. Only olderVersion 1 gets this rebuild; versions 1 and 2
        // then get the memo_tag column.
        if (olderVersion == 1) {
            // create temporary memo table without 'memo_font'
            db.execSQL("CREATE TABLE " + TEMP_TABLE_MEMO_FONT + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY, " + COLUMN_MEMO_HTML + " TEXT, " + COLUMN_MEMO_NOTE + " TEXT, " + COLUMN_MEMO_CREATED
            + " TEXT, " + COLUMN_MEMO_EDITED + " TEXT, " + COLUMN_MEMO_BGCOLOR + " TEXT, " + COLUMN_MEMO_FAVORITE
            + " INTEGER, " + COLUMN_MEMO_TRASHED + " INTEGER)");

            // save data in temporary table
            db.execSQL("INSERT INTO " +TEMP_TABLE_MEMO_FONT + " SELECT " + COLUMN_MEMO_ID + ", " + COLUMN_MEMO_HTML + ", " + COLUMN_MEMO_NOTE
            + ", " + COLUMN_MEMO_CREATED + ", " + COLUMN_MEMO_EDITED + ", " + COLUMN_MEMO_BGCOLOR
            + ", " + COLUMN_MEMO_FAVORITE + ", " + COLUMN_MEMO_TRASHED + " FROM " + TABLE_MEMO);

            // previous db drop
            db.execSQL("DROP TABLE "+TABLE_MEMO);

            // create new memo table with 'memo_font'
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_MEMO + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY,"+ COLUMN_MEMO_HTML + " TEXT," + COLUMN_MEMO_NOTE + " TEXT," + COLUMN_MEMO_CREATED
                    + " TEXT," + COLUMN_MEMO_EDITED + " TEXT," + COLUMN_MEMO_BGCOLOR + " TEXT," + COLUMN_MEMO_FONT + " TEXT," + COLUMN_MEMO_FAVORITE
                    + " INTEGER," + COLUMN_MEMO_TRASHED + " INTEGER)");

            // insert data temp Table to memo
            db.execSQL("INSERT INTO " + TABLE_MEMO+ " SELECT " + COLUMN_MEMO_ID + ", " + COLUMN_MEMO_HTML + ", " + COLUMN_MEMO_NOTE
                    + ", " + COLUMN_MEMO_CREATED + ", " + COLUMN_MEMO_EDITED + ", " + COLUMN_MEMO_BGCOLOR + ", " + " '', "
                    + COLUMN_MEMO_FAVORITE + ", " + COLUMN_MEMO_TRASHED + " FROM " + TEMP_TABLE_MEMO_FONT);

            // Dropping the scratch table at the end keeps its plain CREATE TABLE from failing if
            // this path ever runs again.
            db.execSQL("DROP TABLE " + TEMP_TABLE_MEMO_FONT);
        }
        // From version 1 or 2 the memo table gains memo_tag here. From version 1 that happens
        // right after the rebuild above, so the ALTER works on the new table.
        if (olderVersion < 3) {
            // ADD COLUMN appends memo_tag as the last column, the same place CREATE_TABLE_MEMO_02
            // gives it. Existing rows get NULL there, which getAllMemoTag skips just as it skips
            // ''.
            db.execSQL("ALTER TABLE " + TABLE_MEMO + " ADD COLUMN " + COLUMN_MEMO_TAG + " TEXT");
        }
    }

    /////////////////////////////////////////
    // Fields for table query
    private static ContentValues setValuesMemo(Memo memo) {
        // memo_id and memo_tag are never put here. An insert therefore gets its id from SQLite and
        // starts with a NULL memo_tag, and an update leaves both columns unchanged.
        ContentValues values = new ContentValues();
        values.put(COLUMN_MEMO_HTML, memo.getHtml());
        values.put(COLUMN_MEMO_NOTE, memo.getNote());
        values.put(COLUMN_MEMO_CREATED, memo.getCreated());
        values.put(COLUMN_MEMO_EDITED, memo.getEdited());
        values.put(COLUMN_MEMO_BGCOLOR, memo.getBgColor());
        values.put(COLUMN_MEMO_FONT, memo.getFont());
        values.put(COLUMN_MEMO_FAVORITE, memo.getFavorite());
        values.put(COLUMN_MEMO_TRASHED, memo.getTrashed());
        return values;
    }

    /**
     * Looks up every column by name, so it works on the plain memo SELECT * and on the joins with
     * memo_folder, whose column names do not overlap with the memo columns. memo_tag and
     * memo_title are not read into the Memo.
     */
    private static Memo getColumnMemo(Cursor c) {
        Memo memo = new Memo();
        memo.setId(c.getInt(c.getColumnIndex(COLUMN_MEMO_ID)));
        memo.setHtml(c.getString(c.getColumnIndex(COLUMN_MEMO_HTML)));
        memo.setNote(c.getString(c.getColumnIndex(COLUMN_MEMO_NOTE)));
        memo.setCreated(c.getString(c.getColumnIndex(COLUMN_MEMO_CREATED)));
        memo.setEdited(c.getString(c.getColumnIndex(COLUMN_MEMO_EDITED)));
        memo.setBgColor(c.getString(c.getColumnIndex(COLUMN_MEMO_BGCOLOR)));
        memo.setFont(c.getString(c.getColumnIndex(COLUMN_MEMO_FONT)));
        memo.setFavorite(c.getInt(c.getColumnIndex(COLUMN_MEMO_FAVORITE)));
        memo.setTrashed(c.getInt(c.getColumnIndex(COLUMN_MEMO_TRASHED)));
        return memo;
    }

    // type: 1 = created date, 2 = note text, otherwise edited date; Dir: 0 = ascending
    private static String getListOrder(int type, int Dir) {
        // Builds the ORDER BY body for memo lists. When Utils.isFavorite() is on, memos with
        // memo_favorite = 1 come first whichever way Dir points. Date sorts break ties by memo_id
        // in the same direction, and so do notes, which sort case-insensitively. DATETIME() yields
        // NULL for text it cannot parse, and NULLs sort first in ascending order.
        String dir, orderStr;
        // Builds the same ORDER BY text that getOrder(int, int) builds, plus the optional
        // favorites prefix.
        if (Utils.isFavorite()) {
            orderStr = "CASE WHEN "+COLUMN_MEMO_FAVORITE+" = 1 THEN 1 ELSE 2 END, ";
        } else {
            orderStr = "";
        }
        // Only 0 gives ascending order; 1, -1 or any other value gives descending.
        if (Dir == 0) {
            dir = "ASC, "+COLUMN_MEMO_ID+" ASC";
        } else {
            dir = "DESC, "+COLUMN_MEMO_ID+" DESC";
        }
        // For example, with favorites on, type 1 and Dir 0 give "CASE WHEN memo_favorite = 1 THEN
        // 1 ELSE 2 END, DATETIME(memo_created) ASC, memo_id ASC".
        switch (type) {
            case 1:
                orderStr +="DATETIME(" + COLUMN_MEMO_CREATED +")" + " " + dir;
                break;
            case 2:
                orderStr +=COLUMN_MEMO_NOTE + " COLLATE NOCASE " + dir;
                break;
            default:
                orderStr +="DATETIME(" + COLUMN_MEMO_EDITED +")" + " " + dir;
        }
        return orderStr;
    }

    // type: 1 = created date, 2 = note text, otherwise edited date; Dir: 0 = ascending
    private static String getOrder(int type, int Dir) {
        // Same rules as getListOrder but without the favorites prefix, so callers that add their
        // own favorites CASE do not get it twice.
        String dir;
        if (Dir == 0) {
            dir = "ASC, "+COLUMN_MEMO_ID+" ASC";
        } else {
            dir = "DESC, "+COLUMN_MEMO_ID+" DESC";
        }
        // For example, type 2 with Dir 1 returns "memo_note COLLATE NOCASE DESC, memo_id DESC",
        // and type 7 with Dir 0 falls to the edited date, ascending.
        switch (type) {
            case 1:
                return "DATETIME(" + COLUMN_MEMO_CREATED +")" + " " + dir;
            case 2:
                return COLUMN_MEMO_NOTE + " COLLATE NOCASE " + dir;
            default:
                return "DATETIME(" + COLUMN_MEMO_EDITED +")" + " " + dir;
        }
    }

    ////////////////////////////////////////////////////
    //memo table queries
    public long CreateMemo(Memo m, long folderId) {
        //insert on data to memo table
        ContentValues values = setValuesMemo(m);
        // On success insert returns the new row id; on failure it returns -1, and that value is
        // still passed to createMemoFolder and returned.
        long memo_id = db.insert(TABLE_MEMO, null, values);

        //associate on relation between memo table and folder table
        createMemoFolder(memo_id, folderId);
        return  memo_id;
    }

    public boolean updateMemo(Memo m, long folderId) {
        ContentValues values = setValuesMemo(m);
        long memo_id = m.getId();
        // The update matches on the Memo's id, so a Memo whose id is not in the table changes
        // nothing and the method returns false.
        int result = db.update(TABLE_MEMO, values, COLUMN_MEMO_ID + " = ?", new String[]{String.valueOf(memo_id)});

        //update relation and attach relation record to new foder
        updateMemoFolder(memo_id, folderId);
        return (result != 0);
    }

    /**
     * This overload updates the memo columns only and leaves the folder link as it was.
     */
    public boolean updateMemo(Memo m) {
        ContentValues values = setValuesMemo(m);
        long memo_id = m.getId();
        int result = db.update(TABLE_MEMO, values, COLUMN_MEMO_ID + " = ?", new String[]{String.valueOf(memo_id)});
        return (result != 0);
    }

    public boolean deleteMemo(Memo m) {
        long memo_id = m.getId();
        // Removes the row outright, unlike moving it to the trash, which is the memo_trashed flag
        // written through setValuesMemo.
        int result = db.delete(TABLE_MEMO, COLUMN_MEMO_ID+" = ?", new String[] {String.valueOf(memo_id)});
        // The link rows are deleted whether or not a memo row was removed; the return value
        // reflects only the memo delete.
        deleteMemoFolder(memo_id);
        return (result != 0);
    }

    public Memo getMemo(long id) {
        // The id is a long written straight into the SQL, so no quoting is involved. Trashed memos
        // are found too.
        String queryMemo = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_ID + " = " + id;
        Cursor c = db.rawQuery(queryMemo, null);
        Memo m = null;
        if(c != null && c.moveToFirst()){
            m = getColumnMemo(c);
        }
        if(c!=null){
            c.close();
        }
        // Returns null when no row has that id.
        return m;
    }

    public ArrayList<Memo> getAllMemoList(int Type, int Dir) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        // Every memo whose memo_trashed is 0, in the order getListOrder gives for Type and Dir.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + getListOrder(Type, Dir);
        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getAllMemoList(int Type, int Dir, ArrayList<Integer> folders) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getListOrder(Type, Dir);
        StringBuilder gorupOr = new StringBuilder();
        int cnt = 0;
        // For folders [2, 5] this builds "(key_folder_id = 2) OR (key_folder_id = 5)". With an
        // empty list the WHERE becomes "()", which SQLite rejects, so rawQuery throws.
        for(int fid : folders) {
            if (cnt > 0) {
                gorupOr.append(" OR ");
            }
            gorupOr.append("(");
            gorupOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            gorupOr.append(")");
            cnt++;
        }

        String selectMemosQuery = "SELECT "
                + " * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE (" + gorupOr + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + orderStr;
        Cursor c = db.rawQuery(selectMemosQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }

        c.close();
        return ms;
    }

    /**
     * sortType is passed to getOrder(int) as its sort key (1 created, 2 note, otherwise edited), always
     * newest first, with at most 100 rows.
     */
    public ArrayList<Memo> getAllMemoLimit(int sortType) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        // Calls the one-argument getOrder, the instance method near the end of the class, not the
        // two-argument helper; LIMIT keeps the first 100 rows of that order.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + getOrder(sortType) + " LIMIT 100";
        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    /**
     * mDate must be year, dash, two-digit zero-padded month, because it is compared with
     * strftime('%Y-%m', ...) output. A stored date that strftime cannot parse gives NULL and never
     * matches.
     */
    public ArrayList<Memo> getMonthlyMemoList(String mDate, int Type, int Dir) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getListOrder(Type, Dir);
        String dateStr; //year + "-" + month
        // Type 1 filters by created month and any other Type by edited month. Type 2 therefore
        // sorts by note text but filters by the edited month.
        if (Type != 1) {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_EDITED+") = ?";
        } else {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_CREATED+") = ?";
        }
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + dateStr + " AND " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + orderStr;
        Cursor c = db.rawQuery(selectMemoQuery, new String[]{mDate});

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    /**
     * Same month filter as the three-argument version, narrowed to memos linked to any of the
     * given folders through memo_folder.
     */
    public ArrayList<Memo> getMonthlyMemoList(String mDate, int Type, int Dir, ArrayList<Integer> folders) {
        ArrayList<Memo> memoList = new ArrayList<Memo>();
        String orderStr = getListOrder(Type, Dir);
        String dateStr; //year + "-" + month
        if (Type != 1) {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_EDITED+") = ?";
        } else {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_CREATED+") = ?";
        }
        // Folder Filtering
        StringBuilder foldersOr = new StringBuilder();
        int cnt = 0;
        // The folder ids go straight into the SQL as integers, and an empty list leaves "()" in
        // the WHERE, which makes rawQuery throw.
        for(int fid : folders) {
            if (cnt > 0) {
                foldersOr.append(" OR ");
            }
            foldersOr.append("(");
            foldersOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            foldersOr.append(")");
            cnt++;
        }
        String selectMemoFolderQuery = "SELECT"
                + " * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + dateStr + " AND " + "(" + foldersOr + ")"
                +" AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + orderStr;

        // Only one placeholder exists, the month, so the single bound argument lines up with it.
        Cursor c = db.rawQuery(selectMemoFolderQuery, new String[]{mDate});

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                memoList.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return memoList;
    }

    public ArrayList<Memo> getMonthlyMemoList(String mDate, int Type, int Dir, boolean isFavor) {
        // Without the favorite flag this is exactly the non-favorite overload; with it, only rows
        // where memo_favorite is 1 are kept.
        if (!isFavor) return getMonthlyMemoList(mDate, Type, Dir);

        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getListOrder(Type, Dir);
        String dateStr;
        // The test is written the other way round from the overloads above, but it picks the same
        // column: created for Type 1, edited otherwise.
        if (Type == 1) {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_CREATED+") = ?";
        } else {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_EDITED+") = ?";
        }

        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + dateStr
                + " AND " + COLUMN_MEMO_FAVORITE + " = " + 1
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY " + orderStr;
        Cursor c = db.rawQuery(selectMemoQuery, new String[]{mDate});
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getMonthlyMemoList(String mDate, int Type, int Dir, ArrayList<Integer> folders, boolean isFavor) {
        // Falls back to the folder overload without a favorite filter; otherwise the folder chain
        // and memo_favorite = 1 are both required.
        if (!isFavor) return getMonthlyMemoList(mDate, Type, Dir, folders);

        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getListOrder(Type, Dir);
        String dateStr;

        if (Type == 1) {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_CREATED+") = ?";
        } else {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_EDITED+") = ?";
        }

        // Folder Filtering
        StringBuilder foldersOr = new StringBuilder();
        int cnt = 0;
        for(int fid : folders) {
            if (cnt > 0) {
                foldersOr.append(" OR ");
            }
            foldersOr.append("(");
            foldersOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            foldersOr.append(")");
            cnt++;
        }

        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + dateStr + " AND " + "(" + foldersOr + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_FAVORITE + " = " + 1
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY " + orderStr;

        Cursor c = db.rawQuery(selectMemoQuery, new String[]{mDate});
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getAllMemoList(int Type, int Dir, boolean isFavor) {
        // Delegates when isFavor is false; otherwise it returns only favorites among the
        // non-trashed memos, still ordered by getListOrder.
        if (!isFavor) return getAllMemoList(Type, Dir);

        ArrayList<Memo> ms = new ArrayList<Memo>();
        String selectMemosQuery = "SELECT"
                + " * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + getListOrder(Type, Dir);

        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getAllMemoList(int Type, int Dir, ArrayList<Integer> folders, boolean isFavor) {
        // Same delegation as above, adding the folder join and the favorite condition together.
        if (!isFavor) return getAllMemoList(Type, Dir, folders);

        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getListOrder(Type, Dir);

        StringBuilder foldersOr = new StringBuilder();
        int cnt = 0;
        for(int fid : folders) {
            if (cnt > 0) {
                foldersOr.append(" OR ");
            }
            foldersOr.append("(");
            foldersOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            foldersOr.append(")");
            cnt++;
        }
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " tm" + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE (" + foldersOr + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_FAVORITE + " = 1"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + orderStr;
        Cursor c = db.rawQuery(selectMemosQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }

        c.close();
        return ms;
    }

    public ArrayList<String> getMemoPhotos(long id) {
        // Only a non-trashed memo with this id is read, so a trashed or missing id gives an empty
        // list.
        String queryMemo = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_ID + " = " + id + " AND " + COLUMN_MEMO_TRASHED + " = " + 0;
        Cursor c = db.rawQuery(queryMemo, null);
        Memo m = null;
        if (c != null && c.moveToFirst()) {
            m = getColumnMemo(c);
        }

        if (c != null) {
            c.close();
        }

        ArrayList<String> photoList = new ArrayList<>();
        // Java split drops trailing empty pieces and keeps leading ones: "a:b" gives [a, b],
        // "a:b:" gives [a, b], and ":a" gives ["", a]. NULL or empty text adds nothing.
        if (m != null && !TextUtils.isEmpty(m.getBgColor())) {
            Collections.addAll(photoList, m.getBgColor().split(":"));
        }

        return photoList;
    }

    /**
     * Every live memo's non-null memo_bgColor is split on ':' and the pieces are appended in sort
     * order. sortType selects getOrder(int)'s sort key.
     */
    public ArrayList<String> getAllMemoPhotos(int Type, int sortType) {
        ArrayList<String> memoList = new ArrayList<String>();
        String orderStr;

        String selectImageQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0;

        // Type 1 puts favorites first
        if (Type == 1) {
            orderStr = " ORDER BY CASE WHEN "+COLUMN_MEMO_FAVORITE+" = 1 THEN 1 ELSE 2 END, ";
        } else {
            orderStr = " ORDER BY ";
        }
        orderStr += getOrder(sortType);
        selectImageQuery += orderStr;

        Cursor c = db.rawQuery(selectImageQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                String image = m.getBgColor();
                memoList.add(image);
            } while (c.moveToNext());
        }
        c.close();
        ArrayList<String> photos = new ArrayList<>();
        // NULL values are skipped, but an empty string splits to one empty piece, so it adds "" to
        // the result.
        for (String bgColor : memoList) {
            if (bgColor != null) Collections.addAll(photos, bgColor.split(":"));
        }
        return photos;
    }

    public ArrayList<Memo> getAllMemoTrashed() {
        ArrayList<Memo> memoList = new ArrayList<Memo>();
        // Only trashed memos, most recently edited first, ties broken by the higher memo_id first.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TRASHED + " = 1" + " ORDER BY " + "DATETIME(" + COLUMN_MEMO_EDITED +") DESC, memo_id DESC";
        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                memoList.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return memoList;
    }

    public ArrayList<Memo> getAllMemoTag() {
        ArrayList<Memo> memoList = new ArrayList<Memo>();
        // 태그가 있는 메모 목록 조회
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TAG + " IS NOT NULL AND " + COLUMN_MEMO_TAG + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + "DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, memo_id ASC";
        Cursor c = db.rawQuery(selectMemosQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                memoList.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return memoList;
    }

    public ArrayList<Memo> fetchMemobyTag(String tagName) {
        // Returns null, not an empty list, when tagName is null or empty.
        if (TextUtils.isEmpty(tagName))
            return null;

        ArrayList<Memo> memoList = new ArrayList<>();
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TAG + " like '%" + tagName.replace("'", "''") + "%' "
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC";
        // Reads through this helper's getReadableDatabase() and not through the static db handle.
        Cursor c = this.getReadableDatabase().rawQuery(selectMemoQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(c);
                memoList.add(memo);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        return memoList;
    }

    public ArrayList<Memo> fetchAllMemoByTags(ArrayList<String> tags, int sortType) {
        StringBuilder tagBuilder = new StringBuilder();
        String tag;
        for (int i = 0; i < tags.size(); i++) {
            tag = tags.get(i).replace("'", "''");
            if (i != tags.size() - 1) {
                tagBuilder.append(COLUMN_MEMO_TAG + " like '%"+"\u2015"+tag+"\u2015"+"%' AND ");
            } else {
                tagBuilder.append(COLUMN_MEMO_TAG + " like '%"+"\u2015"+tag+"\u2015"+"%'");
            }
        }
        String orderBy = getOrder(sortType);
        ArrayList<Memo> memoList = new ArrayList<Memo>();
        // An empty tag list leaves "WHERE  AND", which SQLite rejects, so rawQuery throws.
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + tagBuilder.toString()
                + " AND " + COLUMN_MEMO_TRASHED + " = 0 "
                + " ORDER BY " + orderBy;
        Cursor c = db.rawQuery(selectMemoQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                memoList.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return memoList;
    }

    public int getMonthAllTagCount(String monthStr, int orderType) {
        int count = 0;
        // COUNT(*) always yields exactly one row, so the ORDER BY built from orderType does not
        // change the number returned.
        String orderBy = getOrder(orderType);
        // 태그가 있는 메모 목록 조회
        String selectMemoQuery = "SELECT COUNT(*) FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TAG + " IS NOT NULL AND " + COLUMN_MEMO_TAG + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0 AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = ?"
                + " ORDER BY " + orderBy;
        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{monthStr});
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getMonthTagCount(ArrayList<String> tags, String monthStr, int orderType) {
        int count = 0;
        StringBuilder tagBuilder = new StringBuilder();
        String tag;
        for (int i = 0; i < tags.size(); i++) {
            tag = tags.get(i).replace("'", "''");
            if (i != tags.size() - 1) {
                tagBuilder.append(COLUMN_MEMO_TAG + " like '%" + "\u2015" + tag + "\u2015" + "%' AND ");
            } else {
                tagBuilder.append(COLUMN_MEMO_TAG + " like '%" + "\u2015" + tag + "\u2015" + "%'");
            }
        }
        String orderBy = getOrder(orderType);
        String selectMemoQuery = "SELECT COUNT(*) FROM " + TABLE_MEMO + " WHERE " + tagBuilder.toString()
                + " AND " + COLUMN_MEMO_TRASHED + " = 0 AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = ?"
                + " ORDER BY " + orderBy;
        // The month is the only placeholder; the tag values are inlined with their quotes doubled.
        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{monthStr});
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void replaceTagName(String oldTagName, String newTagName) {
        // Both names are inlined as SQL string literals, so single quotes are doubled first.
        oldTagName = oldTagName.replace("'", "''");
        newTagName = newTagName.replace("'", "''");
        // SQL replace() swaps every occurrence of the old text inside memo_tag, and the WHERE
        // touches only rows whose tag text contains it somewhere.
        String updateQuery = "UPDATE " + TABLE_MEMO + " SET " + COLUMN_MEMO_TAG + " = replace(" + COLUMN_MEMO_TAG + "," + "'" + oldTagName + "', '" + newTagName + "')" + " WHERE " + COLUMN_MEMO_TAG + " like '%" + oldTagName + "%'";
        db.execSQL(updateQuery);
    }

    public void replaceSeparator(String separator) {
        // Only rows whose whole memo_tag equals the separator change, and replace() turns them
        // into ''. Any row holding other text next to the separator is left untouched.
        String updateQuery = "UPDATE " + TABLE_MEMO + " SET " + COLUMN_MEMO_TAG + " = replace(" + COLUMN_MEMO_TAG + ", ?, '')" + " WHERE " + COLUMN_MEMO_TAG + " = ?";
        db.execSQL(updateQuery, new Object[]{separator, separator});
    }

    public int getMonthMemoCount(String dateStr, int dataOrder) {
        String condition;
        int count = 0;
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0 AND ";
        // dataOrder 1 counts by created month and any other value by edited month, the same choice
        // getMonthlyMemoList makes from Type.
        if (dataOrder != 1) {
            condition = "strftime('%Y-%m', "+COLUMN_MEMO_EDITED+") = ?";
        } else {
            condition = "strftime('%Y-%m', "+COLUMN_MEMO_CREATED+") = ?";
        }
        query += condition;
        // COUNT(*) returns a single row even when nothing matches, so moveToFirst always succeeds
        // and the count can be 0.
        Cursor cursor = db.rawQuery(query, new String[]{dateStr});
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getAllMemoCount() {
        int count = 0;
        // Counts every memo not in the trash.
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getAllMemoTrashedCount() {
        int count = 0;
        // Counts only trashed memos, the same set getAllMemoTrashed lists.
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 1";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }
    /////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////
    // folder control
    public long CreateFolder(Folder f) {
        ContentValues values = setValuesFolder(f);
        // No id is put in the values, so SQLite assigns one; the result is that id, or -1 if the
        // insert fails.
        long folder_id = db.insert(TABLE_FOLDER, null, values);
        return  folder_id;
    }

    public boolean updateFolder(Folder f) {
        ContentValues values = setValuesFolder(f);
        int result = db.update(TABLE_FOLDER, values, COLUMN_FOLDER_ID + " = ?", new String[]{String.valueOf(f.getId())});
        return (result != 0);
    }

    public boolean deleteFolder(Folder f) {
        long fid = f.getId();
        // Only the folder row is removed. Link rows naming its id remain, and getMemoFolder for
        // those memos falls back to folder 1.
        int result = db.delete(TABLE_FOLDER, COLUMN_FOLDER_ID+" = ?", new String[] {String.valueOf(fid)});
        return (result != 0);
    }

    public ArrayList<Folder> getAllFolder() {
        ArrayList<Folder> fs = new ArrayList<Folder>();
        // No ORDER BY, so the order is whatever SQLite returns; getAllFolderPos gives a defined
        // order.
        String selectFoldersQuery = "SELECT * FROM " + TABLE_FOLDER;
        Cursor c = db.rawQuery(selectFoldersQuery, null);
        if (c.moveToFirst()) {
            do {
                Folder f = getColumnFolder(c);
                fs.add(f);
            } while (c.moveToNext());
        }

        c.close();
        return fs;
    }

    public ArrayList<Folder> getAllFolderPos() {
        ArrayList<Folder> fs = new ArrayList<Folder>();
        // The cast makes positions stored as text sort as numbers, and equal positions fall back
        // to the lower folder id first.
        String selectFoldersQuery = "SELECT * FROM " + TABLE_FOLDER + " ORDER BY CAST(" + COLUMN_FOLDER_POSITION +" as integer) ASC, " + COLUMN_FOLDER_ID + " ASC";
        Cursor c = db.rawQuery(selectFoldersQuery, null);
        if (c.moveToFirst()) {
            do {
                Folder f = getColumnFolder(c);
                fs.add(f);
            } while (c.moveToNext());
        }

        c.close();
        return fs;
    }
    public Folder getFolder(long id) {
        // Returns null when no folder has this id.
        String queryStr = "SELECT * FROM " + TABLE_FOLDER + " WHERE " + COLUMN_FOLDER_ID + " = " + id;
        Cursor c = db.rawQuery(queryStr, null);
        Folder f = null;
        if(c != null && c.moveToFirst()){
            f = getColumnFolder(c);
        }

        if(c!=null){
            c.close();
        }
        return f;
    }
    public Folder getFolderPos(int pos) {
        // When several folders share a position, the query has no ORDER BY, so which one is
        // returned is whatever SQLite gives first.
        String queryStr = "SELECT * FROM " + TABLE_FOLDER + " WHERE " + COLUMN_FOLDER_POSITION + " = " + pos;
        Cursor c = db.rawQuery(queryStr, null);
        Folder f = null;
        if(c != null && c.moveToFirst()){
            f = getColumnFolder(c);
        }

        if(c!=null){
            c.close();
        }
        return f;
    }

    public Folder getFirstFolderPos() {
        ArrayList<Folder> fs = new ArrayList<Folder>();
        // Sorts on the position as stored without a cast, then by folder id, and keeps one row.
        String queryStr = "SELECT * FROM " + TABLE_FOLDER + " ORDER BY " + COLUMN_FOLDER_POSITION + " ASC, " + COLUMN_FOLDER_ID + " ASC LIMIT 1";
        Cursor c = db.rawQuery(queryStr, null);
        if (c.moveToFirst()) {
            do {
                Folder f = getColumnFolder(c);
                fs.add(f);
            } while (c.moveToNext());
        }

        c.close();
        // An empty folder table leaves the list empty, and get(0) then throws
        // IndexOutOfBoundsException.
        return fs.get(0);
    }

    public int getAllFolderCount() {
        int count = 0;
        String query = "SELECT COUNT(*) FROM " + TABLE_FOLDER;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The folder id is never put here, so updateFolder never changes it and CreateFolder gets one
     * from SQLite.
     */
    private static ContentValues setValuesFolder(Folder f) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FOLDER_NAME, f.getName());
        values.put(COLUMN_FOLDER_COLOR, f.getColor());
        values.put(COLUMN_FOLDER_POSITION, f.getPosition());
        return values;
    }

    /**
     * Reads by column name, which also works for getMemoFolder's join because folder and
     * memo_folder column names do not overlap.
     */
    private static Folder getColumnFolder(Cursor c) {
        Folder folder = new Folder();
        folder.setId(c.getInt(c.getColumnIndex(COLUMN_FOLDER_ID)));
        folder.setName(c.getString(c.getColumnIndex(COLUMN_FOLDER_NAME)));
        folder.setColor(c.getString(c.getColumnIndex(COLUMN_FOLDER_COLOR)));
        folder.setPosition(c.getInt(c.getColumnIndex(COLUMN_FOLDER_POSITION)));
        return folder;
    }

    ////////////////////////////////
    //Memo-Folder Control
    public long createMemoFolder(long memo_id, long folder_id) {
        // No check for an existing link, so calling this twice for one memo leaves two link rows.
        ContentValues values = new ContentValues();
        values.put(KEY_MEMO_ID, memo_id);
        values.put(KEY_FOLDER_ID, folder_id);
        return db.insert(TABLE_MEMO_FOLDER, null, values);
    }

    public int updateMemoFolder(long memo_id, long folder_id) {
        ContentValues values = new ContentValues();
        values.put(KEY_FOLDER_ID, folder_id);
        // Returns the number of link rows changed. If the memo has none, this is 0 and no link row
        // is created.
        return db.update(TABLE_MEMO_FOLDER, values, KEY_MEMO_ID + " = ?", new String[] {String.valueOf(memo_id)});
    }

    public void deleteMemoFolder(long memo_id){
        // Removes every link row for the memo, however many there are.
        db.delete(TABLE_MEMO_FOLDER, KEY_MEMO_ID + " = ?", new String[] {String.valueOf(memo_id)});
    }

    public Folder getMemoFolder(long m_id) {
        // A join of folder and memo_folder; the folder columns are read by name from the first
        // row.
        String memoFolerQuery = "SELECT * FROM " + TABLE_FOLDER + " tf, "
                + TABLE_MEMO_FOLDER + " tmf WHERE tmf." + KEY_MEMO_ID + " = "
                + m_id + " AND tmf." + KEY_FOLDER_ID + " = " + "tf." + COLUMN_FOLDER_ID;

        Cursor c = db.rawQuery(memoFolerQuery, null);
        Folder f = null;
        if (c != null && c.moveToFirst()){
            f = getColumnFolder(c);
        }
        // With no link row, or a link to a folder that no longer exists, folder 1 is returned, and
        // null if folder 1 is also missing.
        if (f == null) {
            f = getFolder(1L); //default folder
        }
        if (c != null) {
            c.close();
        }
        return f;
    }

    public ArrayList<Memo> getAllMemoListByFolder(long folder_id, int Type, int sortType) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getOrder(sortType);
        String selectMemosQuery;
        // Type 1 puts favorites first
        if (Type == 1) {
            selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                    + " WHERE " + "tmf." + KEY_FOLDER_ID + " = " + folder_id
                    + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                    + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                    + " ORDER BY CASE WHEN "+COLUMN_MEMO_FAVORITE+" = 1 THEN 1 ELSE 2 END, " + orderStr;
        } else {
            selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                    + " WHERE " + "tmf." + KEY_FOLDER_ID + " = " + folder_id
                    + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                    + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                    + " ORDER BY " + orderStr;
        }

        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public int getAllMemoCountByFolder(long folder_id) {
        int count = 0;
        // Counts non-trashed memos linked to this folder. A memo with two link rows to the same
        // folder is counted twice.
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getMonthMemoCountByFolder(String mDate, long folder_id) {
        int count = 0;
        // The month always comes from the edited date, whatever sort the caller uses.
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + "strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = ?"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0;
        Cursor cursor = db.rawQuery(query, new String[]{mDate});
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Tag control
    public long CreateTag(Tag t) {
        ContentValues values = setValuesTag(t);
        // Returns the new tag id, or -1 if the insert fails.
        return db.insert(TABLE_TAG, null, values);
    }

    public boolean updateTag(Tag t) {
        ContentValues values = setValuesTag(t);
        // Matches on the tag id, so a Tag whose id is not stored changes nothing and the method
        // returns false.
        int result = db.update(TABLE_TAG, values, COLUMN_TAG_ID + " = ?", new String[]{String.valueOf(t.getId())});
        return (result != 0);
    }

    public boolean deleteTag(Tag t) {
        long tid = t.getId();
        // Only the tag row goes; memo_tag text that contains the tag name is not touched here.
        int result = db.delete(TABLE_TAG, COLUMN_TAG_ID+" = ?", new String[] {String.valueOf(tid)});
        return (result != 0);
    }

    public ArrayList<Tag> getAllTag() {
        ArrayList<Tag> ts = new ArrayList<Tag>();
        // No ORDER BY, so rows come back in whatever order SQLite gives.
        String selectTagsQuery = "SELECT * FROM " + TABLE_TAG;
        Cursor c = db.rawQuery(selectTagsQuery, null);
        if (c.moveToFirst()) {
            do {
                Tag t = getColumnTag(c);
                ts.add(t);
            } while (c.moveToNext());
        }

        c.close();
        return ts;
    }

    public ArrayList<Tag> getAllTagPos() {
        ArrayList<Tag> ts = new ArrayList<Tag>();
        // Sorts by position and then by tag id, both ascending.
        String selectTagsQuery = "SELECT * FROM " + TABLE_TAG + " ORDER BY " + COLUMN_TAG_POSITION + " ASC, " + COLUMN_TAG_ID + " ASC";
        Cursor c = db.rawQuery(selectTagsQuery, null);
        if (c.moveToFirst()) {
            do {
                Tag t = getColumnTag(c);
                ts.add(t);
            } while (c.moveToNext());
        }

        c.close();
        return ts;
    }

    public Tag getTag(long id) {
        String queryTag = "SELECT * FROM " + TABLE_TAG + " WHERE " + COLUMN_TAG_ID + " = " + id;
        Cursor c = db.rawQuery(queryTag, null);
        Tag t = null;
        if(c != null && c.moveToFirst()){
            t = getColumnTag(c);
        }

        if(c!=null){
            c.close();
        }
        return t;
    }

    public Tag getTagByPos(int pos) {
        // When positions repeat, the first row SQLite returns is used.
        String queryTag = "SELECT * FROM " + TABLE_TAG + " WHERE " + COLUMN_TAG_POSITION + " = " + pos;
        Cursor c = db.rawQuery(queryTag, null);
        Tag t = null;
        if(c != null && c.moveToFirst()){
            t = getColumnTag(c);
        }

        if(c!=null){
            c.close();
        }
        return t;
    }

    public Tag getTagByName(String name) {
        // An exact comparison under SQLite's default binary collation, so the case must match.
        // Single quotes are doubled for the inlined literal, and a null name throws
        // NullPointerException.
        String queryTag = "SELECT * FROM " + TABLE_TAG + " WHERE " + COLUMN_TAG_NAME + " = '" + name.replace("'", "''") + "'";
        Cursor c = db.rawQuery(queryTag, null);
        Tag t = null;
        if(c != null && c.moveToFirst()) {
            t = getColumnTag(c);
        }

        if(c!=null){
            c.close();
        }
        return t;
    }

    public int getAllTagCount() {
        int count = 0;
        // Counts every tag row.
        String query = "SELECT COUNT(*) FROM " + TABLE_TAG;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The tag id is left out, so inserts get one from SQLite and updates keep the stored one.
     */
    private static ContentValues setValuesTag(Tag t) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG_NAME, t.getName());
        values.put(COLUMN_TAG_COLOR, t.getColor());
        values.put(COLUMN_TAG_POSITION, t.getPosition());
        return values;
    }

    private static Tag getColumnTag(Cursor c) {
        Tag tag = new Tag();
        tag.setId(c.getInt(c.getColumnIndex(COLUMN_TAG_ID)));
        tag.setName(c.getString(c.getColumnIndex(COLUMN_TAG_NAME)));
        tag.setColor(c.getString(c.getColumnIndex(COLUMN_TAG_COLOR)));
        tag.setPosition(c.getInt(c.getColumnIndex(COLUMN_TAG_POSITION)));
        return tag;
    }
    ///////////////////////////////////////////////////////////////////////
    // todo control
    // dateIdx: 1 = last month, 2 = last year, 3 = all, otherwise last week; sortOption 1 leaves the result unsorted
    public ArrayList<Memo> getAllMemoTodo(int dateIdx, int sortOption) {
        ArrayList<Memo> memoList = new ArrayList<Memo>();
        // Only non-trashed memos whose body contains the 〔che〕 marker are candidates.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_HTML + " like '%" + "〔che〕" + "%' AND " + COLUMN_MEMO_TRASHED + " = " + 0;

        switch (dateIdx) {
            case 1:
                // DATE('now', ...) without 'localtime' is UTC, so the window edges follow UTC,
                // while getTodoOrder compares against local dates.
                selectMemosQuery += " AND " + "DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', '-1 month') ";
                break;
            case 2:
                selectMemosQuery += " AND " + "DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', '-1 year') ";
                break;
            // Case 3 adds no date condition, so every candidate memo is kept.
            case 3:
                break;
            default:
                selectMemosQuery += " AND " + "DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', '-7 day') ";
                break;
        }

        switch (sortOption) {
            case 1:
                break;
            default:
                // With any sortOption other than 1, getTodoOrder orders the rows.
                selectMemosQuery += " ORDER BY " + getTodoOrder();
                break;
        }
        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                memoList.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return memoList;
    }
    //////////////////////////////////////////////
    //favorites control
    public ArrayList<Memo> getAllMemoFavorite() {
        ArrayList<Memo> memoList = new ArrayList<Memo>();
        // Favorites not in the trash, most recently edited first, ties broken by the higher
        // memo_id first.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1" + " AND " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + "DATETIME(" + COLUMN_MEMO_EDITED +") DESC, memo_id DESC";
        Cursor c = db.rawQuery(selectMemosQuery, null);
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                memoList.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return memoList;
    }

    public int getAllMemoFavoriteCount() {
        int count = 0;
        // Counts the same set that getAllMemoFavorite lists.
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1" + " AND " + COLUMN_MEMO_TRASHED + " = 0";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getMonthFavoriteCount(String dateStr) {
        int count = 0;
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1" + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + "strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = ?";
        Cursor cursor = db.rawQuery(query, new String[]{dateStr});
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }
    /////////////////////////////////////////////////////////////////////////////////
    // Cover control
    public long CreateCover(Cover cover) {
        ContentValues values = new ContentValues();
        // Unlike the other create methods, the id is written explicitly. An id already in the
        // table breaks the primary key, and insert then returns -1 instead of throwing.
        values.put(COLUMN_COVER_ID, cover.getId());
        values.put(COLUMN_COVER_AVATAR, cover.getAvatar());
        values.put(COLUMN_COVER_NAME, cover.getName());
        return db.insert(TABLE_COVER, null, values);
    }

    public boolean updateCover(Cover cover) {
        ContentValues values = new ContentValues();
        // Only avatar and name change; the id picks the row.
        values.put(COLUMN_COVER_AVATAR, cover.getAvatar());
        values.put(COLUMN_COVER_NAME, cover.getName());
        int result = db.update(TABLE_COVER, values, COLUMN_COVER_ID + " = ?", new String[]{String.valueOf(cover.getId())});
        return (result != 0);
    }

    public boolean deleteCover(Cover cover) {
        // Goes through this helper's getWritableDatabase() instead of the static db handle.
        int result = this.getWritableDatabase().delete(TABLE_COVER, COLUMN_COVER_ID + " = ?", new String[] {String.valueOf(cover.getId())});
        return (result != 0);
    }

    public Cover getCover(long cover_id) {
        String queryCover = "SELECT * FROM " + TABLE_COVER + " WHERE " + COLUMN_COVER_ID + " = " + cover_id;
        Cursor cursor = db.rawQuery(queryCover, null);
        Cover cover = null;
        // getCount is checked first, so moveToFirst runs only when a row exists; otherwise null is
        // returned.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            cover = new Cover();
            cover.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_COVER_ID)));
            cover.setAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_COVER_AVATAR)));
            cover.setName(cursor.getString(cursor.getColumnIndex(COLUMN_COVER_NAME)));
        }
        if (cursor != null) cursor.close();
        return cover;
    }

    public ArrayList<Cover> getAllCover() {
        ArrayList<Cover> covers = new ArrayList<Cover>();
        String queryCovers = "SELECT * FROM " + TABLE_COVER;

        Cursor cursor = db.rawQuery(queryCovers, null);
        // No ORDER BY, so covers come back in whatever order SQLite returns.
        if (cursor.moveToFirst()) {
            Cover cover;
            do {
                cover = new Cover();
                cover.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_COVER_ID)));
                cover.setAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_COVER_AVATAR)));
                cover.setName(cursor.getString(cursor.getColumnIndex(COLUMN_COVER_NAME)));
                covers.add(cover);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return covers;
    }

    ///////////////////////////////////////////
    // Archived List Control
    public ArrayList<String> getAllImageList() {
        // Non-empty cover avatars come first, then the names that HtmlUtils.getImageNameFromHtml
        // finds in memo bodies. Duplicates are kept.
        ArrayList<String> imgList = new ArrayList<>();
        String sql = "SELECT * FROM " + TABLE_COVER;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                String photoName = cursor.getString(cursor.getColumnIndex(COLUMN_COVER_AVATAR));
                if (!TextUtils.isEmpty(photoName)) {
                    imgList.add(photoName);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Memos whose body holds either the 〔img〕 or 〔vid〕 marker are scanned, newest edit first.
        // There is no trashed filter, so trashed memos contribute names too.
        sql = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_HTML + " IS NOT NULL AND " + COLUMN_MEMO_HTML + " != ''"
                + " AND (" + COLUMN_MEMO_HTML + " LIKE '%" + "〔img〕" + "%' OR " + COLUMN_MEMO_HTML + " LIKE '%" + "〔vid〕" + "%')"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC";

        Cursor cursor2 = db.rawQuery(sql, null);
        if (cursor2.moveToFirst()) {
            do {
                String html = cursor2.getString(cursor2.getColumnIndex(COLUMN_MEMO_HTML));
                ArrayList<String> imgs = HtmlUtils.getImageNameFromHtml(html);
                if (!imgs.isEmpty()) {
                    imgList.addAll(imgs);
                }
            } while (cursor2.moveToNext());
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return imgList;
    }

    public ArrayList<String> getAllVideoList() {
        ArrayList<String> vidList = new ArrayList<>();
        // Only memos with the 〔vid〕 marker, newest edit first, trashed ones included. Their names
        // come from HtmlUtils.getVideoNameFromHtml.
        String sql = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_HTML + " IS NOT NULL AND " + COLUMN_MEMO_HTML + " != ''"
                + " AND " + COLUMN_MEMO_HTML + " LIKE '%" + "〔vid〕" + "%'"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                String html = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO_HTML));
                ArrayList<String> vids = HtmlUtils.getVideoNameFromHtml(html);
                if (!vids.isEmpty()) {
                    vidList.addAll(vids);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return vidList;
    }

    public ArrayList<String> getAllAudioList() {
        ArrayList<String> audList = new ArrayList<>();
        // Only memos with the 〔rec〕 marker, newest edit first, trashed ones included. Their names
        // come from HtmlUtils.getAudioNameFromHtml.
        String sql = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_HTML + " IS NOT NULL AND " + COLUMN_MEMO_HTML + " != ''"
                + " AND " + COLUMN_MEMO_HTML + " LIKE '%" + "〔rec〕" + "%'"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                String html = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO_HTML));
                ArrayList<String> auds = HtmlUtils.getAudioNameFromHtml(html);
                if (!auds.isEmpty()) {
                    audList.addAll(auds);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return audList;
    }

    public ArrayList<Memo> getAllMemoAttachedFiles(String type, int Type) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getOrder(Type);
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_HTML + " like ?" + " AND " + COLUMN_MEMO_TRASHED + " = " + 0 + " ORDER BY " + orderStr;
        // type is bound inside "%...%", so it is matched as a substring, and % or _ inside it
        // still act as LIKE wildcards. Type selects the getOrder(int) sort.
        Cursor c = db.rawQuery(selectMemosQuery, new String[]{"%" + type + "%"});
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getMonthlyMemoAttachedFiles(String type, String mDate, int Type) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr = getOrder(Type);
        String dateStr;
        // Type 1 filters by created month and other values by edited month, and the same Type
        // picks the getOrder(int) sort.
        if (Type != 1) {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_EDITED+") = ?";
        } else {
            dateStr = "strftime('%Y-%m', "+COLUMN_MEMO_CREATED+") = ?";
        }
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_HTML + " like ?" + " AND " + dateStr
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY " + orderStr;
        // The arguments follow placeholder order: the LIKE pattern first, then the month.
        Cursor c = db.rawQuery(selectMemoQuery, new String[]{"%" + type + "%", mDate});

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    ///////////////////////////////////////
    // Font Control
    public ArrayList<String> getAllFontList() {
        ArrayList<String> listFonts = new ArrayList<>();
        // DISTINCT gives each font name once. NULL, '' and 'Default' are left out.
        String selectQuery = "SELECT DISTINCT " + COLUMN_MEMO_FONT + " FROM " + TABLE_MEMO + " WHERE "
                + COLUMN_MEMO_FONT + " IS NOT NULL AND " + COLUMN_MEMO_FONT + " != '' AND "
                + COLUMN_MEMO_FONT + " != '" + "Default" + "'";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String fontName = c.getString(c.getColumnIndex(COLUMN_MEMO_FONT));
                listFonts.add(fontName);
            } while (c.moveToNext());
        }
        c.close();
        return listFonts;
    }

    public int getUseFontCount(String fontName) {
        int count = 0;
        // The extra NULL and '' conditions mean that passing '' counts 0 rows; trashed memos are
        // counted too.
        String query = "SELECT COUNT(*) FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FONT + " IS NOT NULL AND " + COLUMN_MEMO_FONT + " != ''"
                + " AND " + COLUMN_MEMO_FONT + " = ?";
        Cursor cursor = db.rawQuery(query, new String[]{fontName});
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    ///////////////////////////////////////////////////
    // Search control
    public ArrayList<Memo> fetchMemoByContents(String query) {
        ArrayList<Memo> memoList = new ArrayList<>();

        // Quotes are doubled before the split because each word is inlined as a SQL literal.
        query = query.replace("'", "''");
        // Splitting on runs of whitespace gives one word per piece, but a leading space yields an
        // empty first word. That word becomes '%%', which matches every non-null note.
        String[] contents = query.split("\\s+");
        StringBuilder contentBuilder = new StringBuilder();
        // Each word must appear in the note; for "red car" the WHERE is "(memo_note like '%red%')
        // AND (memo_note like '%car%') AND memo_trashed = 0". SQLite LIKE ignores case only for
        // ASCII letters.
        for (String content : contents) {
            contentBuilder.append("(" + COLUMN_MEMO_NOTE + " like '%" + content + "%') AND ");
        }
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + contentBuilder.toString()
                + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, " + COLUMN_MEMO_ID + " DESC";

        Cursor cursor = db.rawQuery(selectMemoQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memoList.add(memo);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return memoList;
    }

    public ArrayList<Memo> fetchMemoByFilter(String query, String startDate, String endDate, ArrayList<String> posIds,
                                             ArrayList<String> textColors, ArrayList<String> bgColors, ArrayList<String> fonts,
                                             ArrayList<Folder> folders, boolean isFavorite) throws SQLException {
        // Each filter group is joined to the others with AND. Placeholder arguments are added to
        // args in the same order their ? marks appear in the text: dates, then text colors,
        // background colors, and fonts. Search words are inlined.
        String selectMemoQuery,
                andCondition = " AND ";
        StringBuilder condition = new StringBuilder();
        ArrayList<Memo> memoList = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        String memoTable = TABLE_MEMO;

        // 시작 종료 일자 조건 설정
        if (!startDate.equals("min")) {
            // "min" and "max" mean no lower or upper bound on the edited date; any other value is
            // passed through DATE(?).
            condition.append("DATE(" + COLUMN_MEMO_EDITED + ") >= DATE(?)");
            args.add(startDate);
        }
        if (!endDate.equals("max")) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            condition.append("DATE(" + COLUMN_MEMO_EDITED + ") <= DATE(?)");
            args.add(endDate);
        }
        // 매체 유형 필터링 조건 설정 as to data format condition
        if (!posIds.isEmpty()) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            // The media conditions are joined with AND, so a memo must hold every selected kind.
            // Ids 1 to 5 stand for the 〔img〕, 〔vid〕 and 〔rec〕 markers, a link tag, and the 〔che〕
            // marker.
            condition.append("(");
            for (int i = 0; i < posIds.size(); i++) {
                String posId = posIds.get(i);
                switch (posId) {
                    case "1":
                        condition.append("(" + COLUMN_MEMO_HTML + " like '%" + "〔img〕" + "%')");
                        break;
                    case "2":
                        condition.append("(" + COLUMN_MEMO_HTML + " like '%" + "〔vid〕" + "%')");
                        break;
                    case "3":
                        condition.append("(" + COLUMN_MEMO_HTML + " like '%" + "〔rec〕" + "%')");
                        break;
                    case "4":
                        condition.append("(" + COLUMN_MEMO_HTML + " like '%" + "<a href=" + "%')");
                        break;
                    case "5":
                        condition.append("(" + COLUMN_MEMO_HTML + " like '%" + "〔che〕" + "%')");
                        break;
                    default:
                        break;
                }
                if (i != posIds.size() - 1) {
                    condition.append(andCondition);
                }
            }
            condition.append(")");
        }

        // 글자 색 필터링 조건 설정
        if (!textColors.isEmpty()) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            condition.append("(");
            for (int i = 0; i < textColors.size(); i++) {
                if (i != textColors.size() - 1) {
                    condition.append(COLUMN_MEMO_BGCOLOR + " like ?" + " OR ");
                } else {
                    condition.append(COLUMN_MEMO_BGCOLOR + " like ?");
                }
                // A text color is matched as a prefix of memo_bgColor. With stored text 'x:y',
                // text color 'x' matches, and background color 'y' matches through the suffix
                // pattern below.
                args.add(textColors.get(i) + "%");
            }
            condition.append(")");
        }

        // 배경 색 필터링 조건 설정
        if (!bgColors.isEmpty()) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            condition.append("(");
            for (int i = 0; i < bgColors.size(); i++) {
                if (i != bgColors.size() - 1) {
                    condition.append(COLUMN_MEMO_BGCOLOR + " like ?" + " OR ");
                } else {
                    condition.append(COLUMN_MEMO_BGCOLOR + " like ?");
                }
                // A background color is matched as a suffix, the pattern being '%' followed by the
                // value.
                args.add("%" + bgColors.get(i));
            }
            condition.append(")");
        }

        // 폰트 필터링 조건 설정
        if (!fonts.isEmpty()) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            condition.append("(");
            for (int i = 0; i < fonts.size(); i++) {
                // The 'Default' branch adds no argument and inlines its literal, so args stays
                // aligned with the ? marks. The OR chain sits in one pair of parentheses, so it
                // forms a single AND term.
                if (fonts.get(i).equals("Default")) {
                    condition.append(COLUMN_MEMO_FONT + " IS NULL OR " + COLUMN_MEMO_FONT + " = ''"
                            + " OR " + COLUMN_MEMO_FONT + " = '" + "Default" + "'");
                } else {
                    condition.append(COLUMN_MEMO_FONT + " = ?");
                    args.add(fonts.get(i));
                }
                if (i != fonts.size() - 1) {
                    condition.append(" OR ");
                }
            }
            condition.append(")");
        }

        // 메모 폴더 조건 설정
        if (!folders.isEmpty()) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            condition.append("(");
            for (int i = 0; i < folders.size(); i++) {
                // Each folder branch carries its own join condition, and the columns are qualified
                // with full table names because the FROM clause names the tables without aliases.
                long folderId = folders.get(i).getId();
                condition.append("(" + TABLE_MEMO_FOLDER + "." + KEY_FOLDER_ID + " = " + folderId + " AND "
                        + TABLE_MEMO_FOLDER + "." + KEY_MEMO_ID + " = " + TABLE_MEMO + "." + COLUMN_MEMO_ID + ")");
                if (i != folders.size() - 1) {
                    condition.append(" OR ");
                }
            }
            condition.append(")");
            // The link table joins in only when folders are given. A memo linked to two chosen
            // folders then comes back twice.
            memoTable = TABLE_MEMO + ", " + TABLE_MEMO_FOLDER;
        }

        // 즐겨찾기 메모 필터링 조건 설정
        if (isFavorite) {
            if (condition.length() > 0) {
                condition.append(andCondition);
            }
            condition.append(COLUMN_MEMO_FAVORITE + " = 1");
        }

        if (!TextUtils.isEmpty(query)) {
            query = query.replace("'", "''");
            // Same word splitting and quote doubling as fetchMemoByContents, each word adding its
            // own AND term.
            String[] contents = query.split("\\s+");
            for (String content : contents) {
                if (condition.length() > 0) {
                    condition.append(andCondition);
                }
                condition.append("(" + COLUMN_MEMO_NOTE + " like '%" + content + "%'" + " COLLATE NOCASE)");
            }
        }

        // 메모 Table 조건 검색
        if (condition.length() > 0) {
            // With any filter the result is unlimited, ordered newest edit first without a memo_id
            // tie-breaker.
            selectMemoQuery = "SELECT * FROM " + memoTable
                    + " WHERE " + condition + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                    + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC";
        } else {
            // With no filter at all, only the 100 most recently edited non-trashed memos are
            // returned.
            selectMemoQuery = "SELECT * FROM " + TABLE_MEMO
                    + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0
                    + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC LIMIT 100";
        }

        // An empty args list binds nothing, which fits the cases where every condition is inlined.
        Cursor cursor = db.rawQuery(selectMemoQuery, args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                Memo m = getColumnMemo(cursor);
                memoList.add(m);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return memoList;
    }

    public ArrayList<String> getAllPointList(int Type, int Dir) {
        String pointDate;
        ArrayList<String> pointList = new ArrayList<String>();
        // Type 1 reads created values and any other Type edited values, so Type 2 sorts by note
        // text but still returns edited values.
        String orderStr = getOrder(Type, Dir);
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY " + orderStr;
        Cursor c = db.rawQuery(selectMemoQuery, null);

        if (c.moveToFirst()) {
            do {
                if (Type == 1) {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_CREATED));
                } else {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_EDITED));
                }
                // Duplicates are found by comparing the whole stored text, so values that differ
                // in any character both stay, and the first one in sort order keeps its place.
                if (!pointList.contains(pointDate)) {
                    pointList.add(pointDate);
                }
            } while (c.moveToNext());
        }
        c.close();
        return pointList;
    }

    public ArrayList<String> getAllPointListByFolder(int Type, long folder_id) {
        String pointDate;
        ArrayList<String> pointList = new ArrayList<String>();
        // There is no ORDER BY, so the dates come in whatever order SQLite returns the joined
        // rows.
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0;
        Cursor c = db.rawQuery(selectMemoQuery, null);

        if (c.moveToFirst()) {
            do {
                if (Type == 1) {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_CREATED));
                } else {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_EDITED));
                }
                if (!pointList.contains(pointDate)) {
                    pointList.add(pointDate);
                }
            } while (c.moveToNext());
        }
        c.close();
        return pointList;
    }

    public ArrayList<String> getAllPointListByFolderList(int Type, int Dir, ArrayList<Integer> folders) {
        String pointDate;
        ArrayList<String> pointList = new ArrayList<String>();
        // Same sort and column choice as getAllPointList, limited to memos linked to any of the
        // given folders.
        String orderStr = getOrder(Type, Dir);

        StringBuilder gorupOr = new StringBuilder();
        int cnt = 0;
        // An empty folder list leaves "()" in the WHERE, which makes rawQuery throw.
        for(int fid : folders) {
            if (cnt > 0) {
                gorupOr.append(" OR ");
            }
            gorupOr.append("(");
            gorupOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            gorupOr.append(")");
            cnt++;
        }

        String selectMemosQuery = "SELECT "
                + " * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE (" + gorupOr + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY " + orderStr;

        Cursor c = db.rawQuery(selectMemosQuery, null);

        if (c.moveToFirst()) {
            do {
                if (Type == 1) {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_CREATED));
                } else {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_EDITED));
                }
                if (!pointList.contains(pointDate)) {
                    pointList.add(pointDate);
                }
            } while (c.moveToNext());
        }
        c.close();
        return pointList;
    }

    public ArrayList<String> getAllPointListByFolder(int Type, long... folders) {
        String pointDate;
        ArrayList<String> pointList = new ArrayList<String>();

        // The chain is wrapped inside the builder itself; for folders 3 and 4 it reads
        // "((key_folder_id = 3) OR (key_folder_id = 4))".
        StringBuilder gorupOr = new StringBuilder("(");
        int cnt = 0;
        for(long fid : folders) {
            gorupOr.append("(");
            gorupOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            gorupOr.append(")");
            if (cnt < folders.length - 1) {
                gorupOr.append(" OR ");
            }
            cnt++;
        }
        gorupOr.append(")");

        // No ORDER BY, so the dates follow the row order SQLite returns.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID + " AND " + gorupOr.toString();
        Cursor c = db.rawQuery(selectMemosQuery, null);

        if (c.moveToFirst()) {
            do {
                if (Type == 1) {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_CREATED));
                } else {
                    pointDate = c.getString(c.getColumnIndex(COLUMN_MEMO_EDITED));
                }
                if (!pointList.contains(pointDate)) {
                    pointList.add(pointDate);
                }
            } while (c.moveToNext());
        }
        c.close();
        return pointList;
    }


    public ArrayList<Memo> getAllMemoForYearMonth(String mDate) {
        ArrayList<Memo> ms = new ArrayList<Memo>();

        // Filters and sorts by the edited date, oldest first, with memo_id breaking ties in the
        // same direction.
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + "strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = ?"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY " + "DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor c = db.rawQuery(selectMemosQuery, new String[]{mDate});

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getAllMemoForDate(String currentDateStr, int Type, int Dir) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String dateStr;
        String orderStr = getOrder(Type, Dir);
        // currentDateStr must be year-month-day with zero padding, to equal strftime('%Y-%m-%d',
        // ...) output. Type 1 filters by created day, any other Type by edited day.
        if (Type == 1) {
            dateStr = "strftime('%Y-%m-%d', "+COLUMN_MEMO_CREATED+") = ?";
        } else {
            dateStr = "strftime('%Y-%m-%d', "+COLUMN_MEMO_EDITED+") = ?";
        }
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = " + 0
                + " AND " + dateStr
                + " ORDER BY " + orderStr;

        Cursor c = db.rawQuery(selectMemosQuery, new String[]{currentDateStr});

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }

        c.close();
        return ms;
    }

    public ArrayList<Memo> getAllMemoListByFolder(String currentDateStr, int Type, long fid) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr, dateStr, dir;
        // The order is always ascending on the chosen date with no memo_id tie-breaker, whatever
        // direction other lists use.
        dir = "ASC";
        if (Type == 1) {
            dateStr = "strftime('%Y-%m-%d', "+COLUMN_MEMO_CREATED+")";
            orderStr = "DATETIME(" + COLUMN_MEMO_CREATED + ") " + dir;
        } else {
            dateStr = "strftime('%Y-%m-%d', "+COLUMN_MEMO_EDITED+")";
            orderStr = "DATETIME(" + COLUMN_MEMO_EDITED + ") " + dir;
        }
        String selectMemosQuery = "SELECT * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "tmf." + KEY_FOLDER_ID + " = " + fid
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " AND " + dateStr + " = ?"
                + " ORDER BY " + orderStr;

        Cursor c = db.rawQuery(selectMemosQuery, new String[]{currentDateStr});
        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }

    public ArrayList<Memo> getAllMemoListByFolderList(String currentDateStr, int Type, int Dir, ArrayList<Integer> folders) {
        ArrayList<Memo> ms = new ArrayList<Memo>();
        String orderStr, dateStr;

        if (Type == 1) {
            dateStr = "strftime('%Y-%m-%d', "+COLUMN_MEMO_CREATED+")"+" = ?";
        } else {
            dateStr = "strftime('%Y-%m-%d', "+COLUMN_MEMO_EDITED+")"+" = ?";
        }
        // The sort column comes from getOrder(Type, Dir), while the day filter uses created only
        // for Type 1.
        orderStr = getOrder(Type, Dir);

        StringBuilder gorupOr = new StringBuilder();
        int cnt = 0;
        for(int fid : folders) {
            if (cnt > 0) {
                gorupOr.append(" OR ");
            }
            gorupOr.append("(");
            gorupOr.append(KEY_FOLDER_ID).append(" = ").append(fid);
            gorupOr.append(")");
            cnt++;
        }
        String selectMemosQuery = "SELECT "
                + " * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "(" + gorupOr + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " AND " + dateStr;
        selectMemosQuery +=" ORDER BY "+orderStr;

        Cursor c = db.rawQuery(selectMemosQuery, new String[]{currentDateStr});

        if (c.moveToFirst()) {
            do {
                Memo m = getColumnMemo(c);
                ms.add(m);
            } while (c.moveToNext());
        }
        c.close();
        return ms;
    }


    /**
     * 등록하는 메모가 이미 등록 되어 있는 메모인지 확인
     *
     * @param memo_created Key
     * @return memo list
     */
    public ArrayList<Memo> getExistingMemos(String memo_created) {
        ArrayList<Memo> memoList = new ArrayList<>();
        // An exact text match on memo_created across every row, trashed memos included.
        String sql = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_CREATED + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{memo_created});
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memoList.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memoList;
    }

    public Folder getFolder(String name) {
        // String.valueOf turns a null name into the text "null", which is then searched as a
        // folder name; quotes are doubled for the inlined literal.
        String queryStr = "SELECT * FROM " + TABLE_FOLDER + " WHERE " + COLUMN_FOLDER_NAME + " = '" + String.valueOf(name).replace("'", "''") + "'";
        Cursor cursor = db.rawQuery(queryStr, null);
        Folder folder = null;
        if (cursor != null && cursor.moveToFirst()) {
            folder = getColumnFolder(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return folder;
    }

    public ArrayList<Memo> getPDFMemoByFoldr(String startDate, String endDate, ArrayList<Integer> folderIds) {
        ArrayList<Memo> memoList = new ArrayList<>();

        StringBuilder folderBuilder = new StringBuilder();
        int cnt = 0;
        for(int fid : folderIds) {
            if (cnt > 0) {
                folderBuilder.append(" OR ");
            }
            folderBuilder.append("(");
            folderBuilder.append(KEY_FOLDER_ID).append(" = ").append(fid);
            folderBuilder.append(")");
            cnt++;
        }

        // BETWEEN includes both ends, and DATE(?) turns each bound into year-month-day text
        // comparable with the strftime day. Rows are oldest edit first, ties by lower memo_id.
        String selectMemoQuery = "SELECT "
                + " * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "(" + folderBuilder + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + "(strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ")"
                + " BETWEEN DATE(?) AND DATE(?))"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{startDate, endDate});
        // getCount is checked first, so the do-while reads a row only when at least one exists.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                memoList.add(memo);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return memoList;
    }

    public ArrayList<Memo> getPDFMemoByFoldr(String startDate, String endDate, long folderId) {
        ArrayList<Memo> memoList = new ArrayList<>();
        // 폴더의 시작/종료 일자 설정된 메모 목록 조회
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO  + " tm, " + TABLE_FOLDER + " tf, " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE (" + "tf." + COLUMN_FOLDER_ID + " = " + folderId + " AND " + "tf." + COLUMN_FOLDER_ID + " = " + "tmf." + KEY_FOLDER_ID + " AND " + "tm." + COLUMN_MEMO_ID + " = " + "tmf." + KEY_MEMO_ID + ")"
                + " AND " + "(strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ")"
                + " BETWEEN DATE(?) AND DATE(?))"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{startDate, endDate});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                memoList.add(memo);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return memoList;
    }

    public ArrayList<Memo> getPDFMemoList(String startDate, String endDate) {
        ArrayList<Memo> memoList = new ArrayList<>();
        // 메모 목록 조회
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE (strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ")"
                + " BETWEEN DATE(?) AND DATE(?))"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{startDate, endDate});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                memoList.add(memo);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return memoList;
    }

    public Memo getPDFPreviewByFoldr(String startDate, String endDate, ArrayList<Integer> folderIds) {
        Memo previewMemo=null;
        StringBuilder folderBuilder = new StringBuilder();
        int cnt = 0;
        for(int fid : folderIds) {
            if (cnt > 0) {
                folderBuilder.append(" OR ");
            }
            folderBuilder.append("(");
            folderBuilder.append(KEY_FOLDER_ID).append(" = ").append(fid);
            folderBuilder.append(")");
            cnt++;
        }

        String selectMemoQuery = "SELECT "
                + " * FROM " + TABLE_MEMO + " tm," + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + "(" + folderBuilder + ")"
                + " AND " + "tmf." + KEY_MEMO_ID + " = " + "tm." + COLUMN_MEMO_ID
                + " AND " + "(strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ")"
                + " BETWEEN DATE(?) AND DATE(?))"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{startDate, endDate});

        // Only the first row of the same query as the folder list version is read, so this returns
        // the earliest-edited matching memo or null.
        if (cursor != null && cursor.moveToFirst()) {
            previewMemo = getColumnMemo(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return previewMemo;
    }

    public Memo getPDFPreview(String startDate, String endDate) {
        Memo previewMemo=null;
        String selectMemoQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE (strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ")"
                + " BETWEEN DATE(?) AND DATE(?))"
                + " AND " + COLUMN_MEMO_TRASHED + " = " + 0
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";

        Cursor cursor = db.rawQuery(selectMemoQuery, new String[]{startDate, endDate});

        // Earliest-edited non-trashed memo in the range, or null when none fall inside it.
        if (cursor != null && cursor.moveToFirst()) {
            previewMemo = getColumnMemo(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return previewMemo;
    }
    
    // sortOption: 1 = created date, 2 = note text, otherwise edited date
    private String getOrder(int sortOption) {
        // Unlike getOrder(int, int), the direction is fixed. Dates sort newest first with memo_id
        // breaking ties, while note text carries no direction keyword, so SQLite sorts it
        // ascending, with no memo_id tie-breaker.
        switch (sortOption) {
            case 1:
                return "DATETIME(" + COLUMN_MEMO_CREATED + ") DESC, memo_id DESC";
            case 2:
                return "" + COLUMN_MEMO_NOTE + " COLLATE NOCASE";
            default:
                return "DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, memo_id DESC";
        }
    }

    /**
     * Rows edited today or later get their date as the first key, so they sort soonest first;
     * earlier rows get '9', which sorts after any date beginning with a lower digit. Earlier rows
     * then sort most recent first by the second key, where today-or-later rows share '0'. Edits
     * today, tomorrow, yesterday and three days ago come out in that order. An unparseable date
     * gives NULL in both tests, so it takes '9' and then '0' and lands after every dated past row.
     */
    public String getTodoOrder() {
        return "CASE WHEN DATE(" + COLUMN_MEMO_EDITED + ")"
                + " >= DATE('now', 'localtime') THEN DATE(" + COLUMN_MEMO_EDITED + ")"
                + " ELSE '9' END ASC,"
                + " CASE WHEN DATE(" + COLUMN_MEMO_EDITED + ")"
                + " < DATE('now', 'localtime') THEN DATE(" + COLUMN_MEMO_EDITED + ")"
                + " ELSE '0' END DESC";
    }

}
