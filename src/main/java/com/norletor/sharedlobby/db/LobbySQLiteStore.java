/*
 * Stores lobby entries in a SQLite database with entries, settings and metadata tables, and keeps
 * each entry's files in its own directory under the shared files directory. File paths come from
 * helpers that switch to a ".autosave" sibling while the entry's AutosaveModifiedDate column is
 * non-null. beginAutosaveEntry sets that column and copies the content; commitAutosaveEntry then
 * renames the autosave files over the permanent ones, or revertAutosaveEntry deletes them.
 * Incoming content is staged in "content.transfer" with its expected size in a side file;
 * getContentProgress compares the two, and moveContentTransferToContent promotes a complete
 * transfer. Entry queries return a wrapping cursor that adds computed progress and
 * thumbnail-timestamp columns.
 */
package com.norletor.sharedlobby.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norletor.commonframework.SMARTDirs;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.sharedlobby.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Each method asks SQLiteOpenHelper for the database when it runs, so the first call opens the
 * file and triggers onCreate or onUpgrade before any query runs.
 */
public class LobbySQLiteStore extends SQLiteOpenHelper {
  private static final String TAG = LobbySQLiteStore.class.getSimpleName();

  /**
   * Names of files inside an entry's directory; the path helpers below resolve them against the
   * directory CachedEntryDirs gives for the entry id.
   */
  public static final String CONTENT_FILENAME = "content";
  public static final String THUMBNAIL_FILENAME = "thumbnail";
  /**
   * Holds content while it is still arriving; moveContentTransferToContent renames it to "content"
   * once it is complete.
   */
  public static final String CONTENT_TRANSFER_FILENAME = "content.transfer";
  /**
   * Holds the expected byte count as decimal text; getContentProgress needs both this file and the
   * transfer file to report less than 100.
   */
  public static final String CONTENT_TRANSFER_SIZE_FILENAME = "content.transfer.expected";

  // Database table
  public static final String TABLE_ENTRIES = "entries";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_MODIFIED_DATE = "ModifiedDate";

  /**
   * Not a table column: the cursor wrapper appends it after the real columns and computes it from
   * the transfer files on each read.
   */
  public static final String COLUMN_CONTENT_PROGRESS = "contentProgress";
  public static final String COLUMN_AUTOSAVE_DATE = "AutosaveModifiedDate";
  public static final String COLUMN_PATH = "Path";
  /**
   * Also a virtual column, taken from the thumbnail file's last-modified time and reported as null
   * when there is no thumbnail.
   */
  public static final String COLUMN_THUMBNAIL_TIMESTAMP = "ThumbnailModifiedDate";
  /**
   * On a fresh table these default to 0 and 1, but createEntry always overwrites both, and
   * onUpgrade fills existing rows with the upgrading user's values.
   */
  public static final String COLUMN_ENTRY_OWNER = "entry_owner";
  public static final String COLUMN_ENTRY_SHARED = "entry_shared";

  /**
   * Filled lazily by getSmartFilesDir; being static, one value is shared by every instance in the
   * process.
   */
  protected static String sharedFilesDir = null;

  /*
   * Database creation SQL statement
   * Add columns to this at your own peril, as you'll need to add them
   * as DB version changes below.  Adding columns in a new table isn't
   * really a problem as successive updgrades will create the table with
   * the latest schema.  Adding them later requires you to add an update
   * so that the entries that pre-exist get the column added.
   */
  private static final String DATABASE_CREATE_TABLE_ENTRIES = "create table " + TABLE_ENTRIES + "(" + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_MODIFIED_DATE + " INTEGER not null," + "ShortDesc text,"
      + "GroupName text,"
      + COLUMN_AUTOSAVE_DATE + " INTEGER,"
      + COLUMN_PATH + " text not null,"
      + COLUMN_ENTRY_OWNER + " integer not null default 0,"
      + COLUMN_ENTRY_SHARED + " integer not null default 1"
      + ");";

  /**
   * The create statement spells these two column names as literals, so the constants must match
   * those strings.
   */
  public static final String COLUMN_SHORT_DESC = "ShortDesc";
  public static final String COLUMN_GROUP_NAME = "GroupName";

  // Settings table
  public static final String TABLE_SETTINGS = "settings";
  public static final String COLUMN_SETTING_NAME = "name";
  public static final String COLUMN_SETTING_VALUE = "value";
  /**
   * One value per name, since the name is the primary key; no method here reads or writes this
   * table.
   */
  private static final String DATABASE_CREATE_TABLE_SETTINGS = "create table " + TABLE_SETTINGS + "("
      + COLUMN_SETTING_NAME + " text primary key, " + COLUMN_SETTING_VALUE + " text not null);";

