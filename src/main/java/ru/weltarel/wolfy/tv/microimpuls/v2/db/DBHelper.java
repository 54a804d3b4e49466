/*
 * Keeps one app-wide SQLite database that caches channels, channel categories, program guides,
 * archive entries, favorites, pop-up messages, search strings, tariffs, payments and video catalog
 * data. A static shared instance holds the only connection, which the constructor opens through
 * the inner open helper. Every read and write then goes through that connection, mostly behind a
 * null or open check. initDbHelper must run before getInstance, because getInstance only replaces
 * an instance whose connection has closed and never creates the first one. The inner helper builds
 * every table on first run; on a version change it drops and rebuilds the cache tables and then
 * applies per-version steps to favorites, pop-up messages and search.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;

/**
 * Implements BaseColumns so that _ID can be used unqualified as the key column of the channels,
 * favorites, pop-up message and search tables. The public constants at the end name every table
 * and column; callers use them to read cursors and fill ContentValues.
 */
public class DBHelper implements BaseColumns {

    /**
     * File name passed to SQLiteOpenHelper and also resolved through getDatabasePath in the
     * fallback open path, so both routes open the same file.
     */
    private static final String DATABASE_NAME = "microimpuls";
    /**
     * Schema version. Raising it makes onUpgrade drop and recreate every cache table, so cached
     * rows are lost. It also runs the per-version switch for every number between the stored and
     * the new version.
     */
    private static final int DATABASE_VERSION = 35;

    /**
     * Shared instance. initDbHelper sets it, getInstance replaces it after its connection closes,
     * and it becomes null if no context is left to rebuild from.
     */
    private static DBHelper instance;
    /**
     * Kept so that getInstance can build a replacement instance from the application context after
     * the connection has closed.
     */
    protected final Context context;

    /**
     * Opened once and final. After close() this object cannot reopen it and has to be replaced,
     * which getInstance does when isDatabaseValid turns false.
     */
    private final SQLiteDatabase writableDatabase;

    /**
     * Opens the database at once, so table creation or upgrade runs on whichever thread constructs
     * the helper.
     */
    protected DBHelper(Context context) {
        this.context = context;
        DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(context);
        // Calls the overridden getWritableDatabase below. If the file cannot be opened normally,
        // that method retries directly and can end up returning an in-memory database.
        writableDatabase = databaseOpenHelper.getWritableDatabase();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(writableDatabase != null) {
            writableDatabase.close();
        }
    }