  // Entry metadata
  public static final String TABLE_ENTRY_METADATA = "metadata";
  public static final String METADATA_COLUMN_FIELD_NAME = "name";
  public static final String METADATA_COLUMN_FIELD_VALUE = "value";
  /**
   * The composite primary key allows one value per metadata name per entry, which writeMetadata's
   * update-then-insert relies on.
   */
  private static final String DATABASE_CREATE_TABLE_METADATA = "create table " + TABLE_ENTRY_METADATA + " ("
      + COLUMN_ID + " INTEGER REFERENCES " + TABLE_ENTRIES + "(" + COLUMN_ID + ") ON DELETE CASCADE, "
      + METADATA_COLUMN_FIELD_NAME + " text not null, " + METADATA_COLUMN_FIELD_VALUE + " text not null, "
      + "PRIMARY KEY(" + COLUMN_ID + ", " + METADATA_COLUMN_FIELD_NAME + ")" + ");";

  public static final String DATABASE_NAME = "lobby.db";

  private final Context context;

  /**
   * Schema steps in order; onUpgrade runs each step whose version is above the database's old
   * version.
   */
  private static final int VERSION_ONLY_ENTRIES = 1;
  private static final int VERSION_SETTINGS_ADDED = 2;
  private static final int VERSION_AUTOSAVE_DATE_ADDED = 3;
  private static final int VERSION_METADATA_ADDED = 4;
  private static final int VERSION_PATH_ADDED = 5;
  private static final int VERSION_ENTRY_OWNER_ADDED = 6;

  /**
   * The current database version; update it when adding a new VERSION_* step.
   */
  private static final int HIGHEST_DB_VERSION = VERSION_ENTRY_OWNER_ADDED;

  /**
   * Resolves the directory on first call and creates it if missing; later calls return the cached
   * string without checking the directory again.
   */
  public static String getSmartFilesDir() {
    if (sharedFilesDir == null) {
      sharedFilesDir = SMARTDirs.getSMARTSharedFilesDir();
      File f = new File(sharedFilesDir);
      if (!f.exists()) {
        try {
          f.mkdirs();
        } catch (Exception e) {
          Log.e(TAG, "Exception while creating SMARTSharedFiles directory", e);
        }
      }
    }
    return sharedFilesDir;
  }

  public LobbySQLiteStore(Context context) {
    // An absolute path as the database name makes SQLiteOpenHelper open the file there rather than
    // in the app's own databases directory.
    super(context, new File(SMARTDirs.getSMARTSharedFilesDir(), DATABASE_NAME).getPath(), null, HIGHEST_DB_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(TAG, "Creating database for lobby entries.");
    db.execSQL(DATABASE_CREATE_TABLE_ENTRIES);
    db.execSQL(DATABASE_CREATE_TABLE_SETTINGS);
    db.execSQL(DATABASE_CREATE_TABLE_METADATA);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Example: a version 3 database opened at version 6 skips the settings and autosave steps,
    // then adds the metadata table, the Path column and the owner columns.
    Log.d(TAG, "onUpgrade old: " + oldVersion + ", new = " + newVersion);

    // Each step is applied in turn so that multiple versions can be upgraded at once.
    if (oldVersion < VERSION_SETTINGS_ADDED) {
      Log.d(TAG, "Adding settings table.");
      db.execSQL(DATABASE_CREATE_TABLE_SETTINGS);
    }

    if (oldVersion < VERSION_AUTOSAVE_DATE_ADDED) {
      Log.d(TAG, "Adding autosave column to entries table.");
      db.execSQL(DATABASE_ALTER_ADD_AUTOSAVE_COLUMN);
    }

    if (oldVersion < VERSION_METADATA_ADDED) {
      Log.d(TAG, "Adding metadata table.");
      db.execSQL(DATABASE_CREATE_TABLE_METADATA);
    }

    if (oldVersion < VERSION_PATH_ADDED) {
      Log.d(TAG, "Adding metadata table.");
      // SQLite needs a default when a NOT NULL column is added to a table that already has rows,
      // hence the empty-string default.
      db.execSQL(DATABASE_ALTER_ADD_PATH_COLUMN);
    }

    if (oldVersion < VERSION_ENTRY_OWNER_ADDED) {
      Log.d(TAG, "Adding column 'entry_owner' & 'entry_shared' for multi-user support (private/shared files)");
      // These values are taken when the upgrade runs, so every existing row becomes owned by the
      // current user with the current sharing flag.
      int entryOwner = SMARTUserHandle.getUserHandle();
      int isShared = isEntrySharedAcrossUsers() ? 1 : 0;
      // update entry_owner & entry_shared
      db.execSQL("ALTER TABLE " + TABLE_ENTRIES + " ADD COLUMN " + COLUMN_ENTRY_OWNER + " INTEGER not null DEFAULT "
          + entryOwner);
      // The ADD COLUMN default is what fills the existing rows; no separate UPDATE is issued.
      db.execSQL("ALTER TABLE " + TABLE_ENTRIES + " ADD COLUMN " + COLUMN_ENTRY_SHARED + " INTEGER not null DEFAULT "
          + isShared);
    }
  }

  /**
   * Stores the given date as is, unlike updateWithModifiedTime, which replaces it with the current
   * time.
   */
  public void updateLastModified(long id, long date) {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_MODIFIED_DATE, date);
    updateEntryByID(id, cv);
  }

  /**
   * Returns the number of rows changed, which is 0 when no entry has that id.
   */
  private int updateEntryByID(long id, ContentValues cv) {
    SQLiteDatabase db = getWritableDatabase();
    int result = db.update(TABLE_ENTRIES, cv, COLUMN_ID + "= ?", new String[] { Long.toString(id) });

    return result;
  }

  /**
   * Writes the current time into the caller's ContentValues, replacing any modified date it
   * already held.
   */
  public int updateWithModifiedTime(long id, ContentValues cv) {
    cv.put(COLUMN_MODIFIED_DATE, getCurrentTime());

    return updateEntryByID(id, cv);
  }

  /**
   * All timestamps in this class go through here, so a subclass that overrides it controls every
   * stored date.
   */
  protected long getCurrentTime() {
    return System.currentTimeMillis();
  }

  public int updateWithClientSpecifiableModifiedTime(long id, ContentValues cv) {

    // Example: {ModifiedDate=5} alone keeps 5, while {ModifiedDate=5, ShortDesc="x"} has its date
    // replaced by the current time.
    if ((cv.containsKey(COLUMN_MODIFIED_DATE) == true) && (cv.size() == 1)) {
      Log.d(TAG, "Single request to update modified date.  Leaving it: " + cv);
    } else {
      Log.d(TAG, "Putting modified date because it's not present in existing request: " + cv);
      cv.put(COLUMN_MODIFIED_DATE, getCurrentTime());
    }

    return updateEntryByID(id, cv);
  }

  public File getBaseFileDirectory() {
    // Builds a new File from the cached path on every call.
    File dbDir = new File(getSmartFilesDir());
    return dbDir;
  }

  private File getEntryDirectory(long entryId) {
    // CachedEntryDirs owns the id-to-directory mapping, which is why deleteEntry must remove the
    // id from it.
    CachedEntryDirs cachedEntryDir = CachedEntryDirs.getInstance();
    File baseFilesDir = getBaseFileDirectory();

    return cachedEntryDir.findDirForEntry(baseFilesDir, entryId);
  }

  private File pathFromID_internal(long id, String fileName) {
    File dir = getEntryDirectory(id);
    File file = new File(dir, fileName);
    // Creating the parent directory means every path lookup, even for a read or an existence
    // check, creates the entry directory as a side effect.
    file.getParentFile().mkdirs();
    return file;
  }

  private static final String AUTOSAVE_SUFFIX = ".autosave";

  private File autosavePathFromID(long id, String fileName) {
    // Example: "content" becomes "content.autosave" in the same entry directory.
    return pathFromID_internal(id, fileName + AUTOSAVE_SUFFIX);
  }

  private File permanentPathFromID(long id, String fileName) {
    return pathFromID_internal(id, fileName);
  }

  /**
   * Prefers the autosave copy only when it exists, so before anything has been saved during an
   * autosave, reads still see the permanent file.
   */
  public File readPathFromID(long id, String fileName) {
    File path = null;
    if (isAutosaveEntry(id)) {
      path = autosavePathFromID(id, fileName);
      if (path.exists()) {
        Log.v(TAG, "readPathFromID: " + id + " is autosave.  Using autosave path which exists: " + path);
      } else {
        Log.v(TAG, "readPathFromID: " + id + " is autosave.  Autosave path doesn't exist: " + path);
        path = null;
      }
    }
    if (path == null) {
      path = permanentPathFromID(id, fileName);
      Log.v(TAG, "readPathFromID: " + id + " Using permanent path, FileName: " + path);
    }
    return path;
  }

  /**
   * While autosaving, writes always go to the autosave path, whether or not that file exists yet;
   * the permanent file stays untouched until commit.
   */
  public File writePathFromID(long id, String fileName) {
    File path;
    if (isAutosaveEntry(id)) {
      path = autosavePathFromID(id, fileName);
      Log.v(TAG, "writePathFromID: " + id + " is autosave.  Using autosave path: " + path);
    } else {
      path = permanentPathFromID(id, fileName);
      Log.v(TAG, "writePathFromID: " + id + " is not autosave.  Using normal path: " + path);
    }
    return path;
  }