    @Nullable
    public static DBHelper getInstance() {
        if (instance == null || !instance.isDatabaseValid()) {
            if (instance != null) {
                synchronized (DBHelper.class) {
                    // Another thread may have replaced the instance while this one waited.
                    if (instance == null || instance.isDatabaseValid()) {
                        return instance;
                    }
                    Logger.debugCapture("Database reinitialised" + instance.toString(), Logger.ErrorLevel.ERROR);
                    Context context = instance.getContext();
                    // The stale connection is closed before the replacement opens, so two handles
                    // to the same file are not left open.
                    instance.close();
                    if (context != null) {
                        // The application context is used so the rebuilt helper does not hold on
                        // to a shorter-lived context.
                        instance = new DBHelper(context.getApplicationContext());
                    } else {
                        Logger.captureException(new InstantiationException("Unable reinstated DBHelper - context is Null"), Logger.ErrorLevel.ERROR);
                        // With no context to rebuild from, the field is cleared, and this call and
                        // later ones return null until initDbHelper runs again.
                        instance = null;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Always builds a new instance from the Application and closes any existing one first. Calling
     * it again therefore resets the connection for every later getInstance caller.
     */
    public static void initDbHelper(Application application) {
        if (instance != null) {
            instance.close();
        }
        instance = new DBHelper(application.getApplicationContext());
    }

    /**
     * Closes only the connection; the static field keeps pointing at this object, and getInstance
     * replaces it on the next call.
     */
    public void close() {
        if (writableDatabase != null) {
            writableDatabase.close();
        }
    }

    @Nullable
    private Context getContext() {
        return context;
    }

    /**
     * Valid means non-null and open. rawQuery and several read methods use this check, while most
     * writers test only for null.
     */
    private boolean isDatabaseValid() {
        return writableDatabase != null && writableDatabase.isOpen();
    }

    /**
     * Inserts a (channelId, date) index row and returns its new id, or -1 if insert fails. Because
     * cacheId is an INTEGER PRIMARY KEY, that row id is the cacheId. Program rows written through
     * writeProgramPosition must carry this value in their cacheId column, since getProgramList and
     * related methods find programs only by the cacheId that getCacheProgramsId returns for the
     * same channel and date text.
     */
    public long writeNewProgramsCacheIndex(String channelId, String date) {
        ContentValues programsCacheContentValues = new ContentValues();

        programsCacheContentValues.put(PROGRAMS_CACHE_CHANNEL_ID, channelId);
        programsCacheContentValues.put(PROGRAMS_CACHE_DATE, date);

        return writableDatabase.insert(PROGRAMS_CACHE_TABLE_NAME, null, programsCacheContentValues);
    }

    /**
     * Selects categoryId twice, once aliased as _id, because CursorAdapter requires a column named
     * _id. The empty argument array binds nothing, and no ORDER BY is given, so rows come back in
     * the order SQLite returns them.
     */
    public Cursor getSimpleCategorizedTvCategoriesListCursor() {
        return rawQuery("SELECT  " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + " as " + DBHelper._ID + ", " + PROGRAM_CATEGORY_KEY_CATEGORY_ID  + "," + PROGRAM_CATEGORY_KEY_CATEGORY_NAME
                + " FROM " + PROGRAM_CATEGORY_TABLE_NAME, new String[]{});

    }

    /**
     * Returns categoryId and name for every program category with no ordering, or null when the
     * database is not valid, because rawQuery returns null then.
     */
    public Cursor getCategorizedTvCategoriesListIdsCursor() {
        final String categoriesIndexSelectQuery = "SELECT " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + "," + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " FROM "
                + PROGRAM_CATEGORY_TABLE_NAME;
        return rawQuery(categoriesIndexSelectQuery, null);
    }

    /**
     * Matches on the categoryId column rather than the table's id primary key. The id is bound as
     * a string argument.
     */
    public Cursor getCategorizedTvCategoryRowByCategoryId(long categoryId) {
        final String categoryRowSelectQuery = "SELECT * FROM " + PROGRAM_CATEGORY_TABLE_NAME + " WHERE " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + " = ?";
        return rawQuery(categoryRowSelectQuery, new String[] { Long.toString(categoryId)});
    }

    /**
     * Returns the smallest channel program end time above 100, or -1 when no channel row qualifies
     * or the database is null. Example: channel end times 0, 1700 and 1500 give 1500, because 0 is
     * filtered out and the rest are sorted ascending with LIMIT 1.
     */
    public long getNearCompletionTimeOfProgramInUTS() {
        Cursor programEndTimeCursor;
        long endTime = -1;
        if (writableDatabase != null) {
            programEndTimeCursor = writableDatabase.rawQuery("SELECT " + CHANNELS_KEY_PROGRAM_END_TIME + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_PROGRAM_END_TIME + " > " + 100 + " ORDER BY " + CHANNELS_KEY_PROGRAM_END_TIME + " ASC "
                    + " LIMIT 1 ", null);
            if (programEndTimeCursor != null) {
                // On an empty result moveToFirst cannot land on a row and isAfterLast reports
                // true, so endTime stays -1.
                programEndTimeCursor.moveToFirst();
                if (!programEndTimeCursor.isAfterLast()) {
                    endTime = programEndTimeCursor.getLong(programEndTimeCursor.getColumnIndex(CHANNELS_KEY_PROGRAM_END_TIME));
                }
                programEndTimeCursor.close();
            }
        }
        return endTime;
    }

    /**
     * Finds the cache id for a channel and date. The date must be the exact text used when the
     * index row was written, because it is compared as a bound string. When duplicate index rows
     * exist, DESC makes the newest win: rows with cacheId 3 and 7 for channel 12 and the same date
     * give 7. When no row matches it returns -2, and callers then query programs with cacheId -2,
     * which matches nothing and yields an empty cursor.
     */
    private static long getCacheProgramsId(SQLiteDatabase db, int channelId, String sqlDate) {
        long cacheId;
        String getCacheIdQuery = "SELECT " + PROGRAMS_CACHE_ID + " FROM " + PROGRAMS_CACHE_TABLE_NAME + " WHERE " + PROGRAMS_CACHE_CHANNEL_ID + " = " + channelId + " "
                + " AND " + PROGRAMS_CACHE_DATE + " = ? ORDER BY " + PROGRAMS_CACHE_ID + " DESC ";
        Cursor cursor = db.rawQuery(getCacheIdQuery, new String[]{String.valueOf(sqlDate)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            cacheId = cursor.getLong(cursor.getColumnIndex(PROGRAMS_CACHE_ID));
        } else {
            cacheId = -2;
        }
        cursor.close();
        return cacheId;
    }

    /**
     * Returns every program row under the channel and date's cache id, or null when the database
     * is not valid. The caller owns and must close the cursor.
     */
    public Cursor getProgramList(int channelId, String sqlDate) {
        Cursor cursor = null;
        if (isDatabaseValid()) {
            long cacheId = getCacheProgramsId(writableDatabase, channelId, sqlDate);
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheId);
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        return cursor;
    }

    /**
     * Archive window is half-open: begin time >= timeFrom and < timeTo, so a program starting
     * exactly at timeTo belongs to the next window. Only rows with hasRecord = 1 are returned.
     * CHANNELS_KEY_HAS_RECORD has the same text as the archive column name.
     */
    public Cursor getProgramChannelForArchive(long timeFrom, long timeTo) {
        String getProgram = "SELECT * FROM " + ARCHIVE_TABLE_NAME + " WHERE " + ARCHIVE_KEY_PROGRAM_BEGIN_TIME + " >= " + timeFrom +
                " AND " + ARCHIVE_KEY_PROGRAM_BEGIN_TIME + " < " + timeTo + " AND " + CHANNELS_KEY_HAS_RECORD + " = 1 ";

        return rawQuery(getProgram, null);
    }

    /**
     * Looks up archive rows by telecastId; more than one row can come back if the same telecast
     * was stored twice.
     */
    public Cursor getProgramChannelInfoForArchive(int id) {
        String getProgram = "SELECT * FROM " + ARCHIVE_TABLE_NAME + " WHERE " + ARCHIVE_KEY_TELECAST_ID + " = " + id;

        return rawQuery(getProgram, null);
    }

    /**
     * Reads the end time column from the last row of the archive table. There is no ORDER BY, so
     * "last" is the final row SQLite returns. Returns 0 when the database is not valid or the
     * table is empty.
     */
    public Long getEndTimeLastProgram() {
        Long endTime = 0L;
        if (isDatabaseValid()) {
            String getEndTime = "SELECT " + ARCHIVE_KEY_PROGRAM_END_TIME + " FROM " + ARCHIVE_TABLE_NAME;
            Cursor cursor = writableDatabase.rawQuery(getEndTime, null);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    endTime = cursor.getLong(cursor.getColumnIndex(ARCHIVE_KEY_PROGRAM_END_TIME));
                }
                cursor.close();
            }
        }
        return endTime;
    }

    /**
     * Keeps only programs whose end time is later than the current time in seconds, so programs
     * already finished drop out. Example: at 1000 s a program ending at 1000 is excluded and one
     * ending at 1001 is kept. Times are compared as Unix seconds because currentTimeMillis() is
     * divided by 1000.
     */
    public Cursor getProgramListCurrentAndNextPrograms(int channelId, String sqlDate) {
        Cursor cursor = null;
        if (isDatabaseValid()) {
            long cacheId = getCacheProgramsId(writableDatabase, channelId, sqlDate);
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000;
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        return cursor;
    }

    /**
     * Counts programs under the channel and date's cache id that have not ended and begin before
     * the coming local midnight. The cursor is closed here, and the count is 0 when the database
     * is not valid or the date has no cache index.
     */
    public int getProgramListTodayBeforeMidnightCount(int channelId, String sqlDate) {
        Cursor cursor = null;
        if (isDatabaseValid()) {
            Calendar date = new GregorianCalendar();
            // Clears the time fields of the current local date to reach today at 00:00:00.000.
            // Adding one day then gives the next midnight. Example: at 22:30 a program from 23:00
            // to 00:30 is counted, but one starting exactly at midnight is not, because the
            // comparison is strict.
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            // Calendar.add carries over month and year ends, so the last day of a year moves to
            // the first day of the next.
            date.add(Calendar.DAY_OF_YEAR, 1);
            long cacheId = getCacheProgramsId(writableDatabase, channelId, sqlDate);
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000 +
                    " AND " + PROGRAMS_KEY_PROGRAM_BEGIN_TIME + " < " + date.getTimeInMillis() / 1000;
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Joins the unfinished programs of two cache ids, one for dateText and one for
     * sqlDateTomorrow, with UNION ALL. Duplicates are kept and no ORDER BY is applied. If either
     * date has no index row, its half looks up cacheId -2 and adds nothing. The current time is
     * read separately for each half.
     */
    public Cursor getProgramListTodayAndTomorrowPrograms(int channelId, String dateText, String sqlDateTomorrow) {
        Cursor cursor = null;
        if (isDatabaseValid()) {
            long cacheId = getCacheProgramsId(writableDatabase, channelId, dateText);
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000;
            getProgramListQuery = getProgramListQuery + " UNION ALL ";
            cacheId = getCacheProgramsId(writableDatabase, channelId, sqlDateTomorrow);
            getProgramListQuery = getProgramListQuery + "SELECT * FROM " + PROGRAMS_TABLE_NAME + " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis() / 1000;
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        return cursor;
    }

    /**
     * Reads favorites from the isFavorited column of channels, not from the favoritesChannels
     * table. Only the exact value 1 matches here, whereas isChannelInFavorites treats any positive
     * value as a favorite.
     */
    public Cursor getFavoriteChannelRowIdsCursor() {
        String getFavoriteChannelsQuery = "SELECT " + CHANNELS_KEY_ROW_ID + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_IS_FAVORITED + " = 1 ";
        return rawQuery(getFavoriteChannelsQuery, null);
    }

    /**
     * Returns the name and the id column of every genre. The id column, not the genreId primary
     * key, is the value that getNameVideoGenre matches.
     */
    public Cursor getFilmGenres() {
        String getFilmGenresQuery = "SELECT " + FILM_GENRE_NAME + ", " + FILM_GENRE_ID + " FROM " + FILM_GENRE_NAME_TABLE;
        return rawQuery(getFilmGenresQuery, null);
    }

    /**
     * Each video row stores its genreId and pageNumber, so this returns exactly one cached page of
     * one genre. A video listed in several genres or pages is stored as separate rows.
     */
    public Cursor getVideoInfo(int genreId, int pageNumber) {
        String getVideoQuery = "SELECT " + VIDEO_NAME + ", " + VIDEO_THUMBNAIL_SMALL + ", " +
                VIDEO_PROVIDER + ", " + VIDEO_YEAR + ", " + VIDEO_GENRES + ", " + VIDEO_ID + " FROM " + VIDEO_NAME_TABLE + " WHERE " + VIDEO_GENRE_ID + " = " + String.valueOf(genreId) +
                "  AND " + VIDEO_PAGE_NUMBER + " = " + String.valueOf(pageNumber);
        return rawQuery(getVideoQuery, null);
    }

    /**
     * Returns the detail columns the video screen reads for one filmId. Other stored columns, such
     * as actors or language, are left out of this selection.
     */
    public Cursor getVideoDetails(int filmId) {
        String getFilmQuery = "SELECT " + VIDEO_DETAIL_NAME + ", " + VIDEO_DETAIL_NAME_ORIG + ", " +
                VIDEO_DETAIL_THUMBNAIL_BIG + ", " +
                VIDEO_DETAIL_YEAR + ", " + VIDEO_DETAIL_GENRES + ", " + VIDEO_DETAIL_COUNTRIES + ", " +
                VIDEO_DETAIL_DESCRIPTION + ", " +
                VIDEO_DETAIL_IMDB_RATING + ", " +
                VIDEO_DETAIL_KINOPOISK_RATING + ", " +
                VIDEO_DETAIL_RATING + ", " + VIDEO_DETAIL_DURATION + ", " + VIDEO_DETAIL_IS_SEASON + ", " +
                VIDEO_DETAIL_IS_PARENT_CONTROL + ", " + VIDEO_DETAIL_POSITION +
                " FROM " + VIDEO_DETAIL_NAME_TABLE + " WHERE " + VIDEO_DETAIL_ID +
                " = " + String.valueOf(filmId);
        return rawQuery(getFilmQuery, null);
    }

    /**
     * The videoId column is declared TEXT, so SQLite applies text affinity and compares the
     * integer literal as text. An id inserted as 42 is stored as '42' and still matches.
     */
    public Cursor getVideoDetailsAction(int filmId) {
        String getFilmQuery = "SELECT " + VIDEO_DETAIL_ACTIONS_URL + ", "+ VIDEO_DETAIL_ACTIONS_DURATION + " FROM " + VIDEO_DETAIL_ACTIONS_NAME_TABLE + " WHERE " + VIDEO_DETAIL_ACTIONS_VIDEO_ID +
                " = " + String.valueOf(filmId);
        return rawQuery(getFilmQuery, null);
    }

    /**
     * Returns only the actionName column of every action row for this video; there may be several
     * rows.
     */
    public Cursor getActionVideofilm(int filmId) {
        String getActionNameQuery = "SELECT " + VIDEO_DETAIL_ACTIONS_ACTION + " FROM " + VIDEO_DETAIL_ACTIONS_NAME_TABLE + " WHERE " + VIDEO_DETAIL_ACTIONS_VIDEO_ID +
                " = " + String.valueOf(filmId);
        return rawQuery(getActionNameQuery, null);
    }

    /**
     * Same filter as getVideoDetailsAction, but returns every column of the action rows.
     */
    public Cursor getActionsDetails(int filmId) {
        String getActionsQuery = "SELECT * FROM " + VIDEO_DETAIL_ACTIONS_NAME_TABLE + " WHERE " + VIDEO_DETAIL_ACTIONS_VIDEO_ID + " = " + String.valueOf(filmId);
        return rawQuery(getActionsQuery, null);
    }

    /**
     * Returns the name of the genre whose id column equals idGenre, taken from the first matching
     * row, or an empty string when no row matches.
     */
    public String getNameVideoGenre(int idGenre) {
        String getNameVideoGenreQuery = "SELECT " + FILM_GENRE_NAME + " FROM " + FILM_GENRE_NAME_TABLE + " WHERE " + FILM_GENRE_ID + " = " + idGenre;
        Cursor cursor = writableDatabase.rawQuery(getNameVideoGenreQuery, null);
        String nameGenre = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            nameGenre = cursor.getString(cursor.getColumnIndex(FILM_GENRE_NAME));
        }
        if (cursor != null) {
            cursor.close();
        }
        return nameGenre;
    }

    /**
     * True when the channel's isFavorited value is greater than zero, and false when the database
     * is null or the channel is not in the table. It queries the channels table directly rather
     * than going through rawQuery.
     */
    public boolean isChannelInFavorites(int channelId) {
        boolean isChannelInFavorites = false;
        if (writableDatabase != null) {
            final String getChannelFavoritedQuery = "SELECT " + CHANNELS_KEY_IS_FAVORITED + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = " + channelId;
            Cursor cursor = writableDatabase.rawQuery(getChannelFavoritedQuery, null);
            int isFavorite = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(CHANNELS_KEY_IS_FAVORITED)) : 0;
            if (isFavorite > 0) {
                isChannelInFavorites = true;
            } else {
                isChannelInFavorites = false;
            }
            cursor.close();
        }
        return isChannelInFavorites;
    }

    /**
     * Returns the maxArchiveDuration value of the channel, or -1 when the database is null or the
     * channel is not in the table.
     */
    public int getMaxArchiveDuration(int channelId) {
        int maxDuration = -1;
        if (writableDatabase != null) {
            final String getMaxDuration = "SELECT " + CHANNELS_KEY_MAX_ARCHIVE + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = " + channelId;
            Cursor cursor = writableDatabase.rawQuery(getMaxDuration, null);
            if (cursor.moveToFirst()) {
                maxDuration = cursor.getInt(cursor.getColumnIndex(CHANNELS_KEY_MAX_ARCHIVE));
            }
            cursor.close();
        }
        return maxDuration;
    }

    /**
     * Checks sqlite_master for a table named favoritesChannels. That table is created only by
     * recreateFavorites during the version 11 upgrade step, not by onCreate, so a database created
     * fresh at the current version reports false.
     */
    public boolean isFavoriteTableCreated() {
        boolean isFavoriteTable = false;

        if (writableDatabase != null && writableDatabase.isOpen()) {
            final String getFavoriteTable = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
            Cursor cursor = writableDatabase.rawQuery(getFavoriteTable, new String[] {"table", FAVORITES_CHANNELS_TABLE_NAME});
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                int count = cursor.getInt(0);
                cursor.close();
                // Any count above zero means the table exists; sqlite_master holds at most one
                // entry for a given table name.
                isFavoriteTable = count > 0;

            }
        }
        return isFavoriteTable;
    }

    /**
     * True when favoritesChannels holds at least one row. Querying a table that does not exist
     * makes rawQuery throw SQLiteException, so isFavoriteTableCreated has to be checked first.
     */
    public boolean isFavoritesTableNotEmpty() {
        boolean isFavorites = false;
        if (writableDatabase != null) {
            final String getChannelByFavoriteTableQuery = "SELECT " + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " FROM " + FAVORITES_CHANNELS_TABLE_NAME;
            Cursor cursor = writableDatabase.rawQuery(getChannelByFavoriteTableQuery, null);
            if (cursor.getCount() > 0) {
                isFavorites = true;
            } else {
                isFavorites = false;
            }
            cursor.close();
        }
        return isFavorites;
    }



    /**
     * Returns the channelId of the first favoritesChannels row SQLite returns, with no ordering,
     * or -1 when the database is null or the table is empty.
     */
    public int getFirstFavoriteChannelByTable() {
        int idFavoriteChannel = -1;
        if (writableDatabase != null) {
            final String getChannelByFavoritesTableIdQuery = "SELECT " + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " FROM " + FAVORITES_CHANNELS_TABLE_NAME;
            Cursor cursor = writableDatabase.rawQuery(getChannelByFavoritesTableIdQuery, null);
            if (cursor.moveToFirst()) {
                idFavoriteChannel = cursor.getInt(cursor.getColumnIndex(FAVORITES_CHANNELS_KEY_CHANNEL_ID));
            }
            cursor.close();
        }
        return idFavoriteChannel;
    }

    @Deprecated
    public void addSomeRowInFavoritesTables() {
        ContentValues contentValues = new ContentValues();
        int[] channelIds = {1002, 954, 976, 966, 996, 1023};
        for (int i = 0; i < channelIds.length; i++) {
            contentValues.put(FAVORITES_CHANNELS_KEY_CHANNEL_ID, channelIds[i]);
            writableDatabase.insert(FAVORITES_CHANNELS_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Deletes every favoritesChannels row whose channelId matches, not just one. Negative ids are
     * ignored.
     */
    public void removeChannelFromFavoritesTable(int channelId) {
        if (channelId >= 0) {
            if (writableDatabase != null) {
                final String channelIdWhereClause = FAVORITES_CHANNELS_KEY_CHANNEL_ID + " = ?";
                writableDatabase.delete(FAVORITES_CHANNELS_TABLE_NAME, channelIdWhereClause, new String[]{Integer.toString(channelId)});
            }
        }
    }

    /**
     * Drops and recreates the channels table instead of deleting its rows. Dropping an
     * AUTOINCREMENT table also drops its sequence, so new _id values start again at 1, and the
     * current column layout and channelId index are rebuilt.
     */
    public void clearChannelsTable() {
        if (writableDatabase != null) {
            recreateChannelsTable(writableDatabase);
        }
    }

    /**
     * Deletes only the index rows; channelProgram keeps its rows. AUTOINCREMENT never reuses ids,
     * so those old rows become unreachable. Example: if the highest cleared cacheId was 7, the
     * next index row gets 8, and program rows tagged 7 never match a lookup again.
     */
    public void clearListOfProgramsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PROGRAMS_CACHE_TABLE_NAME, null, null);
        }
    }

    /**
     * Deletes every program row but keeps the table's AUTOINCREMENT counter, so new rows continue
     * from the previous highest id.
     */
    public void clearChannelProgramTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PROGRAMS_TABLE_NAME, null, null);
        }
    }

    /**
     * Deletes all archive rows. getEndTimeLastProgram and the archive range queries see an empty
     * table until writeArchiveProgram refills it.
     */
    public void clearArchiveProgramTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(ARCHIVE_TABLE_NAME, null, null);
        }
    }