  /**
   * Deletes the row first, then the files; the file cleanup runs even when no row matched, and the
   * returned count covers rows only.
   */
  public int deleteEntry(long id) {
    SQLiteDatabase db = getWritableDatabase();
    int result = db.delete(TABLE_ENTRIES, COLUMN_ID + "= ?", new String[] { Long.toString(id) });
    File dir = getEntryDirectory(id);
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        // File.delete removes only empty directories, so each subdirectory's files are deleted
        // first; this clears one level of nesting.
        if (file.isDirectory()) {
          File[] files2 = file.listFiles();
          if (files2 != null) {
            for (File f : files2) {
              f.delete();
            }
          }
        }
        file.delete();
      }
    }
    dir.delete();
    // Drops the cached mapping so a later lookup for this id does not return the removed
    // directory.
    CachedEntryDirs.getInstance().deleteEntryFromCache(id);
    return result;
  }

  public void beginAutosaveEntry(long entryId) {
    Log.d(TAG, "beginAutosaveEntry(" + entryId + ")");

    // A second call returns here; copying again would overwrite edits already saved to the
    // autosave file.
    if (isAutosaveEntry(entryId)) {
      return;
    }

    ContentValues cv = new ContentValues();
    cv.put(COLUMN_AUTOSAVE_DATE, getCurrentTime());
    updateEntryByID(entryId, cv);
    // Seeds the autosave file from the permanent content so that reads through readPathFromID see
    // the current content from the start.
    copyContentToAutosave(entryId);
  }

  private void copyContentToAutosave(long entryId) {
    File permanentContent = permanentPathFromID(entryId, CONTENT_FILENAME);
    if (!permanentContent.exists()) {
      Log.d(TAG, "No content exists for autosaving.  Not copying.");
      return;
    }

    File autosaveContent = autosavePathFromID(entryId, CONTENT_FILENAME);

    try (FileInputStream fis = new FileInputStream(permanentContent);
        FileOutputStream fos = new FileOutputStream(autosaveContent)) {
      StreamUtils.transferStream(fis, fos);
    } catch (IOException e) {
      Log.e(TAG, "Exception transferring content to autosave content", e);
      // A partial copy is removed, so readPathFromID falls back to the permanent file instead of
      // reading a truncated one.
      autosaveContent.delete();
    }
  }

  /**
   * The WHERE clause matches only a row with this id and a non-null autosave date, so a missing
   * entry and an entry not autosaving both give false.
   */
  public boolean isAutosaveEntry(long entryId) {
    SQLiteDatabase db = getReadableDatabase();
    String[] columns = { COLUMN_AUTOSAVE_DATE };
    Cursor cursor =
        db.query(TABLE_ENTRIES, columns, COLUMN_ID + "= ? AND " + COLUMN_AUTOSAVE_DATE + " IS NOT NULL",
            new String[] { Long.toString(entryId) }, null, null, null);

    if (cursor == null) {
      return false;
    }

    if (!(cursor.moveToFirst())) {
      cursor.close();
      return false;
    }

    boolean rv = cursor.getCount() > 0;

    cursor.close();
    return rv;
  }

  /*
   * Returns true for the owner user, or if the entry working dir is inside the shared files dir
   */
  private boolean isEntrySharedAcrossUsers() {
    // check for entry directory with lobby entry paths
    boolean isShared = CachedEntryDirs.getInstance().getEntryWorkingDir().startsWith(getSmartFilesDir());
    // return true if Owner user OR Shared Dir
    return (SMARTUserHandle.isOwnerUser() || isShared);
  }

  /**
   * Fills defaults before inserting: a missing or zero modified date becomes now, and a null Path
   * becomes "" because the column is NOT NULL.
   */
  public long createEntry(ContentValues cv) {
    Long modifiedDate = cv.getAsLong(COLUMN_MODIFIED_DATE);
    if ((modifiedDate == null) || (modifiedDate == 0)) {
      cv.put(COLUMN_MODIFIED_DATE, getCurrentTime());
    }

    if (cv.getAsString(COLUMN_PATH) == null) {
      cv.put(COLUMN_PATH, "");
    }

    // Mark whether the entry is shared across users
    boolean isPublic = isEntrySharedAcrossUsers();
    // ContentValues stores the boolean, which SQLite keeps as the integer 1 or 0.
    cv.put(COLUMN_ENTRY_SHARED, isPublic);

    // Set current user id as entry owner
    cv.put(COLUMN_ENTRY_OWNER, SMARTUserHandle.getUserHandle());

    SQLiteDatabase db = getWritableDatabase();

    // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
    long rv = db.insert(TABLE_ENTRIES, null, cv);

    return rv;
  }

  /**
   * Creates an entry; a modified date of 0 means the current time.
   * @param shortDesc
   * @param groupName
   * @param modifiedDate
   * @return the new entry's row id
   */
  public long createEntry(String shortDesc, String groupName, long modifiedDate) {
    // Null fields are left out, so those columns stay NULL, and a zero date is left for the other
    // overload to replace with the current time.
    ContentValues cv = new ContentValues();
    if (shortDesc != null) {
      cv.put(COLUMN_SHORT_DESC, shortDesc);
    }
    if (groupName != null) {
      cv.put(COLUMN_GROUP_NAME, groupName);
    }
    if (modifiedDate != 0) {
      cv.put(COLUMN_MODIFIED_DATE, modifiedDate);
    }
    return createEntry(cv);
  }

  /**
   * Returns null when the entry has no directory, and an empty array when it has one but no
   * autosave files.
   */
  protected File[] getAutosaveFilesForEntry(long id) {
    File dir = getEntryDirectory(id);
    if ((dir.exists() != true) || (dir.isDirectory() != true)) {
      return null;
    }

    return dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(AUTOSAVE_SUFFIX);
      }
    });
  }

  /**
   * Matches everything not ending in ".autosave", including the transfer files and any
   * subdirectory.
   */
  protected File[] getPermanentFilesForEntry(long id) {
    File dir = getEntryDirectory(id);
    if ((dir.exists() != true) || (dir.isDirectory() != true)) {
      return null;
    }

    return dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(AUTOSAVE_SUFFIX) != true;
      }
    });
  }

  public void revertAutosaveEntry(long id) {
    Log.d(TAG, "revertAutosaveEntry(" + id + ")");
    File[] permanentFiles = getPermanentFilesForEntry(id);

    // An entry with no permanent files held only autosave data, so reverting removes the whole
    // entry and its row.
    if ((permanentFiles == null) || (permanentFiles.length == 0)) {
      Log.d(TAG, "Reverting autosave for an entry with no content.  Deleting.");
      deleteEntry(id);
      return;
    }

    Log.d(TAG, "Reverting autosave for an entry with content.  Not deleting.");

    ContentValues cv = new ContentValues();
    cv.put(COLUMN_AUTOSAVE_DATE, (Long) null);
    // Autosave mode is cleared before the files go, so path lookups already point at the permanent
    // files.
    updateEntryByID(id, cv);

    // Now delete any files which end in .autosave
    File[] files = getAutosaveFilesForEntry(id);

    if (files == null) {
      return;
    }

    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      Log.d(TAG, "Deleting autosave file: " + file);
      file.delete();
    }
  }

  /**
   * Clears autosave mode and stamps the current time in one update, then promotes the files.
   */
  public void commitAutosaveEntry(long entryId) {
    Log.d(TAG, "commitAutosaveEntry(" + entryId + ")");

    // Update the autosave date to null and the modified date to current time
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_AUTOSAVE_DATE, (Long) null);
    cv.put(COLUMN_MODIFIED_DATE, getCurrentTime());
    updateEntryByID(entryId, cv);

    // Now move any .autosave files over their permanent files
    File[] files = getAutosaveFilesForEntry(entryId);

    if (files == null) {
      return;
    }

    for (File file : files) {
      String filename = file.getPath();

      // Example: ".../content.autosave" loses its 9-character suffix and becomes ".../content".
      filename = filename.substring(0, filename.length() - AUTOSAVE_SUFFIX.length());

      File dest = new File(filename);
      // Deleting the target first means the rename does not rely on the platform replacing an
      // existing file.
      dest.delete();
      file.renameTo(dest);
      Log.d(TAG, "Moving autosave file: " + file + " to " + dest);
    }
  }

  /**
   * A negative count keeps everything; zero removes every entry modified before now. Only
   * ModifiedDate is compared, not the autosave date.
   */
  public void deleteStaleEntries(int days) {
    if (days < 0) {
      Log.d(TAG, "Not removing any stale entries as we keep indefinitely.");
      return;
    }

    Calendar cal = Calendar.getInstance();
    // Example: days = 30 sets the cutoff to 30 days before now; rows with an older ModifiedDate
    // are removed with their files.
    cal.add(Calendar.DATE, days * -1);

    Log.d(TAG, "Removing entries before " + cal.getTime());

    Cursor cursor = null;

    try {
      cursor =
          getReadableDatabase().query(TABLE_ENTRIES, new String[] {
              COLUMN_ID
          }, COLUMN_MODIFIED_DATE + " < ?", new String[] {
            Long.toString(cal.getTimeInMillis())
          }, null, null, null);

      if (cursor == null) {
        return;
      }

      int deleteCount = 0;

      for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
        long id = cursor.getLong(0);

        // deleteEntry removes the row and the files and clears the cached directory, just as a
        // direct delete would.
        deleteEntry(id);

        ++deleteCount;
      }

      Log.d(TAG, "removeStaleEntries deleted " + deleteCount);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * The wrapped cursor supplies the virtual progress and thumbnail columns and reports the
   * autosave date as the modified date.
   */
  public Cursor queryEntries(String[] projection, String selection, String[] selectionArgs, String sort) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;

    if (sort == null) {
      // Sorts by the latest activity: an entry modified at 100 but autosaved at 500 sorts ahead of
      // one modified at 300 with no autosave.
      sort = "COALESCE(" + COLUMN_AUTOSAVE_DATE + "," + COLUMN_MODIFIED_DATE + ") DESC";
    }

    cursor = db.query(TABLE_ENTRIES, projection, selection, selectionArgs, null, null, sort);

    return new ModifiedDateAutosaveWithContentProgressCursorWrapper(cursor);
  }

  /**
   * selectionArgs must hold two values: a LIKE pattern for the entry id, where "%" matches every
   * id, and the metadata name. The result is not wrapped.
   */
  public Cursor queryEntriesMetadata(String[] selectionArgs) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;

    final String query =
        "SELECT t1." + COLUMN_ID + ", " + "t1." + COLUMN_MODIFIED_DATE + ", " + "t1." + COLUMN_SHORT_DESC + ", "
            + "t2." + METADATA_COLUMN_FIELD_VALUE + " " + "FROM " + TABLE_ENTRIES + " t1, " + TABLE_ENTRY_METADATA
            + " t2 " + "WHERE t1." + LobbySQLiteStore.COLUMN_ID + " == t2." + LobbySQLiteStore.COLUMN_ID + " AND "
            + "t2." + LobbySQLiteStore.COLUMN_ID + " LIKE ? " + "AND t2." + METADATA_COLUMN_FIELD_NAME + "=? "
            + "GROUP BY t2." + LobbySQLiteStore.COLUMN_ID;

    cursor = db.rawQuery(query, selectionArgs);

    return cursor;
  }

  public Cursor queryEntry(long id) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor =
        db.query(TABLE_ENTRIES, null, COLUMN_ID + "= ?", new String[] { Long.toString(id) }, null, null, null);
    // Wrapping gives a single-entry query the same virtual columns as queryEntries.
    cursor = new ModifiedDateAutosaveWithContentProgressCursorWrapper(cursor);

    return cursor;
  }

  /**
   * A null value deletes the pair and returns the rows removed; otherwise the update-then-insert
   * keeps one row per entry and name.
   */
  public int writeMetadata(long entryId, String name, String value) {
    ContentValues cvs = new ContentValues();
    cvs.put(METADATA_COLUMN_FIELD_VALUE, value);

    SQLiteDatabase db = getWritableDatabase();

    final String[] args = new String[] { Long.toString(entryId), name };

    if (value == null) {
      // If the value is null, delete the entry for it.
      return db.delete(TABLE_ENTRY_METADATA, COLUMN_ID + "= ? AND " + METADATA_COLUMN_FIELD_NAME + "= ?", args);
    }

    int result =
        db.update(TABLE_ENTRY_METADATA, cvs, COLUMN_ID + "= ? AND " + METADATA_COLUMN_FIELD_NAME + "= ?", args);

    if (result > 0) {
      return result;
    }

    cvs = new ContentValues();
    cvs.put(COLUMN_ID, entryId);
    cvs.put(METADATA_COLUMN_FIELD_NAME, name);
    cvs.put(METADATA_COLUMN_FIELD_VALUE, value);
    db.insert(TABLE_ENTRY_METADATA, null, cvs);

    return 1; // Inserted it
  }

  /**
   * Returns null when the entry has no value under that name.
   */
  public String readMetadata(long entryId, String name) {
    final String[] args = new String[] { Long.toString(entryId), name };

    Cursor cursor = null;

    try {
      cursor =
          getReadableDatabase().query(TABLE_ENTRY_METADATA, new String[] {
                METADATA_COLUMN_FIELD_VALUE
          }, COLUMN_ID + "= ? AND " + METADATA_COLUMN_FIELD_NAME + "= ?", args, null, null, null);

      if (cursor == null) {
        return null;
      }

      if (!cursor.moveToFirst()) {
        return null;
      }

      int idx = cursor.getColumnIndex(METADATA_COLUMN_FIELD_VALUE);

      if (idx < 0) {
        return null;
      }

      return cursor.getString(idx);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Null removes the size file, so getContentTransferSize returns 0 and progress reads as 100.
   */
  public void setExpectedContentTransferSize(long id, Integer numBytes) {
    File f = permanentPathFromID(id, CONTENT_TRANSFER_SIZE_FILENAME);

    if (numBytes == null) {
      f.delete();
      return;
    }

    try {
      try (FileWriter fileWriter = new FileWriter(f);) {
        fileWriter.write(numBytes.toString());

        fileWriter.flush();
      }
    }

    catch (IOException e) {
      Log.e(TAG, "Unable to update transfer file size", e);
    }

  }

  private int getContentTransferSize(File f) {
    int numBytes = 0;

    try (FileReader fileReader = new FileReader(f);) {
      // Twenty chars is enough for any int in decimal, sign included; an empty file leaves the
      // size at 0.
      char[] buf = new char[20];
      int c = fileReader.read(buf);

      if (c > 0) {
        numBytes = Integer.parseInt(new String(buf, 0, c));
      }
    }

    catch (IOException e) {
      Log.e(TAG, "Unable to identify transfer file size", e);
    }

    return numBytes;
  }

  /**
   * Returns 0 unless both the size file and the transfer file exist.
   */
  private int getContentTransferSize(long id) {
    // Get the transfer size file.
    File f = permanentPathFromID(id, CONTENT_TRANSFER_SIZE_FILENAME);
    File contentFile = permanentPathFromID(id, CONTENT_TRANSFER_FILENAME);

    if ((contentFile.exists() == false) || (f.exists() == false)) {
      return 0;
    }

    return getContentTransferSize(f);
  }

  /**
   * Example: an expected size of 2000 with 500 bytes received gives 500 * 100 / 2000 = 25; the
   * long arithmetic keeps bytes * 100 from overflowing an int.
   */
  public int getContentProgress(long id) {
    int result = 0;
    long numBytes = getContentTransferSize(id);

    // If there is no size, then the content has been transferred.
    if (numBytes <= 0) {
      result = 100;
    } else {
      File contentFile = permanentPathFromID(id, CONTENT_TRANSFER_FILENAME);
      long numBytesFinal = contentFile.length();
      long perc = (numBytesFinal * 100) / numBytes;

      result = (int) perc;
    }

    return result;
  }

  public static final String APP_SOURCE = "AppSource";

  private static final String DATABASE_ALTER_ADD_AUTOSAVE_COLUMN =
      "ALTER TABLE " + TABLE_ENTRIES + " ADD COLUMN " + COLUMN_AUTOSAVE_DATE + " INTEGER";
  private static final String DATABASE_ALTER_ADD_PATH_COLUMN =
      "ALTER TABLE " + TABLE_ENTRIES + " ADD COLUMN " + COLUMN_PATH + " text not null DEFAULT \"\"";

  public void moveContentTransferToContent(long id) {
    Log.d(TAG, "moveContentTransferToContent( " + id);
    // The default target is always the permanent content file, even while the entry is autosaving.
    moveContentTransferToContent(id, permanentPathFromID(id, LobbySQLiteStore.CONTENT_FILENAME));
  }

  public void moveContentTransferToContent(long id, File content) {
    Log.d(TAG, "moveContentTransferToContent( " + id + " --> " + content);
    File contentTransferSizeFile = permanentPathFromID(id, LobbySQLiteStore.CONTENT_TRANSFER_SIZE_FILENAME);
    File contentTransferFile = permanentPathFromID(id, LobbySQLiteStore.CONTENT_TRANSFER_FILENAME);

    int transferSize = getContentTransferSize(contentTransferSizeFile);
    // The size file is removed in every case, so afterwards progress reads as 100 whatever happens
    // to the transfer.
    contentTransferSizeFile.delete();

    // Only replace the content if there is a transfer file.
    if (contentTransferFile.exists()) {
      // Example: an expected 2000 bytes with 1500 received discards the transfer and keeps the old
      // content; a missing size file reads as 0, so any transfer is accepted.
      if (transferSize > contentTransferFile.length()) {
        Log.i(TAG, "Not overwriting content with transferred data as it's incomplete.");
        contentTransferFile.delete();
      } else {
        Log.d(TAG, "Overwriting content data with content transfer data.");
        // If we're overwriting, then delete the file.
        content.delete();

        // Rename the transfer file.
        contentTransferFile.renameTo(content);
      }
    } else {
      Log.d(TAG, "Content transfer file doesn't exist.  Not updating.");
    }
  }

  /**
   * Returns 0 when there is no thumbnail, which the wrapper reports as null.
   */
  private long getThumbnailTimestamp(long id) {
    File thumbnailFile = permanentPathFromID(id, LobbySQLiteStore.THUMBNAIL_FILENAME);

    if (thumbnailFile.exists() == false) {
      return 0;
    }

    return thumbnailFile.lastModified();
  }

  /*
   * Adds content progress and thumbnail timestamp columns, and reports the autosave date
   * as the modified date while an entry is autosaving.
   */
  private class ModifiedDateAutosaveWithContentProgressCursorWrapper extends LobbyCrossProcessCursorWrapper {
    /**
     * Field initializers run after super(cursor), so the wrapped cursor's column count is
     * available here. Example: three real columns put progress at index 3 and the thumbnail at
     * index 4, for a count of 5.
     */
    private final int progressCountColumn = super.getColumnCount();
    /**
     * Is -1 when the projection lacks the autosave column; the modified date then passes through
     * unchanged.
     */
    private final int autosaveDateColumn = super.getColumnIndex(COLUMN_AUTOSAVE_DATE);
    private final int modifiedDateColumn = super.getColumnIndex(COLUMN_MODIFIED_DATE);
    private final int thumbnailTimestampColumn = super.getColumnCount() + 1; // Put it past progress.
    private final String[] columnNames;

    /**
     * Copies the real column names and appends the two virtual names at their fixed indices.
     */
    public ModifiedDateAutosaveWithContentProgressCursorWrapper(Cursor cursor) {
      super(cursor);

      String[] colNames = super.getColumnNames();
      String[] columns = new String[colNames.length + 2]; // Add progress and thumbnail timestamp.

      System.arraycopy(colNames, 0, columns, 0, colNames.length);

      columns[progressCountColumn] = COLUMN_CONTENT_PROGRESS;
      columns[thumbnailTimestampColumn] = COLUMN_THUMBNAIL_TIMESTAMP;

      columnNames = columns;
    }

    @Override
    public int getColumnCount() {
      return columnNames.length;
    }

    @Override
    public String getString(int columnIndex) {
      String result = null;

      if (columnIndex == progressCountColumn) {
        int progress = getInt(columnIndex);
        result = Integer.toString(progress);
      } else if ((columnIndex == modifiedDateColumn) || (columnIndex == thumbnailTimestampColumn)) {
        long date = getLong(columnIndex);
        result = Long.toString(date);
      } else if (columnIndex >= super.getColumnCount()) {
        return null;
      } else {
        result = super.getString(columnIndex);
      }

      return result;
    }

    @Override
    public int getInt(int columnIndex) {
      int result = 0;

      // If it's requesting contentProgress.  Substitute that value in.
      if (progressCountColumn == columnIndex) {
        long entryId = super.getLong(this.getColumnIndex(COLUMN_ID));

        return getContentProgress(entryId);
      }

      if (columnIndex >= super.getColumnCount()) {
        result = 0;
      } else {
        result = super.getInt(columnIndex);
      }

      return result;
    }

    @Override
    public boolean isNull(int columnIndex) {
      // Take the same return value as the column of the last modified.
      if ((autosaveDateColumn > 0) && (columnIndex == modifiedDateColumn)) {
        return super.isNull(autosaveDateColumn) && super.isNull(columnIndex);
      }

      boolean result = true;

      if (thumbnailTimestampColumn == columnIndex) {
        long entryId = super.getLong(this.getColumnIndex(COLUMN_ID));
        long timestamp = getThumbnailTimestamp(entryId);

        // If the timestamp is 0, then it's null.
        result = (timestamp == 0);
      } else if (columnIndex >= super.getColumnCount()) {
        result = true;
      } else {
        result = super.isNull(columnIndex);
      }

      return result;
    }

    @Override
    public long getLong(int columnIndex) {
      long result = 0;

      // If the autosave date is present, then it's autosaving, so use the autosave date.
      if ((autosaveDateColumn > 0) && (columnIndex == modifiedDateColumn)) {
        if (isNull(autosaveDateColumn) == false) {
          return super.getLong(autosaveDateColumn);
        }
      } else if (thumbnailTimestampColumn == columnIndex) {
        long entryId = super.getLong(this.getColumnIndex(COLUMN_ID));

        return getThumbnailTimestamp(entryId);
      }

      if (columnIndex >= super.getColumnCount()) {
        result = 0;
      } else {
        result = super.getLong(columnIndex);
      }

      return result;
    }

    @Override
    public int getColumnIndex(String columnName) {
      if (COLUMN_CONTENT_PROGRESS.equals(columnName) == true) {
        return progressCountColumn;
      }

      if (COLUMN_THUMBNAIL_TIMESTAMP.equals(columnName) == true) {
        return thumbnailTimestampColumn;
      }

      return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
      if (COLUMN_CONTENT_PROGRESS.equals(columnName) == true) {
        return progressCountColumn;
      }

      if (COLUMN_THUMBNAIL_TIMESTAMP.equals(columnName) == true) {
        return thumbnailTimestampColumn;
      }

      return super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String[] getColumnNames() {
      return columnNames;
    }
  }
}