    /**
     * Deletes all rows of the categorized channels table but keeps its schema and index, unlike
     * clearChannelsTable, which drops and recreates channels.
     */
    public void clearCategorizedTvChannelListTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(CATEGORIZED_CHANNELS_LIST_TABLE_NAME, null, null);
        }
    }

    /**
     * These clear methods delete every row with a null where clause and do nothing when the
     * database is null.
     */
    public void clearFilmGenreTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(FILM_GENRE_NAME_TABLE, null, null);
        }
    }

    public void clearVideoTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(VIDEO_NAME_TABLE, null, null);
        }
    }

    public void clearVideoDetailTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(VIDEO_DETAIL_NAME_TABLE, null, null);
        }
    }

    public void clearVideoDetailActorsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(VIDEO_DETAIL_ACTORS_NAME_TABLE, null, null);
        }
    }

    public void clearVideoDetailActionsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(VIDEO_DETAIL_ACTIONS_NAME_TABLE, null, null);
        }
    }

    /**
     * Empties the program category table. Because its id is a plain INTEGER PRIMARY KEY, ids
     * supplied later can reuse values that were deleted.
     */
    public void clearCategorizedTvCategoriesListTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PROGRAM_CATEGORY_TABLE_NAME, null, null);
        }
    }

    public void clearCategoriesTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(CATEGORIES_TABLE_NAME, null, null);
        }
    }

    public void clearTariffsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(TARIFFS_TABLE_NAME, null, null);
        }
    }

    public void clearPaymentsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PAYMENTS_TABLE_NAME, null, null);
        }
    }

    /**
     * Synchronized on this instance, like rawQuery and the channel update methods, so channel
     * writes do not interleave with those calls. A null ContentValues is ignored.
     */
    public synchronized void writeChannel(ContentValues contentValues) {
        if (writableDatabase != null && contentValues != null) {
            writableDatabase.insert(CHANNELS_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Writes into the categorized channel table, which has the same column layout as channels, so
     * the same ContentValues shape fits either table.
     */
    public synchronized void writeCategorizedChannel(ContentValues contentValues) {
        if (writableDatabase != null && contentValues != null) {
            writableDatabase.insert(CATEGORIZED_CHANNELS_LIST_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Tariff and payment rows get their id from AUTOINCREMENT. A null ContentValues is skipped.
     */
    public void writeTariffsInfoData(ContentValues contentValues) {
        if (writableDatabase != null && contentValues != null) {
            writableDatabase.insert(TARIFFS_TABLE_NAME, null, contentValues);
        }
    }

    public void writePaymentsInfoData(ContentValues contentValues) {
        if (writableDatabase != null && contentValues != null) {
            writableDatabase.insert(PAYMENTS_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * The categories id column is an INTEGER PRIMARY KEY without AUTOINCREMENT, so an id supplied
     * in the values becomes the row id. Inserting an id that already exists fails, and
     * SQLiteDatabase.insert reports that by returning -1, which is discarded here.
     */
    public void writeCategory(ContentValues contentValues) {
        if (writableDatabase != null) {

            writableDatabase.insert(CATEGORIES_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Same rule as writeCategory: the program category id is the row id, and a duplicate id makes
     * the insert fail without notice.
     */
    public void writeCategorizedTvCategory(ContentValues contentValues) {
        if (writableDatabase != null) {

            writableDatabase.insert(PROGRAM_CATEGORY_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Inserts one genre row. The values should hold the id column, which getFilmGenres and
     * getNameVideoGenre read.
     */
    public void writeFilmGenre(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(FILM_GENRE_NAME_TABLE, null, contentValues);
        }
    }

    /**
     * Each row should carry genreId and pageNumber, because getVideoInfo finds videos only by that
     * pair.
     */
    public void writeVideo(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(VIDEO_NAME_TABLE, null, contentValues);
        }
    }

    /**
     * Rows are found later by filmId through getVideoDetails. Nothing prevents two rows for the
     * same film.
     */
    public void writeVideoDetail(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(VIDEO_DETAIL_NAME_TABLE, null, contentValues);
        }
    }

    public void writeVideoDetailActors(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(VIDEO_DETAIL_ACTORS_NAME_TABLE, null, contentValues);
        }
    }

    /**
     * Action rows are linked to a video only through the TEXT videoId column.
     */
    public void writeVideoDetailActions(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(VIDEO_DETAIL_ACTIONS_NAME_TABLE, null, contentValues);
        }
    }

    /**
     * The row must carry the cacheId returned by writeNewProgramsCacheIndex; without it, the
     * channel and date lookups cannot reach the program.
     */
    public void writeProgramPosition(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(PROGRAMS_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Archive rows have no cache id; they are found by begin time, hasRecord and telecastId.
     */
    public void writeArchiveProgram(ContentValues contentValues) {
        if (writableDatabase != null) {
            writableDatabase.insert(ARCHIVE_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Row counts are narrowed from long to int and are -1 when the database is null.
     */
    public int getChannelsCount() {
        return (int) getTableRowsNum(CHANNELS_TABLE_NAME);
    }

    public int getCategoriesCount() {
        return (int) getTableRowsNum(CATEGORIES_TABLE_NAME);
    }

    public int getCategorizedTvCategoriesCount() {
        return (int) getTableRowsNum(PROGRAM_CATEGORY_TABLE_NAME);
    }

    public int getCategorizedTvChannelsCount() {
        return (int) getTableRowsNum(CATEGORIZED_CHANNELS_LIST_TABLE_NAME);
    }

    /**
     * DatabaseUtils.queryNumEntries runs a COUNT(*) over the named table.
     */
    private long getTableRowsNum(String tableName) {
        long count = -1;
        if (writableDatabase != null) {
            count = DatabaseUtils.queryNumEntries(writableDatabase, tableName);
        }
        return count;
    }

    /**
     * Returns the parentControl value of the channel. It defaults to 1 when the channel is not
     * found or the database is null.
     */
    public int getParentControl(int channelId) {
        int parentControl = 1;
        final String selectGetParentControl = " SELECT " + CHANNELS_KEY_PARENT_CONTROL + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = ? LIMIT 1 ";
        if (writableDatabase != null) {
            Cursor cursor = writableDatabase.rawQuery(selectGetParentControl, new String[]{Integer.toString(channelId)});
            cursor.moveToFirst();
            // Checking both the count and isAfterLast keeps the default value for an empty result.
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                parentControl = cursor.getInt(cursor.getColumnIndex(CHANNELS_KEY_PARENT_CONTROL));
            }
            cursor.close();
        }
        return parentControl;
    }

    /**
     * Matches on the channelId column. getChannelRowCursorById instead matches on the _id row key,
     * and the two are different values.
     */
    public Cursor getChannelRowCursorByChannelId(int channelId) {
        final String getChannelInfoQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = " + Integer.toString(channelId);
        return rawQuery(getChannelInfoQuery, null);

    }

    /**
     * Updates every row that has this channelId and returns how many changed, or 0 when the
     * database or values are null.
     */
    public synchronized int updateChannel(ContentValues contentValues, int channelId) {
        int updated = 0;
        if (writableDatabase != null && contentValues != null) {
            updated = writableDatabase.update(CHANNELS_TABLE_NAME, contentValues, CHANNELS_KEY_CHANNEL_ID + "=?", new String[]{"" + channelId});
        }
        return updated;
    }

    /**
     * Sets only isFavorited on the matching channel rows. The favoritesChannels table is not
     * touched.
     */
    public synchronized int updateChannelFavoriteStatus(int channelId, int isFavorite) {
        int updated = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(CHANNELS_KEY_IS_FAVORITED, isFavorite);

        if (writableDatabase != null && contentValues != null) {
            updated = writableDatabase.update(CHANNELS_TABLE_NAME, contentValues, CHANNELS_KEY_CHANNEL_ID + "=?", new String[]{"" + channelId});
        }
        return updated;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so neither writes a row. The subject may be
     * null.
     */
    public void addPopMessage(@NonNull String messageText, String popMessageSubject) {

        if (!TextUtils.isEmpty(messageText) && writableDatabase != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(POP_MESSAGES_KEY_MESSAGE_TEXT, messageText);
            contentValues.put(POP_MESSAGES_KEY_MESSAGE_SUBJECT, popMessageSubject);
            writableDatabase.insert(POP_MESSAGES_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * The search table declares its text column UNIQUE with ON CONFLICT IGNORE, so adding an
     * existing string inserts nothing and the first row keeps its _id.
     */
    public void addSearchMessage(@NonNull String messageText) {
        if (!TextUtils.isEmpty(messageText) && writableDatabase != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SEARCH_KEY_TEXT, messageText);
            writableDatabase.insert(SEARCH_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Returns every stored search string in the order SQLite returns them. When rawQuery gives
     * null, an empty cursor with the table's columns is returned in its place.
     */
    public Cursor getSearchTableCursor() {
        Cursor cursor = rawQuery("SELECT * FROM " + SEARCH_TABLE_NAME, null);
        if (cursor == null) {
            return new MatrixCursor(new String[]{SEARCH_KEY_ID, SEARCH_KEY_TEXT});
        }
        else {
            return cursor;
        }
    }

    /**
     * Looks up one search row by its _id, bound as a string argument.
     */
    public Cursor getSearchRowCursorById(long searchRowId) {
        final String getSearchRowQuery = "SELECT * FROM " + SEARCH_TABLE_NAME + " WHERE " + SEARCH_KEY_ID + " = ?";
        return rawQuery(getSearchRowQuery, new String[]{Long.toString(searchRowId)});
    }

    /**
     * Deletes the search row with this _id; an unknown id deletes nothing.
     */
    public void deleteSearchRow(int searchRowId) {
        if (writableDatabase != null) {
            writableDatabase.delete(SEARCH_TABLE_NAME, SEARCH_KEY_ID + " = ?", new String[]{Integer.toString(searchRowId)});
        }
    }

    /**
     * Selects the row with the smallest _id, so with deleteOldestPopUpMessage the messages are
     * handled in insertion order. Example: ids 4, 5 and 9 return 4 first; after the delete, the
     * next call returns 5. Index 0 holds the text and index 1 the subject, and both stay null when
     * there is no message.
     */
    public String[] getOldestPopUpMessage() {
        String[] messages = new String[2];
        final String selectMessageQuery = " SELECT * FROM " + POP_MESSAGES_TABLE_NAME + " ORDER BY " + POP_MESSAGES_KEY_ID + " ASC LIMIT 1; ";
        if (writableDatabase != null) {
            final Cursor cursor = writableDatabase.rawQuery(selectMessageQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                messages[0] = cursor.getString(cursor.getColumnIndex(POP_MESSAGES_KEY_MESSAGE_TEXT));
                messages[1] = cursor.getString(cursor.getColumnIndex(POP_MESSAGES_KEY_MESSAGE_SUBJECT));
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Removes the same row that getOldestPopUpMessage returns, because both pick the smallest _id.
     * Nothing is deleted when the table is empty.
     */
    public void deleteOldestPopUpMessage() {
        if (writableDatabase != null) {
            final long oldestPopUpMessageId = getOldestPopUpMessageId();
            if (oldestPopUpMessageId >= 0) {
                writableDatabase.delete(POP_MESSAGES_TABLE_NAME, POP_MESSAGES_KEY_ID+ "= ?", new String[]{String.valueOf(oldestPopUpMessageId)});
            }
        }
    }

    @Nullable
    synchronized public Cursor rawQuery(String sql, String[] selectionArgs) {
        return isDatabaseValid() ? writableDatabase.rawQuery(sql, selectionArgs) : null;
    }

    /**
     * Returns the id column of every category, in the order SQLite returns them, for position
     * lookups.
     */
    public Cursor getCategoryRowIdsCursor() {
        final String categoriesIndexSelectQuery = "SELECT " + CATEGORIES_KEY_ID + " FROM " + CATEGORIES_TABLE_NAME;
        return rawQuery(categoriesIndexSelectQuery, null);
    }

    /**
     * Returns the channel's categoryId, or -1 when no channel matches or the database is null.
     * LIMIT 1 takes the first row if channelId repeats.
     */
    public int getCategoryIdByChannelId(int channelId) {
        int categoryId = -1;
        final String selectCategoryIdOfChannelString = " SELECT " + CHANNELS_KEY_CATEGORY_ID + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = ? LIMIT 1 ";
        if (writableDatabase != null) {
            final Cursor cursor = writableDatabase.rawQuery(selectCategoryIdOfChannelString, new String[]{Integer.toString(channelId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                categoryId = cursor.getInt(cursor.getColumnIndex(CHANNELS_KEY_CATEGORY_ID));
            }
            cursor.close();
        }
        return categoryId;
    }

    /**
     * Maps a list position to a category. The position picks a row in the id cursor, and that
     * row's categoryId column is then read. CHANNELS_KEY_CATEGORY_ID has the same text as the
     * categories column. Example: ids 10, 20 and 30 with position 2 load row 30 and return its
     * categoryId. Position 0, a negative position or one past the end returns -1.
     */
    public int getCategoryIdByPosition(int position) {
        int categoryId = -1;
        if (position > 0) {
            Cursor categoryRowIds = getCategoryRowIdsCursor();
            if (categoryRowIds != null) {
                if (categoryRowIds.moveToPosition(position)) {
                    final long rowId = categoryRowIds.getLong(0);
                    final Cursor channelCategoryCursor = getCategoryRowCursorById(rowId);
                    if (channelCategoryCursor != null && channelCategoryCursor.getCount() > 0) {
                        channelCategoryCursor.moveToFirst();
                        categoryId = channelCategoryCursor.getInt(channelCategoryCursor.getColumnIndex(CHANNELS_KEY_CATEGORY_ID));
                    }
                    if (channelCategoryCursor != null) {
                        channelCategoryCursor.close();
                    }
                }
                categoryRowIds.close();
            }
        }
        return categoryId;
    }

    /**
     * Matches the categories id primary key, not categoryId.
     */
    public Cursor getCategoryRowCursorById(long rowId) {
        final String getCategoryRowQuery = "SELECT * FROM " + CATEGORIES_TABLE_NAME + " WHERE " + CATEGORIES_KEY_ID + " = ?";
        return rawQuery(getCategoryRowQuery, new String[] { Long.toString(rowId)});
    }

    /**
     * Matches the channel's _id row key, unlike getChannelRowCursorByChannelId.
     */
    public Cursor getChannelRowCursorById(long rowId) {
        final String getChannelRowQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_ROW_ID + " = ?";
        return rawQuery(getChannelRowQuery, new String[] { Long.toString(rowId)});
    }

    /**
     * Returns the smallest _id in popMessages, or -1 when the table is empty or the database is
     * null.
     */
    private long getOldestPopUpMessageId() {
        long popUpMessageId = -1;
        final String selectMessageQuery = " SELECT " + POP_MESSAGES_KEY_ID + " FROM " + POP_MESSAGES_TABLE_NAME + " ORDER BY " + POP_MESSAGES_KEY_ID + " ASC LIMIT 1; ";
        if (writableDatabase != null) {
            final Cursor cursor = writableDatabase.rawQuery(selectMessageQuery, new String[]{});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                popUpMessageId = cursor.getLong(cursor.getColumnIndex(POP_MESSAGES_KEY_ID));
            }
            cursor.close();
        }
        return popUpMessageId;
    }

    /**
     * Dropping first means the create step always builds the current column layout, and all
     * channel data is lost.
     */
    private void recreateChannelsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + CHANNELS_TABLE_NAME + ";");
        createChannelsTable(db, CHANNELS_TABLE_NAME);
    }

    /**
     * Shared by channels and the categorized channel list, so both tables always have identical
     * columns. IF NOT EXISTS makes a repeated call a no-op. UNICODE is a collation Android
     * registers on its connections, used here for the channel and program name columns. categoryId
     * and channelId default to -1 when an insert omits them.
     */
    private void createChannelsTable(final SQLiteDatabase db, final String channelsTableName) {
        final String CREATE_CHANNELS_TABLE_STRING = " CREATE TABLE IF NOT EXISTS " + channelsTableName + " ( " +
                _ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                CHANNELS_KEY_PROGRAM_BEGIN_TIME + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_CHANNEL_NAME + TEXT_COLUMN + " COLLATE UNICODE, " +
                CHANNELS_KEY_CHANNEL_URL + TEXT_COLUMN + ", " +
                CHANNELS_KEY_MAX_ARCHIVE + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_PREVIEW_URL + TEXT_COLUMN + ", " +
                CHANNELS_KEY_PROGRAM_DESCRIPTION + TEXT_COLUMN + ", " +
                CHANNELS_KEY_PROGRAM_NAME + TEXT_COLUMN + " COLLATE UNICODE, " +
                CHANNELS_KEY_CATEGORY_ID + INTEGER_COLUMN + " DEFAULT " + String.valueOf(-1) +  ", " +
                CHANNELS_KEY_PARENT_CONTROL + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_CHANNEL_ID + INTEGER_COLUMN + " DEFAULT " + String.valueOf(-1) + ", " +
                CHANNELS_KEY_PROGRAM_END_TIME + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_ICON + TEXT_COLUMN + ", " +
                CHANNELS_KEY_PROGRAM_CATEGORY + TEXT_COLUMN + ", " +
                CHANNELS_KEY_HAS_RECORD + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_IS_HIDDEN + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_IS_FAVORITED + INTEGER_COLUMN + ", " +
                CHANNELS_KEY_TELEMETER + TEXT_COLUMN + ", " +
                CHANNELS_KEY_TELEMETER_ACCOUNT_NAME + TEXT_COLUMN + ", " +
                CHANNELS_KEY_TELEMETER_TMSEC_NAME + TEXT_COLUMN + ", " +
                CHANNELS_KEY_TELEMETER_CAT_ID + TEXT_COLUMN + ", " +
                CHANNELS_KEY_TELEMETER_VC_ID + TEXT_COLUMN + ", " +
                CHANNELS_KEY_TELEMETER_VC_VERSION + TEXT_COLUMN + ", " +
                CHANNELS_KEY_META_JSON + TEXT_COLUMN + " " +
                "); ";
        db.execSQL(CREATE_CHANNELS_TABLE_STRING);
        // The index name is the table name plus "Index", giving channelsIndex and
        // programCategoryChannelListIndex. A failure to create it is swallowed, so the table is
        // still created and used without the index.
        String CREATE_CHANNELS_TABLE_INDEX_STRING = "CREATE INDEX IF NOT EXISTS " + channelsTableName + "Index  ON " + channelsTableName + "(" + CHANNELS_KEY_CHANNEL_ID + ");";
        try {
            db.execSQL(CREATE_CHANNELS_TABLE_INDEX_STRING);
        } catch (SQLiteException ignored) {}
    }

    /**
     * An inner, non-static class so it can call the outer createChannelsTable and
     * recreateChannelsTable.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * Used only by the fallback path, to resolve the database file location.
         */
        private final Context context;

        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            try {
                db = super.getWritableDatabase();
            } catch (SQLiteException e ) {
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(context.getApplicationContext().getDatabasePath(DATABASE_NAME), null);
                } catch (SQLiteException sqLiteException) {
                    Logger.captureException(sqLiteException, "SQLite database could not be created!");
                    Log.w("SQL", "SQLite database could not be created!");
                    db = SQLiteDatabase.create(null);
                }
                int version = db.getVersion();
                if (version != DATABASE_VERSION) {
                    // The schema changes and setVersion run in one transaction. If any statement
                    // throws, the transaction is not marked successful, endTransaction rolls
                    // everything back, the stored version stays as it was, and the exception
                    // reaches the caller.
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, DATABASE_VERSION);
                        }
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            return db;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createChannelsTable(db, CHANNELS_TABLE_NAME);
            createCategorizedTvCategoriesListTable(db);
            createCategorizedTvChannelListTable(db);
            createCategoriesTable(db);
            createListOfProgramsTable(db);
            createChannelProgramTable(db);
            createArchiveProgramTable(db);
            createFavoritesProgramsTable(db);
            createPopMessagesTable(db);
            createSearchTable(db);
            createTariffsTable(db);
            createPaymentsTable(db);
            createFilmGenreTable(db);
            createVideoTable(db);
            createVideoDetailTable(db);
            createVideoDetailActorsTable(db);
            createVideoDetailActionsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreateChannelsTable(db);
            recreateCategoriesTable(db);
            recreateListOfProgramsTable(db);
            recreateChannelProgramTable(db);
            recreateArchiveProgramTable(db);
            recreateCategorizedTvChannelListTable(db);
            recreateCategorizedTvCategoriesListTable(db);
            recreateTariffsTable(db);
            recreatePaymentsTable(db);
            recreateFilmGenreTable(db);
            recreateVideoTable(db);
            recreateVideoDetailTable(db);
            recreateVideoDetailActorsTable(db);
            recreateVideoDetailActionsTable(db);

            for (int i = oldVersion + 1; i <= newVersion; i++) {
                switch (i) {
                    case 11 : {
                        recreateFavorites(db);
                    } break;
                    // Reached when the old version is below 14, since the loop starts at
                    // oldVersion + 1. A version 13 database has popMessages without the subject
                    // column, which is added; older ones get the table with it already in place.
                    case 14: {
                        if (oldVersion == 13) {
                            addColumnPopMessagesTable(db);
                        }
                        else {
                            createPopMessagesTable(db);
                        }
                    } break;
                    // Creates the search table for databases older than version 18. Newer ones
                    // already have it and keep their stored searches.
                    case 18 : {
                        createSearchTable(db);
                    } break;
                    default:
                        break;
                }
            }
        }

        /**
         * Program rows link to listOfPrograms only through cacheId; there is no foreign key, so
         * clearing the index does not remove them.
         */
        private void createChannelProgramTable(SQLiteDatabase db) {
            final String CREATE_PROGRAMS_TABLE_STRING = " CREATE TABLE " + PROGRAMS_TABLE_NAME + " ( " +
                    PROGRAMS_KEY_TABLE_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    PROGRAMS_KEY_CACHE_ID + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_TELECAST_ID + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_NAME + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_SHORT_NAME + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_DESCRIPTION + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_CATEGORY + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_RATING + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_PREVIEW + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_META_JSON + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_BEGIN_TIME+ INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_END_TIME+ INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_HAS_RECORD + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_POSITION + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_URL + TEXT_COLUMN +
                    " );";
            db.execSQL(CREATE_PROGRAMS_TABLE_STRING);
        }

        /**
         * Same columns as channelProgram except cacheId, so archive rows are not grouped per
         * channel and date and are found by time range or telecastId.
         */
        private void createArchiveProgramTable(SQLiteDatabase db) {
            final String CREATE_ARCHIVE_TABLE_STRING = " CREATE TABLE " + ARCHIVE_TABLE_NAME + " ( " +
                    PROGRAMS_KEY_TABLE_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    PROGRAMS_KEY_TELECAST_ID + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_NAME + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_SHORT_NAME + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_DESCRIPTION + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_CATEGORY + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_RATING + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_PREVIEW + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_META_JSON + TEXT_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_BEGIN_TIME+ INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_PROGRAM_END_TIME+ INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_HAS_RECORD + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_POSITION + INTEGER_COLUMN + ", " +
                    PROGRAMS_KEY_URL + TEXT_COLUMN +
                    " );";
            db.execSQL(CREATE_ARCHIVE_TABLE_STRING);
        }

        /**
         * The films table has an AUTOINCREMENT id primary key. videoId, genreId and pageNumber are
         * plain columns, so one video can occupy several rows.
         */
        private void createVideoTable(SQLiteDatabase db) {
            final String CREATE_VIDEO_TABLE_STRING = "CREATE TABLE " + VIDEO_NAME_TABLE + " ( " +
                    VIDEO_ROW_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    VIDEO_ID + INTEGER_COLUMN + ", " +
                    VIDEO_GENRE_ID + INTEGER_COLUMN + ", " +
                    VIDEO_NAME + TEXT_COLUMN + ", " +
                    VIDEO_THUMBNAIL_SMALL + TEXT_COLUMN + ", " +
                    VIDEO_YEAR + INTEGER_COLUMN + ", " +
                    VIDEO_GENRES + TEXT_COLUMN + ", " +
                    VIDEO_PROVIDER+ TEXT_COLUMN + ", " +
                    VIDEO_PAGE_NUMBER + INTEGER_COLUMN +
                    " );";
            db.execSQL(CREATE_VIDEO_TABLE_STRING);
        }

        /**
         * Each row holds every detail field of one film, keyed for lookups by filmId. The rating
         * columns use the DOUBLE type, which SQLite gives REAL affinity.
         */
        private void createVideoDetailTable(SQLiteDatabase db) {
            final String CREATE_VIDEO_DETAIL_TABLE_STRING = "CREATE TABLE " + VIDEO_DETAIL_NAME_TABLE + " ( " +
                    VIDEO_DETAIL_ROW_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    VIDEO_DETAIL_ID + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_NAME + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_NAME_ORIG + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_THUMBNAIL_SMALL + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_THUMBNAIL_BIG + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_DESCRIPTION + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_YEAR + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_DIRECTOR + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_GENRES + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_COUNTRIES + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_GENRES_KINOPOISK + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_IS_FAVORITED + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_IS_PARENT_CONTROL + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_IS_PACKAGE + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_IS_SEASON + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_IS_ANNOUNCEMENT + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_PROVIDER + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_LANGUAGE + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_RATING + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_KINOPOISK_RATING + DOUBLE_COLUMN + ", " +
                    VIDEO_DETAIL_IMDB_RATING + DOUBLE_COLUMN + ", " +
                    VIDEO_DETAIL_AVERAGE_CUSTOMERS_RATING + DOUBLE_COLUMN + ", " +
                    VIDEO_DETAIL_CUSTOMER_RATING + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_DURATION + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_POSITION + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_POSITION_ASSET_ID + INTEGER_COLUMN +
                    " );";
            db.execSQL(CREATE_VIDEO_DETAIL_TABLE_STRING);
        }

        /**
         * Actor rows link to a film through filmId and are cleared and rebuilt on every upgrade
         * like the other cache tables.
         */
        private void createVideoDetailActorsTable(SQLiteDatabase db) {
            final String CREATE_VIDEO_DETAIL_ACTORS_NAME_TABLE_STRING = "CREATE TABLE " + VIDEO_DETAIL_ACTORS_NAME_TABLE + " ( " +
                    VIDEO_DETAIL_ACTORS_ROW_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    VIDEO_DETAIL_ACTORS_FILM_ID + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS_ID + INTEGER_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS_NAME + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS_PHOTO + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS_COUNTRY + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS_GENDER + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTORS_BIRTHDATE + TEXT_COLUMN +
                    " );";
            db.execSQL(CREATE_VIDEO_DETAIL_ACTORS_NAME_TABLE_STRING);
        }

        /**
         * videoId, fileId and duration are declared TEXT, so numbers written there are stored as
         * text, and queries compare them as text.
         */
        private void createVideoDetailActionsTable(SQLiteDatabase db) {
            final String CREATE_VIDEO_DETAIL_ACTIONS_NAME_TABLE_STRING = "CREATE TABLE " + VIDEO_DETAIL_ACTIONS_NAME_TABLE + " ( " +
                    VIDEO_DETAIL_ACTIONS_ROW_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    VIDEO_DETAIL_ACTIONS_ACTION + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTIONS_CAPTION + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTIONS_PRICE + DOUBLE_COLUMN + ", " +
                    VIDEO_DETAIL_ACTIONS_URL + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTIONS_VIDEO_ID + TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTIONS_FILE_ID+ TEXT_COLUMN + ", " +
                    VIDEO_DETAIL_ACTIONS_DURATION + TEXT_COLUMN +
                    " );";
            db.execSQL(CREATE_VIDEO_DETAIL_ACTIONS_NAME_TABLE_STRING);
        }

        /**
         * The AUTOINCREMENT _id gives pop-up messages a strict insertion order, which the
         * smallest-_id lookups rely on.
         */
        private void createPopMessagesTable(SQLiteDatabase db) {
            final String CREATE_POP_MESSAGES_TABLE_STRING = "CREATE TABLE " + POP_MESSAGES_TABLE_NAME + " ( " +
                    POP_MESSAGES_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    POP_MESSAGES_KEY_MESSAGE_TEXT + TEXT_COLUMN + ", " +
                    POP_MESSAGES_KEY_MESSAGE_SUBJECT + TEXT_COLUMN + " " +
                    " );";
            db.execSQL(CREATE_POP_MESSAGES_TABLE_STRING);
        }

        /**
         * Each row maps a channelId and date text to a cacheId. There is no unique constraint, so
         * writing the same pair twice adds a second row, and getCacheProgramsId then picks the
         * higher id.
         */
        private void createListOfProgramsTable(SQLiteDatabase db) {
            final String CREATE_PROGRAMS_CACHE_TABLE_STRING = " CREATE TABLE " + PROGRAMS_CACHE_TABLE_NAME + " ( " +
                    PROGRAMS_CACHE_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    PROGRAMS_CACHE_CHANNEL_ID + INTEGER_COLUMN + ", " +
                    PROGRAMS_CACHE_DATE + TEXT_COLUMN +
                    " );";
            db.execSQL(CREATE_PROGRAMS_CACHE_TABLE_STRING);
        }

        /**
         * Created in onCreate and rebuilt by recreateFavorites, but not dropped by the general
         * upgrade pass, so its rows survive upgrades past version 11.
         */
        private void createFavoritesProgramsTable(SQLiteDatabase db) {
            final String CREATE_FAVORITES_PROGRAMS_TABLE_STRING = "CREATE TABLE " + FAVORITES_PROGRAMS_TABLE_NAME + " ( " +
                    FAVORITES_PROGRAMS_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    FAVORITES_PROGRAMS_KEY_CHANNEL_ID + INTEGER_COLUMN + ", " +
                    FAVORITES_PROGRAMS_KEY_TELECAST_ID + INTEGER_COLUMN + ", " +
                    FAVORITES_PROGRAMS_KEY_BEGIN_TIME + INTEGER_COLUMN + ", " +
                    FAVORITES_PROGRAMS_KEY_PROGRAM_NAME + TEXT_COLUMN + " " +
                    " );";
            db.execSQL(CREATE_FAVORITES_PROGRAMS_TABLE_STRING);
        }

        private void createFavoritesChannelsTable(SQLiteDatabase db) {
            final String CREATE_FAVORITES_CHANNELS_TABLE_STRING = "CREATE TABLE " +
                    FAVORITES_CHANNELS_TABLE_NAME + " ( " +
                    FAVORITES_CHANNELS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FAVORITES_CHANNELS_KEY_CHANNEL_ID + " INTEGER, " + "FOREIGN KEY(" + FAVORITES_CHANNELS_KEY_CHANNEL_ID + ") REFERENCES " + CHANNELS_TABLE_NAME + "(" + CHANNELS_KEY_CHANNEL_ID + ")" +
                    " );";
            db.execSQL(CREATE_FAVORITES_CHANNELS_TABLE_STRING);
        }

        /**
         * UNIQUE ... ON CONFLICT IGNORE turns a duplicate insert of the same text into a silent
         * no-op instead of an error.
         */
        private void createSearchTable(SQLiteDatabase db) {
            final String CREATE_SEARCH_TABLE_STRING = "CREATE TABLE " + SEARCH_TABLE_NAME + " ( " + SEARCH_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SEARCH_KEY_TEXT + " TEXT, " + "UNIQUE(" + SEARCH_KEY_TEXT + ") ON CONFLICT IGNORE" + " );";
            db.execSQL(CREATE_SEARCH_TABLE_STRING);
        }

        /**
         * The AUTOINCREMENT primary key is named genreId, while the column named id holds the
         * value that getFilmGenres returns and getNameVideoGenre matches.
         */
        private void createFilmGenreTable(SQLiteDatabase db) {
            final String CREATE_FILM_GENRE_TABLE_STRING = "CREATE TABLE " + FILM_GENRE_NAME_TABLE + " ( " +
                    FILM_GENRE_ROW_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    FILM_GENRE_ID + INTEGER_COLUMN + ", " +
                    FILM_GENRE_NAME + TEXT_COLUMN + ", " +
                    FILM_GENRE_IS_CATEGORY + INTEGER_COLUMN + ", " +
                    FILM_GENRE_COUNT + INTEGER_COLUMN +
                    " );";
            db.execSQL(CREATE_FILM_GENRE_TABLE_STRING);
        }

        /**
         * id is a plain INTEGER PRIMARY KEY, an alias of the row id, so callers may supply it.
         * Without AUTOINCREMENT, ids freed by a delete can be reused.
         */
        private void createCategoriesTable(SQLiteDatabase db) {
            final String CREATE_CATEGORY_TABLE_STRING = "CREATE TABLE " +
                    CATEGORIES_TABLE_NAME + " ( " +
                    CATEGORIES_KEY_ID + " INTEGER PRIMARY KEY, " +
                    CATEGORIES_KEY_CATEGORY_ID + " INTEGER, " +
                    CATEGORIES_KEY_NAME + " TEXT, " +
                    CATEGORIES_KEY_COLOR + " TEXT," +
                    CATEGORIES_KEY_CHANNELS_COUNT + " INTEGER, " +
                    CATEGORIES_KEY_HAVE_CHANNELS + " INTEGER" +
                    " );";
            db.execSQL(CREATE_CATEGORY_TABLE_STRING);
        }

        /**
         * Same row id rule as categories. categoryId is a separate column, aliased as _id by
         * getSimpleCategorizedTvCategoriesListCursor.
         */
        private void createCategorizedTvCategoriesListTable(SQLiteDatabase db) {
            final String CREATE_CATEGORY_TABLE_STRING = "CREATE TABLE " +
                    PROGRAM_CATEGORY_TABLE_NAME + " ( " +
                    PROGRAM_CATEGORY_KEY_ID + " INTEGER PRIMARY KEY, " +
                    PROGRAM_CATEGORY_KEY_CATEGORY_ID + " INTEGER, " +
                    PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " TEXT, " +
                    PROGRAM_CATEGORY_KEY_ICON_TYPE + "  TEXT, " +
                    PROGRAM_CATEGORY_KEY_HAVE_CHANNELS + " INTEGER" +
                    " );";
            db.execSQL(CREATE_CATEGORY_TABLE_STRING);
        }

        private void createCategorizedTvChannelListTable(SQLiteDatabase db) {
            // Delegates to the outer channel table builder, so this table shares the channel
            // columns and also gets its own channelId index.
            createChannelsTable(db, CATEGORIZED_CHANNELS_LIST_TABLE_NAME);
        }

        private void createTariffsTable(SQLiteDatabase db) {
            final String CREATE_TARIFFS_TABLE_STRING = "CREATE TABLE " +
                    TARIFFS_TABLE_NAME + " ( " +
                    TARIFFS_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    TARIFFS_KEY_NAME + TEXT_COLUMN + ", " +
                    TARIFFS_KEY_PRICE + TEXT_COLUMN + ", " +
                    TARIFFS_KEY_PERIOD + TEXT_COLUMN + ", " +
                    TARIFFS_KEY_IS_ASSIGNED + INTEGER_COLUMN + ", " +
                    TARIFFS_KEY_CHANNELS_COUNT + INTEGER_COLUMN +
                    " );";
            db.execSQL(CREATE_TARIFFS_TABLE_STRING);
        }

        private void createPaymentsTable(SQLiteDatabase db) {
            final String CREATE_PAYMENTS_TABLE_STRING = "CREATE TABLE " +
                    PAYMENTS_TABLE_NAME + " ( " +
                    PAYMENTS_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, " +
                    PAYMENTS_KEY_COMMENT + TEXT_COLUMN + ", " +
                    PAYMENTS_KEY_AMOUNT + TEXT_COLUMN + ", " +
                    PAYMENTS_KEY_DATETIME + TEXT_COLUMN +
                    " );";
            db.execSQL(CREATE_PAYMENTS_TABLE_STRING);
        }

        /**
         * Drops and recreates both favorites tables, losing their rows. Only the version 11
         * upgrade step calls it.
         */
        private void recreateFavorites(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_CHANNELS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_PROGRAMS_TABLE_NAME + ";");
            createFavoritesChannelsTable(db);
            createFavoritesProgramsTable(db);
        }

        /**
         * Each recreate helper drops the table if present and builds it again empty at the current
         * layout; onUpgrade calls them in sequence.
         */
        private void recreateCategorizedTvCategoriesListTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_CATEGORY_TABLE_NAME + ";");
            createCategorizedTvCategoriesListTable(db);
        }

        private void recreateListOfProgramsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_CACHE_TABLE_NAME + ";");
            createListOfProgramsTable(db);
        }

        private void recreateCategorizedTvChannelListTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIZED_CHANNELS_LIST_TABLE_NAME + ";");
            createCategorizedTvChannelListTable(db);
        }

        private void recreateChannelProgramTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_TABLE_NAME + ";");
            createChannelProgramTable(db);
        }

        private void recreateArchiveProgramTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + ARCHIVE_TABLE_NAME + ";");
            createArchiveProgramTable(db);
        }

        private void recreateCategoriesTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME + ";");
            createCategoriesTable(db);
        }

        private void recreateTariffsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TARIFFS_TABLE_NAME + ";");
            createTariffsTable(db);
        }

        private void recreatePaymentsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PAYMENTS_TABLE_NAME + ";");
            createPaymentsTable(db);
        }

        private void recreateFilmGenreTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + FILM_GENRE_NAME_TABLE + ";");
            createFilmGenreTable(db);
        }

        private void recreateVideoTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + VIDEO_NAME_TABLE + ";");
            createVideoTable(db);
        }

        private void recreateVideoDetailTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + VIDEO_DETAIL_NAME_TABLE + ";");
            createVideoDetailTable(db);
        }

        private void recreateVideoDetailActorsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + VIDEO_DETAIL_ACTORS_NAME_TABLE + ";");
            createVideoDetailActorsTable(db);
        }

        private void recreateVideoDetailActionsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + VIDEO_DETAIL_ACTIONS_NAME_TABLE + ";");
            createVideoDetailActionsTable(db);
        }

        private void addColumnPopMessagesTable(SQLiteDatabase db) {
            // Existing pop-up rows get NULL in the new subject column, which getOldestPopUpMessage
            // then returns as a null subject.
            final String addSubjectColumn = " ALTER TABLE " + POP_MESSAGES_TABLE_NAME + " ADD COLUMN " + POP_MESSAGES_KEY_MESSAGE_SUBJECT + " TEXT;";
            db.execSQL(addSubjectColumn);

        }

    }

    //channels fields row
    public static final String CHANNELS_KEY_ROW_ID = _ID;
    /**
     * Has the same text as CATEGORIES_KEY_CATEGORY_ID, which lets getCategoryIdByPosition read a
     * categories cursor with this constant.
     */
    public static final String CHANNELS_KEY_CATEGORY_ID = "categoryId";
    public static final String CHANNELS_KEY_PARENT_CONTROL = "parentControl";
    /**
     * Has the same text as PROGRAMS_CACHE_CHANNEL_ID and the favorites channelId columns; the
     * channel lookups in this class all filter on it.
     */
    public static final String CHANNELS_KEY_CHANNEL_ID = "channelId";
    /**
     * On channels this column is read by getNearCompletionTimeOfProgramInUTS, which skips values
     * of 100 or less.
     */
    public static final String CHANNELS_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String CHANNELS_KEY_ICON = "icon";
    public static final String CHANNELS_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String CHANNELS_KEY_CHANNEL_NAME = "channelName";
    public static final String CHANNELS_KEY_MAX_ARCHIVE = "maxArchiveDuration";
    public static final String CHANNELS_KEY_CHANNEL_URL = "url";
    public static final String CHANNELS_KEY_PREVIEW_URL = "programPreviewUrl";
    public static final String CHANNELS_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String CHANNELS_KEY_PROGRAM_NAME = "programName";
    public static final String CHANNELS_KEY_PROGRAM_CATEGORY = "programCategory";
    /**
     * Also used as the archive hasRecord column in getProgramChannelForArchive, since both
     * constants have the same text.
     */
    public static final String CHANNELS_KEY_HAS_RECORD = "hasRecord";
    public static final String CHANNELS_KEY_IS_HIDDEN = "isHidden";
    /**
     * Read as a number: getFavoriteChannelRowIdsCursor matches only 1, and isChannelInFavorites accepts
     * any positive value.
     */
    public static final String CHANNELS_KEY_IS_FAVORITED = "isFavorited";
    public static final String CHANNELS_KEY_TELEMETER = "telemeter";
    public static final String CHANNELS_KEY_TELEMETER_ACCOUNT_NAME = "telemeter_account_name";
    public static final String CHANNELS_KEY_TELEMETER_TMSEC_NAME = "telemeter_tmsec_name";
    public static final String CHANNELS_KEY_TELEMETER_CAT_ID = "telemeterCatId";
    public static final String CHANNELS_KEY_TELEMETER_VC_ID = "telemeterVcId";
    public static final String CHANNELS_KEY_TELEMETER_VC_VERSION = "telemeterVcVersion";
    public static final String CHANNELS_KEY_META_JSON = "meta";

    //channels table name
    public static final String CHANNELS_TABLE_NAME = "channels";

    //categories fields row
    public static final String CATEGORIES_KEY_ID = "id";
    /**
     * Has the same text as CHANNELS_KEY_CATEGORY_ID; getCategoryIdByPosition depends on the two
     * staying equal.
     */
    public static final String CATEGORIES_KEY_CATEGORY_ID = "categoryId";
    public static final String CATEGORIES_KEY_NAME = "name";
    public static final String CATEGORIES_KEY_CHANNELS_COUNT = "channelsCount";
    /**
     * Still created as a column of the categories table, although the constant is marked
     * deprecated.
     */
    @Deprecated
    public static final String CATEGORIES_KEY_HAVE_CHANNELS = "haveChannels";
    public static final String CATEGORIES_KEY_COLOR = "color";


    //categories table name
    public static final String CATEGORIES_TABLE_NAME = "categories";

    //program Categories fields row
    public static final String PROGRAM_CATEGORY_KEY_ID = "id";
    /**
     * Matched by getCategorizedTvCategoryRowByCategoryId and aliased as _id for adapters.
     */
    public static final String PROGRAM_CATEGORY_KEY_CATEGORY_ID = "categoryId";
    public static final String PROGRAM_CATEGORY_KEY_CATEGORY_NAME = "name";
    public static final String PROGRAM_CATEGORY_KEY_HAVE_CHANNELS = "haveChannels";
    public static final String PROGRAM_CATEGORY_KEY_ICON_TYPE= "iconType";

    //program Categories table name
    public static final String PROGRAM_CATEGORY_TABLE_NAME = "programCategoriesList";

    /**
     * Has the same text as PROGRAM_CATEGORY_TABLE_NAME, so either constant refers to the same
     * table.
     */
    @Deprecated
    public static final String CATEGORIZED_CATEGORIES_LIST_TABLE_NAME = "programCategoriesList";

    //categorized Channels table name
    public static final String CATEGORIZED_CHANNELS_LIST_TABLE_NAME = "programCategoryChannelList";

    //programs table name
    public static final String PROGRAMS_TABLE_NAME = "channelProgram";

    public static final String PROGRAMS_KEY_TABLE_ID = "id";
    /**
     * Links a program row to one listOfPrograms row, and has the same text as PROGRAMS_CACHE_ID.
     */
    public static final String PROGRAMS_KEY_CACHE_ID = "cacheId";
    public static final String PROGRAMS_KEY_TELECAST_ID = "telecastId";
    public static final String PROGRAMS_KEY_PROGRAM_NAME = "programName";
    public static final String PROGRAMS_KEY_PROGRAM_SHORT_NAME = "programShortName";
    public static final String PROGRAMS_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String PROGRAMS_KEY_PROGRAM_CATEGORY = "programCategory";
    public static final String PROGRAMS_KEY_PROGRAM_RATING = "programRating";
    public static final String PROGRAMS_KEY_PROGRAM_PREVIEW = "programPreview";
    public static final String PROGRAMS_KEY_PROGRAM_META_JSON = "programMeta";
    public static final String PROGRAMS_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    /**
     * Stored as Unix seconds, because queries compare it with currentTimeMillis() / 1000.
     */
    public static final String PROGRAMS_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String PROGRAMS_KEY_HAS_RECORD = "hasRecord";
    public static final String PROGRAMS_KEY_POSITION = "programPosition";
    public static final String PROGRAMS_KEY_URL = "url";

    //channelArchive table name
    public static final String ARCHIVE_TABLE_NAME = "channelArchive";

    /**
     * The archive table is built from the PROGRAMS_KEY names, so each ARCHIVE_KEY constant must
     * keep the same text as its PROGRAMS_KEY counterpart for cursor reads to find the column.
     */
    public static final String ARCHIVE_KEY_TABLE_ID = "id";
    public static final String ARCHIVE_KEY_TELECAST_ID = "telecastId";
    public static final String ARCHIVE_KEY_PROGRAM_NAME = "programName";
    public static final String ARCHIVE_KEY_PROGRAM_SHORT_NAME = "programShortName";
    public static final String ARCHIVE_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String ARCHIVE_KEY_PROGRAM_CATEGORY = "programCategory";
    public static final String ARCHIVE_KEY_PROGRAM_RATING = "programRating";
    public static final String ARCHIVE_KEY_PROGRAM_PREVIEW = "programPreview";
    public static final String ARCHIVE_KEY_PROGRAM_META_JSON = "programMeta";
    public static final String ARCHIVE_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String ARCHIVE_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String ARCHIVE_KEY_HAS_RECORD = "hasRecord";
    public static final String ARCHIVE_KEY_POSITION = "programPosition";
    public static final String ARCHIVE_KEY_URL = "url";

    //programCache table name
    public static final String PROGRAMS_CACHE_TABLE_NAME = "listOfPrograms";

    /**
     * Primary key of listOfPrograms; its value is what writeNewProgramsCacheIndex returns.
     */
    public static final String PROGRAMS_CACHE_ID = "cacheId";
    public static final String PROGRAMS_CACHE_CHANNEL_ID = CHANNELS_KEY_CHANNEL_ID;
    /**
     * Stored as TEXT and compared exactly, so writers and readers must format dates identically.
     */
    public static final String PROGRAMS_CACHE_DATE = "date";

    //fields name
    public static final String FAVORITES_CHANNELS_KEY_ID = _ID;
    public static final String FAVORITES_CHANNELS_KEY_CHANNEL_ID = "channelId";

    //favorites channels table name
    public static final String FAVORITES_CHANNELS_TABLE_NAME = "favoritesChannels";

    //fields name
    public static final String FAVORITES_PROGRAMS_KEY_ID = _ID;
    public static final String FAVORITES_PROGRAMS_KEY_CHANNEL_ID = "channelId";
    public static final String FAVORITES_PROGRAMS_KEY_TELECAST_ID = "telecastId";
    public static final String FAVORITES_PROGRAMS_KEY_BEGIN_TIME = "programBeginTime";
    public static final String FAVORITES_PROGRAMS_KEY_PROGRAM_NAME = "programName";

    //favorites programs table name
    public static final String FAVORITES_PROGRAMS_TABLE_NAME = "favoritesPrograms";

    /**
     * Pop-up messages use _id as an AUTOINCREMENT key, which orders them for the smallest-_id
     * lookups.
     */
    public static final String POP_MESSAGES_KEY_ID = _ID;
    public static final String POP_MESSAGES_KEY_MESSAGE_TEXT = "text";
    public static final String POP_MESSAGES_KEY_MESSAGE_SUBJECT = "subject";

    public static final String POP_MESSAGES_TABLE_NAME = "popMessages";
    /**
     * The type fragments carry spaces on both sides so they can be concatenated directly: "name" +
     * TEXT_COLUMN gives "name TEXT ".
     */
    private static final String TEXT_COLUMN = " TEXT ";
    private static final String INTEGER_COLUMN = " INTEGER ";
    /**
     * A declared type containing DOUB gets REAL affinity in SQLite, so these columns store
     * floating-point values.
     */
    private static final String DOUBLE_COLUMN = " DOUBLE ";

    public static final String SEARCH_KEY_ID = BaseColumns._ID;
    /**
     * Declared UNIQUE in the search table, so each string is stored at most once.
     */
    public static final String SEARCH_KEY_TEXT = "searchKeyText";

    public static final String SEARCH_TABLE_NAME = "searchTableName";

    public static final String TARIFFS_KEY_ID = "id";
    public static final String TARIFFS_KEY_NAME = "name";
    public static final String TARIFFS_KEY_PERIOD = "period";
    public static final String TARIFFS_KEY_PRICE = "price";
    public static final String TARIFFS_KEY_IS_ASSIGNED = "isAssigned";
    public static final String TARIFFS_KEY_CHANNELS_COUNT = "channelsCount";

    public static final String TARIFFS_TABLE_NAME = "tariffs";

    public static final String PAYMENTS_KEY_ID = "id";
    public static final String PAYMENTS_KEY_COMMENT = "comment";
    public static final String PAYMENTS_KEY_AMOUNT = "amount";
    public static final String PAYMENTS_KEY_DATETIME = "datetime";

    public static final String PAYMENTS_TABLE_NAME = "payments";

    public static final String FILM_GENRE_NAME_TABLE = "genres";
    /**
     * Name of the genres AUTOINCREMENT primary key, not the genre id used in queries.
     */
    public static final String FILM_GENRE_ROW_ID = "genreId";
    /**
     * The genre id column matched by getNameVideoGenre and returned by getFilmGenres.
     */
    public static final String FILM_GENRE_ID = "id";
    public static final String FILM_GENRE_NAME = "name";
    public static final String FILM_GENRE_IS_CATEGORY = "is_category";
    public static final String FILM_GENRE_COUNT = "count";

    public static final String VIDEO_NAME_TABLE = "films";
    public static final String VIDEO_ROW_ID = "id";
    /**
     * The per-video id that getVideoInfo returns. The films primary key is the separate id column.
     */
    public static final String VIDEO_ID = "videoId";
    public static final String VIDEO_GENRE_ID = "genreId";
    public static final String VIDEO_NAME = "name";
    public static final String VIDEO_THUMBNAIL_SMALL = "thumbnailSmall";
    public static final String VIDEO_YEAR = "year";
    public static final String VIDEO_GENRES = "genres";
    public static final String VIDEO_PROVIDER = "provider";
    public static final String VIDEO_PAGE_NUMBER = "pageNumber";

    public static final String VIDEO_DETAIL_NAME_TABLE = "filmsDetails";
    public static final String VIDEO_DETAIL_ROW_ID = "id";
    /**
     * The film id that getVideoDetails matches. Rows also have their own id primary key.
     */
    public static final String VIDEO_DETAIL_ID = "filmId";
    public static final String VIDEO_DETAIL_NAME = "name";
    public static final String VIDEO_DETAIL_NAME_ORIG = "nameOrig";
    public static final String VIDEO_DETAIL_THUMBNAIL_SMALL = "thumbnailSmall";
    public static final String VIDEO_DETAIL_THUMBNAIL_BIG = "thumbnailBig";
    public static final String VIDEO_DETAIL_DESCRIPTION = "description";
    public static final String VIDEO_DETAIL_YEAR = "year";
    public static final String VIDEO_DETAIL_ACTORS = "actors";
    public static final String VIDEO_DETAIL_DIRECTOR = "director";
    public static final String VIDEO_DETAIL_GENRES = "genres";
    public static final String VIDEO_DETAIL_COUNTRIES = "countries";
    public static final String VIDEO_DETAIL_GENRES_KINOPOISK = "genresKinopoisk";
    public static final String VIDEO_DETAIL_IS_FAVORITED = "isFavorited";
    public static final String VIDEO_DETAIL_IS_PARENT_CONTROL = "isParentControl";
    public static final String VIDEO_DETAIL_IS_PACKAGE = "isPackage";
    public static final String VIDEO_DETAIL_IS_SEASON = "isSeason";
    public static final String VIDEO_DETAIL_IS_ANNOUNCEMENT = "isAnnouncement";
    public static final String VIDEO_DETAIL_PROVIDER = "provider";
    public static final String VIDEO_DETAIL_LANGUAGE = "language";
    public static final String VIDEO_DETAIL_RATING = "rating";
    public static final String VIDEO_DETAIL_KINOPOISK_RATING = "kinopoiskRating";
    public static final String VIDEO_DETAIL_IMDB_RATING = "imdbRating";
    public static final String VIDEO_DETAIL_AVERAGE_CUSTOMERS_RATING = "averageCustomersRating";
    public static final String VIDEO_DETAIL_CUSTOMER_RATING = "customersRating";
    public static final String VIDEO_DETAIL_DURATION = "duration";
    public static final String VIDEO_DETAIL_POSITION = "position";
    public static final String VIDEO_DETAIL_POSITION_ASSET_ID = "positionAssetId";

    /**
     * Table of actions attached to videos; actionName, url and duration are read per video.
     */
    public static final String VIDEO_DETAIL_ACTIONS_NAME_TABLE = "actions";
    public static final String VIDEO_DETAIL_ACTIONS_ROW_ID = "id";
    public static final String VIDEO_DETAIL_ACTIONS_ACTION = "actionName";
    public static final String VIDEO_DETAIL_ACTIONS_CAPTION = "caption";
    public static final String VIDEO_DETAIL_ACTIONS_PRICE = "price";
    public static final String VIDEO_DETAIL_ACTIONS_URL = "url";
    /**
     * Declared TEXT in the actions table, so filters on it compare as text.
     */
    public static final String VIDEO_DETAIL_ACTIONS_VIDEO_ID = "videoId";
    public static final String VIDEO_DETAIL_ACTIONS_FILE_ID = "fileId";
    public static final String VIDEO_DETAIL_ACTIONS_DURATION = "duration";

    /**
     * Used as a table name here, while VIDEO_DETAIL_ACTORS uses the same text as a column of
     * filmsDetails; the two do not clash.
     */
    public static final String VIDEO_DETAIL_ACTORS_NAME_TABLE = "actors";
    public static final String VIDEO_DETAIL_ACTORS_ROW_ID = "id";
    /**
     * Links actor rows to a film through the same filmId values used by the details table.
     */
    public static final String VIDEO_DETAIL_ACTORS_FILM_ID = "filmId";
    public static final String VIDEO_DETAIL_ACTORS_ID = "actorId";
    public static final String VIDEO_DETAIL_ACTORS_NAME = "name";
    public static final String VIDEO_DETAIL_ACTORS_PHOTO = "photo";
    public static final String VIDEO_DETAIL_ACTORS_COUNTRY = "country";
    public static final String VIDEO_DETAIL_ACTORS_GENDER = "gender";
    public static final String VIDEO_DETAIL_ACTORS_BIRTHDATE = "birthdate";
}
