/*
 * Parses JSON responses from the middleware API as Jackson token streams, with one public method
 * per response type, and turns them into database rows, AppVariables state, Bundles or event
 * objects. Each parser walks the top-level object field by field. It reads the field name, steps
 * onto the value, dispatches on the name in a switch, and hands each array element to a private
 * helper that reads one object into ContentValues. Side effects happen while the stream is read,
 * so tables are cleared before parsing, and a response that fails midway leaves them partly
 * filled. Unrecognised fields go into a shared static set through addUnknownParam, which most
 * parses flush to the logger with sendUnknownParamsError when they finish.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import im.micro.dimm.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentCreateEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentMerchantUrlEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedGenreListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedVideoListEvent;

/**
 *
 * Парсер ответов на запросы к API mw
 * с использованием потоков
 *
 */

public class TvMiddlewareRequestParser {

    /**
     * Shared by every parser and thread. It is created on the first unknown field and set back to
     * null after each flush. Every access is inside a static synchronized method, so the class
     * monitor guards it. Because it is a set, an identical description reported twice, for example
     * by two channels with the same odd field and value, is kept only once.
     */
    private static HashSet<String> unknownJsonResponseParam = null;

    /**
     * Stores login fields in AppVariables and the device id as they arrive, then returns an event
     * carrying the "error" value and "status_reason". A null stream gives an event with code -1
     * and no reason set. A response without "error" also reports -1, so only an explicit 0 lets
     * the saved login be updated below.
     */
    public static OnLoadedLoginEvent loginResponseParseJackson(Context context, InputStream jsonInputStream) throws IOException {
        OnLoadedLoginEvent event;
        String abonement = null;
        String statusReason = null;
        int errorCode = -1;
        // The null-stream path does no parsing and does not flush the unknown-field set.
        if (jsonInputStream == null) {
            event = new OnLoadedLoginEvent(errorCode);
        } else {
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            // The root START_OBJECT has no current name, so the null check skips it. Each
            // FIELD_NAME token then supplies the name. The loop stops at the first END_OBJECT it
            // reaches, which is the root's own only when every nested value was consumed inside
            // its case.
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (fieldName == null) {
                    continue;
                }
                // Moves from the FIELD_NAME onto the value token. Without this step,
                // getValueAsString would return the field name itself, and the value would be read
                // as the next field.
                jp.nextToken();
                switch (fieldName) {
                    case "authkey":
                        // Setters run immediately. If parsing throws later, the values stored so
                        // far stay in AppVariables even though no event is returned.
                        AppVariables.setAuthKey(jp.getValueAsString(""));
                        break;
                    case "error":
                        // getValueAsInt(-1) also converts numeric strings, and it gives -1 for a
                        // JSON null, which is the same result as a missing key.
                        errorCode = jp.getValueAsInt(-1);
                        break;
                    case "account_id":
                        AppVariables.setAccountId(jp.getValueAsInt(-1));
                        break;
                    case "abonement":
                        // Without a default, getValueAsString() returns null for a JSON null, so a
                        // null abonement skips the login update just as a missing one does.
                        abonement = jp.getValueAsString();
                        break;
                    case "status_reason":
                        statusReason = jp.getValueAsString(null);
                        break;
                    case "firstname":
                        AppVariables.setFirstName(jp.getValueAsString(""));
                        break;
                    case "lastname":
                        AppVariables.setLastName(jp.getValueAsString(""));
                        break;
                    case "ip_address":
                        AppVariables.setIpAddress(jp.getValueAsString(""));
                        break;
                    case "last_channel":
                        AppVariables.setLastViewChannelId(jp.getValueAsInt(-1));
                        break;
                    case "parent_code":
                        AppVariables.setParentCode(jp.getValueAsString(""));
                        break;
                    // These keys are read past without being stored. That works only because their
                    // values are single scalar tokens, which the outer loop steps over.
                    case "contract_number":
                        break;
                    case "activation_days_left":
                        // getValueAsInt gives -1 when the value is null or cannot be read, so -1
                        // marks an unknown number of activation days.
                        AppVariables.setActivationDayLeft(jp.getValueAsInt(-1));
                        break;
                    case "utc_time":
                        // Read as a long because the value may not fit in an int. A null or
                        // unreadable value becomes -1.
                        AppVariables.setLoginUtcTime(jp.getValueAsLong(-1));
                        break;
                    case "use_timeshift":
                        break;
                    case "customer_ext_id":
                        break;
                    case "data_centers":
                        // data_centers may be an array or an object. Its tokens are drained up to
                        // the first END_ARRAY or END_OBJECT respectively, so the outer loop
                        // resumes at the next field. For a scalar, nothing is consumed.
                        if (JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                            while (nextToken(jp) != JsonToken.END_ARRAY) {
                            }
                        } else if (JsonToken.START_OBJECT.equals(jp.getCurrentToken())) {
                            while (nextToken(jp) != JsonToken.END_OBJECT) {
                            }
                        }
                        break;
                    case "data_center_id":
                        break;
                    case "customer_id":
                        break;
                    case "tariffs_list":
                        break;
                    case "device_uid":
                        // A null or missing device_uid leaves the stored device id unchanged. Only
                        // a present value replaces it, and a number counts because it comes back
                        // as its text.
                        final String deviceUid = jp.getValueAsString(null);
                        if (deviceUid != null) {
                            AppUtils.setDeviceId(context, deviceUid);
                        }
                        break;
                    case "template":
                        AppVariables.setTemplate(jp.getValueAsString(""));
                        break;
                    default:
                        // Unrecognised fields are recorded. addUnknownParam also drains an array
                        // or object value, so the loop stays aligned on field names.
                        addUnknownParam("Login response", fieldName, jp);
                        break;
                }
            }
            // Runs only after the whole object has been read, so the order of fields does not
            // matter. The saved login changes only when all three hold: an abonement was present,
            // error was 0, and the isLogoutEnabled resource is true. For example, error 0 without
            // "abonement" leaves it as it was.
            if (abonement != null && errorCode == 0 && context.getResources().getBoolean(R.bool.isLogoutEnabled)) {
                AppUtils.updateLogin(context, abonement);
            }
            // Flushes the unknown fields collected so far, including any left over from earlier
            // parses.
            sendUnknownParamsError();
            event = new OnLoadedLoginEvent(errorCode);
            // The reason stays null when "status_reason" was absent or JSON null.
            event.setStatusReason(statusReason);
        }
        return event;
    }

    /**
     * Returns an event filled field by field. A null stream gives the event exactly as its
     * constructor leaves it. As a side effect, a "message" object is written to the database
     * before the event is returned. "command" objects are drained and ignored.
     */
    public static AccountStatusReceivedEvent accountStatusResultParseJackson(InputStream jsonInputStream) throws IOException {
        AccountStatusReceivedEvent event = new AccountStatusReceivedEvent();
        if (jsonInputStream != null) {
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (fieldName == null) {
                    continue;
                }
                jp.nextToken();
                switch (fieldName) {
                    case "status":
                        // A null or unreadable status becomes 0.
                        int status = jp.getValueAsInt(0);
                        event.setStatus(status);
                        break;
                    case "channel_list_changed":
                        break;
                    case "utc_time":
                        // getValueAsLong() without an argument gives 0 for a null or non-numeric
                        // value.
                        long untTime = jp.getValueAsLong();
                        event.setUtcTime(untTime);
                        break;
                    case "has_new_messages":
                        break;
                    case "message":
                        // "message" must be an object. Any other type fails the whole parse at the
                        // parser's location, because parsePopMessageData reads until END_OBJECT
                        // and would otherwise run into the outer object's fields.
                        if (!JsonToken.START_OBJECT.equals(jp.getCurrentToken())) {
                            throw new JsonParseException("Account message not contain object", jp.getTokenLocation());
                        }
                        // The parser is positioned on the message's START_OBJECT. On return it
                        // sits on that object's END_OBJECT, so the outer loop continues with the
                        // next field.
                        boolean hasMessage = parsePopMessageData(jp);
                        event.setMessagePresent(hasMessage);
                        break;
                    case "status_reason":
                        String statusReason = jp.getValueAsString();
                        event.setStatusReason(statusReason);
                        break;
                    case "error":
                        // The error value is read and thrown away. The call does not move the
                        // parser.
                        jp.getValueAsInt();
                        break;
                    case "command":
                            // Drains the command object up to the first END_OBJECT without reading
                            // its contents. The whole value is consumed only when the object
                            // contains no nested object.
                            while (nextToken(jp) != JsonToken.END_OBJECT) {}
                        break;
                    default:
                        addUnknownParam("Account status", fieldName, jp);
                        break;
                }
            }
            sendUnknownParamsError();
        }
        return event;
    }

    /**
     * Reads one message object, from its START_OBJECT through its END_OBJECT, and returns whether
     * its "text" was non-empty. Only then is the message stored through the DBHelper singleton,
     * with its subject, which is empty when absent. If the singleton is null, the message is not
     * stored but true is still returned, so the event still reports a message.
     */
    private static boolean parsePopMessageData(JsonParser jp) throws IOException {
        boolean hasMessage = false;
        String messageSubject = "";
        String message = "";
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "text":
                    // TextUtils.isEmpty treats both null and "" as empty, so {"text": null} and
                    // {"text": ""} both count as no message.
                    message = jp.getValueAsString(null);
                    if (!TextUtils.isEmpty(message)) {
                        hasMessage = true;
                    }
                    break;
                case "subject":
                    messageSubject = jp.getValueAsString("");
                    break;
                default:
                    // Unknown message fields are reported under their own label, so the report
                    // shows they came from inside the message object.
                    addUnknownParam("AccountStatus message", fieldName, jp);
                    break;
            }
        }
        if (hasMessage) {
            // Write message to DB
            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper != null) {
                dbHelper.addPopMessage(message, messageSubject);
            }
        }
        return hasMessage;
    }

    /**
     * Rebuilds the channel category table. The table is cleared, the synthetic "display all" row
     * goes in first, and then each element of "categories" is appended. Returns false without
     * touching the table for a null stream, and false after logging when DBHelper is missing.
     * Otherwise it returns true: the "error" value is read but never used, so a server error still
     * returns true with only the synthetic row written.
     */
    public static Boolean channelCategoriesListParseJackson(Context impulsAppContext, InputStream jsonInputStream) throws IOException {
        if (jsonInputStream == null) {
            return false;
        }
        final DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        }
        // Clearing happens before parsing. If the stream fails afterwards, the table holds only
        // the rows written before the failure.
        dbHelper.clearCategoriesTable();
        // Write DisplayAllCategoty to DB
        dbHelper.writeCategory(getDisplayAllMenuCategory(impulsAppContext));
        ContentValues contentValues;
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    jp.getValueAsInt();
                    break;
                case "categories":
                    // A non-array "categories" value fails fast. The element loop below depends on
                    // meeting each element's START_OBJECT followed by its fields.
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("categories not contain array", jp.getTokenLocation());
                    }
                    // Each nextToken lands on an element's START_OBJECT. parseCategoryData then
                    // consumes through that element's END_OBJECT, so the next iteration sees
                    // either the next element or the array's END_ARRAY.
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValues = parseCategoryData(jp);
                        dbHelper.writeCategory(contentValues);
                    }
                    break;
                default:
                    addUnknownParam("Channel categories list", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return true;
    }

    /**
     * Replaces the categorized channel table with the elements of the "programs" array, which are
     * read as channel objects with their times shifted by the device offset. The clear and the
     * inserts run under the application-context monitor, as categorizedCategoriesListParseJackson
     * does. The null-stream and missing-helper returns happen inside that monitor, and
     * sendUnknownParamsError runs after it is released. The result is true whatever "error" says.
     */
    public static boolean categorizedChannelsListParseJackson(Context impulsAppContext, InputStream jsonInputStream, int categoryId) throws IOException {
        int timeOffset;
        // lock on the application context to serialize concurrent parsing
        synchronized (impulsAppContext.getApplicationContext()) {
            if (jsonInputStream == null) {
                return false;
            }
            SharedPreferences sp = AppVariables.getAppSharedPreferences(impulsAppContext);
            // The device time offset is read once per parse and applied to every positive
            // programme time. It is 0 when never stored.
            timeOffset = sp.getInt("deviceTimeOffset", 0);
            final DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper == null) {
                Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
                return false;
            }
            // Only the channel table is cleared here. The categorized categories table is left
            // unchanged.
            dbHelper.clearCategorizedTvChannelListTable();

            ContentValues contentValues;

            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (fieldName == null) {
                    continue;
                }
                jp.nextToken();
                switch (fieldName) {
                    case "error":
                        jp.getValueAsInt();
                        break;
                    case "programs":
                        // The type check comes after the table was cleared, so a malformed
                        // "programs" value leaves the table empty when the exception propagates.
                        if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                            throw new JsonParseException("categorized channels not contain array", jp.getTokenLocation());
                        }
                        while (nextToken(jp) != JsonToken.END_ARRAY) {
                            contentValues = parseChannelData(jp, timeOffset);
                            dbHelper.writeCategorizedChannel(contentValues);
                        }
                        break;
                    default:
                        addUnknownParam("Categorized channels list", fieldName, jp);
                        break;
                }
            }
        }
        sendUnknownParamsError();
        return true;
    }

    /**
     * Like the categorized channels parse, this method holds the application-context lock and takes
     * the class lock inside it (addUnknownParam). Any new code that takes the same two locks must
     * take them in the same order, or it can deadlock.
     */
    public static Boolean categorizedCategoriesListParseJackson(Context impulsAppContext, InputStream jsonInputStream) throws IOException {
        ContentValues contentValues;

        // lock on the application context to serialize concurrent parsing
        synchronized (impulsAppContext.getApplicationContext()) {
            if (jsonInputStream == null) {
                // Unlike most parsers, a missing DBHelper here returns false without logging an
                // exception.
                return false;
            }
            final DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper == null) {
                return false;
            }
            // Both categorized tables are cleared. Reloading the categories therefore also drops
            // the channels loaded by the last categorized channels parse.
            dbHelper.clearCategorizedTvCategoriesListTable();
            dbHelper.clearCategorizedTvChannelListTable();

            // Write DisplayAllCategoty to DB
            contentValues = new ContentValues();
            // The synthetic "display all" row has categoryId -1, a label from resources, an empty
            // icon type and haveChannels 1, the same flag every server category gets. It is
            // written before the server rows.
            contentValues.put("categoryId", -1);
            contentValues.put("name", impulsAppContext.getString(R.string.displayAllListItemLabel));
            contentValues.put("iconType", "");
            contentValues.put("haveChannels", 1);
            dbHelper.writeCategorizedTvCategory(contentValues);

            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (fieldName == null) {
                    continue;
                }
                jp.nextToken();
                switch (fieldName) {
                    case "error":
                        jp.getValueAsInt();
                        break;
                    case "categories":
                        if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                            throw new JsonParseException("Categorized TV categories not contain array", jp.getTokenLocation());
                        }
                        while (nextToken(jp) != JsonToken.END_ARRAY) {
                            // Each element becomes one row as soon as its END_OBJECT is read.
                            // Server order is kept as insertion order after the synthetic row.
                            contentValues = parseCategorizedCategoryData(jp);
                            dbHelper.writeCategorizedTvCategory(contentValues);
                        }
                        break;
                    default:
                        addUnknownParam("Categorized TV categories list", fieldName, jp);
                        break;
                }
            }
        }
        // Runs outside the application-context monitor and takes only the class monitor.
        sendUnknownParamsError();
        return true;
    }

    /**
     * Updates existing channel rows in place from a "channels" array instead of rebuilding the
     * table. Rows for channels missing from the response are kept. Returns false for a null stream
     * or a missing DBHelper, and true otherwise, whatever "error" says.
     */
    public static Boolean channelsListParseUpdateWithJackson(Context impulsAppContext, InputStream jsonInputStream) throws IOException {
        int timeOffset;

        if (jsonInputStream == null) {
            return false;
        }
        ContentValues contentValues;
        SharedPreferences sp = AppVariables.getAppSharedPreferences(impulsAppContext);
        timeOffset = sp.getInt("deviceTimeOffset", 0);
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        }
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    jp.getValueAsInt();
                    break;
                case "channels":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("channels not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        // Times are shifted by the device offset exactly as in
                        // channelsListParseNewJackson, so updated rows and freshly inserted rows
                        // use the same clock.
                        contentValues = parseChannelData(jp, timeOffset);
                        // Update channel data in DB
                        final Integer id = contentValues.getAsInteger("channelId");
                        // Without an "id" field there is no channelId key and the element is
                        // skipped. An id that getValueAsInt cannot read becomes -1 and is still
                        // passed to updateChannel.
                        if (id != null) {
                            dbHelper.updateChannel(contentValues, id);
                        }
                    }
                    break;
                default:
                    addUnknownParam("Channels list", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return true;
    }

    /**
     * Rebuilds the channel list from scratch. The channel table and both programme tables are
     * cleared, then each "channels" element is inserted. Returns false for a null stream or a
     * missing DBHelper, and true otherwise.
     */
    public static boolean channelsListParseNewJackson(Context impulsAppContext, InputStream jsonInputStream) throws IOException {
        int timeOffset;

        if (jsonInputStream == null) {
            return false;
        }
        SharedPreferences sp = AppVariables.getAppSharedPreferences(impulsAppContext);
        timeOffset = sp.getInt("deviceTimeOffset", 0);
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        }
        // The clears and inserts run while holding the DBHelper instance's monitor, so other code
        // synchronising on the same instance waits for the whole rebuild. Inside, addUnknownParam
        // takes the class monitor, so the order here is DBHelper first and class second. Code
        // taking the two the other way round could deadlock with this parse.
        synchronized (dbHelper) {
            // All three tables are emptied before the first token is read. A response that fails
            // to parse leaves them empty or partly filled.
            dbHelper.clearChannelsTable();
            dbHelper.clearListOfProgramsTable();
            dbHelper.clearChannelProgramTable();

            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            ContentValues contentValues;
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                if (fieldName == null) {
                    continue;
                }
                jp.nextToken();
                switch (fieldName) {
                    case "error":
                        jp.getValueAsInt();
                        break;
                    case "channels":
                        if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                            throw new JsonParseException("channels not contain array", jp.getTokenLocation());
                        }
                        while (nextToken(jp) != JsonToken.END_ARRAY) {
                            // Each channel row is inserted as soon as its object closes. There is
                            // no update path here, because the table was just cleared.
                            contentValues = parseChannelData(jp, timeOffset);
                            // Write channel data to DB
                            dbHelper.writeChannel(contentValues);
                        }
                        break;
                    default:
                        addUnknownParam("Channels list", fieldName, jp);
                        break;
                }
            }
        }
        sendUnknownParamsError();
        return true;
    }

    /**
     * Adds one EPG response to the programme cache. A cache index row keyed by epgCacheHash and
     * requestDateTime is written first, and every programme row is tagged with its row id as
     * "cacheId". Returns null for a null stream and 0 when there is no DBHelper. Otherwise it
     * returns the number of programme rows written: a "programs" array of 3 elements returns 3
     * even when "error" is non-zero. Nothing is cleared here.
     */
    public static Integer programsListParseJackson(Context context, String epgCacheHash, String requestDateTime, InputStream jsonInputStream) throws IOException {
        int timeOffset;
        if (jsonInputStream == null) {
            return null;
        }
        SharedPreferences sp = AppVariables.getAppSharedPreferences(context);
        timeOffset = sp.getInt("deviceTimeOffset", 0);
        DBHelper dbHelper = DBHelper.getInstance();

        if (dbHelper == null) {
            return 0;
        }
        // WRITE CACHE INDEX REQUESTS
        final long newProgramsCacheRowId = dbHelper.writeNewProgramsCacheIndex(epgCacheHash, requestDateTime);
        Logger.debugCapture("ProgramsListParser: To table listOfPrograms add row with id = " + String.valueOf(newProgramsCacheRowId), Logger.ErrorLevel.DEBUG);
        // WRITE PROGRAMS
        int programListPositionsCount = 0;

        ContentValues contentValues;

        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "programs":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("programs not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        // Times are shifted by the device offset, unlike in the archive overload
                        // below, which stores them as received.
                        contentValues = parseChannelProgramData(jp, timeOffset);
                        contentValues.put("cacheId", newProgramsCacheRowId);
                        // Write program data to DB
                        dbHelper.writeProgramPosition(contentValues);
                        // Counts rows handed to writeProgramPosition, not rows the database
                        // reports as stored.
                        programListPositionsCount++;
                    }
                    break;
                case "error":
                    jp.getValueAsInt();
                    break;
                default:
                    addUnknownParam("Programs list", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return programListPositionsCount;
    }

    /**
     * Replaces the archive programme table and returns the response's "error" value, or 0 when
     * that key is absent, or -1 without a database helper. Archive times are stored without the
     * device time offset, unlike live programme times.
     */
    public static Integer programsListParseJackson(InputStream jsonInputStream) throws IOException {
        DBHelper dbHelper = DBHelper.getInstance();

        if (dbHelper == null) {
            return -1;
        }
        // Emptied before reading, so a failed parse leaves only the archive rows written before
        // the error.
        dbHelper.clearArchiveProgramTable();

        ContentValues contentValues;

        int errorCode = 0;
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "programs":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("programs not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValues = parseArchiveProgramData(jp);
                        // Write program data to DB
                        dbHelper.writeArchiveProgram(contentValues);
                    }
                    break;
                case "error":
                    // getValueAsInt() without a default gives 0 for a null or non-numeric error,
                    // which is the same as a missing key.
                    errorCode = jp.getValueAsInt();
                    break;
                default:
                    addUnknownParam("Programs list for archive", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return errorCode;
    }

    /**
     * Returns the "uri" string from a programme URL response. It returns "" for a null stream, a
     * missing key or a JSON null. The loop calls jp.nextToken() directly and stops on null, so a
     * truncated or empty body ends the loop and returns what was read so far, instead of throwing
     * like the nextToken helper.
     */
    public static String programUrlRequestParseJackson(InputStream jsonInputStream) throws IOException {
        if (jsonInputStream == null) {
            return "";
        }
        String uriValue = "";
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        for (JsonToken token = jp.nextToken(); token != null && token != JsonToken.END_OBJECT; token = jp.nextToken()) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    jp.getValueAsInt();
                    break;
                case "uri":
                    uriValue = jp.getValueAsString("");
                    break;
                default:
                    addUnknownParam("Program Url", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return uriValue;
    }

    /**
     * Stores balance figures in AppVariables and refills the tariff and payment tables from the
     * customer info response. Each table is cleared only when its array key appears, so a response
     * without "payments" leaves the earlier payment rows in place. Amounts missing from the
     * response leave AppVariables unchanged; null or non-numeric ones are stored as -1. Returns
     * false for a null stream or a missing DBHelper, and true otherwise.
     */
    public static boolean customerInfoParseJackson(InputStream jsonInputStream) throws IOException {
        if (jsonInputStream == null) {
            return false;
        }
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return false;
        }
        ContentValues contentValues;
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    jp.getValueAsInt();
                    break;
                case "balance":
                    // getValueAsDouble(-1) accepts integers, decimals and numeric strings. For
                    // example, "12.5" and 12.5 both store 12.5.
                    AppVariables.setBalance(jp.getValueAsDouble(-1));
                    break;
                case "monthly_payment":
                    AppVariables.setMonthlyPayment(jp.getValueAsDouble(-1));
                    break;
                case "annual_payment":
                    AppVariables.setAnnualPayment(jp.getValueAsDouble(-1));
                    break;
                case "current_debt_amount":
                    AppVariables.setCurrentDebtAmount(jp.getValueAsDouble(-1));
                    break;
                case "tariffs":
                    // The array check comes before the clear, so a malformed "tariffs" value
                    // throws without wiping the existing tariff rows.
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("tariffs not contain array", jp.getTokenLocation());
                    }
                    dbHelper.clearTariffsTable();
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValues = parseTariffsInfoData(jp);
                        dbHelper.writeTariffsInfoData(contentValues);
                    }
                    break;
                case "payments":
                    // As with tariffs, the payments table is cleared only after the value is
                    // confirmed to be an array.
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("payments not contain array", jp.getTokenLocation());
                    }
                    dbHelper.clearPaymentsTable();
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValues = parsePaymentsInfoData(jp);
                        dbHelper.writePaymentsInfoData(contentValues);
                    }
                    break;
                default:
                    addUnknownParam("Customer info", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return true;

    }

    /**
     * Reads the whole stream into a string and always closes it. Every line, the last one
     * included, ends with "\n", whatever line endings the input used. Bytes are decoded with the
     * platform default charset. A read error is printed and null is returned.
     */
    @Nullable
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Builds an event holding child client ids and names in response order. A null stream returns
     * an event on which setChildClients was never called. The lint suppression is for the
     * Integer-keyed map, which is kept as a LinkedHashMap so that iteration follows the server's
     * order.
     */
    @SuppressLint("UseSparseArrays")
    public static OnChildClientsListLoadedEvent parseChildClientsList(InputStream jsonInputStream) throws IOException {
        OnChildClientsListLoadedEvent childClientsListLoadedEvent = new OnChildClientsListLoadedEvent();
        // FULL CHILD CLIENTS NAME LIST
        LinkedHashMap<Integer, String> childClients = new LinkedHashMap<>();

        if (jsonInputStream != null) {
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                // The same pattern as the other loops, with the test inverted: the parser steps
                // onto the value only when the token carries a field name.
                if (fieldName != null) {
                    jp.nextToken();
                } else {
                    continue;
                }
                switch (fieldName) {
                    case "error":
                        jp.getValueAsInt();
                        break;
                    case "clients":
                        if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                            throw new JsonParseException("Child clients not contain array", jp.getTokenLocation());
                        }
                        while (nextToken(jp) != JsonToken.END_ARRAY) {
                            // parseAndAddChildClient consumes one element through its END_OBJECT
                            // and may add nothing if the element is incomplete.
                            parseAndAddChildClient(childClients, jp);
                        }
                        break;
                    default:
                        addUnknownParam("ChildClients", fieldName, jp);
                        break;
                }
            }
            sendUnknownParamsError();

            // record final data in event
            childClientsListLoadedEvent.setChildClients(childClients);
        }
        return childClientsListLoadedEvent;
    }

    /**
     * Reads one client object and adds it only when its id is not -1 and its name is not empty.
     * For example, {"id":7,"name":"Kitchen"} adds 7 mapped to "Kitchen", while {"id":7} or
     * {"name":"x"} adds nothing. A repeated id replaces the earlier name but, in a LinkedHashMap,
     * keeps the earlier position.
     */
    private static void parseAndAddChildClient(HashMap<Integer, String> childClients, JsonParser jp) throws IOException {
        int id = -1;
        String title = "";

        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String childClientFieldName = jp.getCurrentName();
            if (childClientFieldName == null) {
                continue;
            }
            jp.nextToken();

            switch (childClientFieldName) {
                case "id":
                    id = jp.getValueAsInt(-1);
                    break;
                case "name":
                    title = jp.getValueAsString("");
                    break;
                default:
                    addUnknownParam("'Child Clients' client field", childClientFieldName, jp);
                    break;
            }
        }
        // -1 is both the default and the value for an unreadable id, so a client whose real id is
        // -1 is dropped as well.
        if ((id != -1) && !"".equals(title)) {
            childClients.put(id, title);
        }
    }

    /*----------------------------------------------------------------------*/
    private static ContentValues parseChannelData(JsonParser jp, int timeOffset) throws IOException {
        // Reads one channel object into ContentValues under the local column names. The initial
        // capacity of 22 only sizes the map. Fields missing from the response are absent from the
        // map rather than defaulted, while fields present as null or unreadable get "" or -1.
        ContentValues contentValues = new ContentValues(22); // Map of values to insert in SQLite table
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    // The response's "id" is stored as channelId, which
                    // channelsListParseUpdateWithJackson later uses as the row key.
                    contentValues.put("channelId", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("channelName", jp.getValueAsString(""));
                    break;
                case "icon":
                    contentValues.put("icon", jp.getValueAsString(""));
                    break;
                case "url":
                    contentValues.put("url", jp.getValueAsString(""));
                    break;
                case "has_record":
                    contentValues.put("hasRecord", jp.getValueAsInt(-1));
                    break;
                case "has_npvr_service":
                    break;
                case "parent_control":
                    break;
                case "max_archive_duration":
                    contentValues.put("maxArchiveDuration", jp.getValueAsString(""));
                    break;
                case "is_parent_control":
                    contentValues.put("parentControl", jp.getValueAsInt(-1));
                    break;
                case "is_hidden":
                    contentValues.put("isHidden", jp.getValueAsInt(-1));
                    break;
                case "is_favorited":
                    contentValues.put("isFavorited", jp.getValueAsInt(-1));
                    break;
                case "program_id":
                    break;
                case "program_category":
                    contentValues.put("programCategory", jp.getValueAsString(""));
                    break;
                case "program_category_id":
                    break;
                case "program_begin_time":
                    // Only positive times are shifted, so -1 (missing or null) and 0 keep their
                    // meaning. For example, begin 1000 with an offset of 30 gives 1030, while -1
                    // stays -1.
                    long programBeginTime = jp.getValueAsLong(-1);
                    if (programBeginTime > 0)
                    {
                        programBeginTime += timeOffset;
                    }
                    contentValues.put("programBeginTime", programBeginTime);
                    break;
                case "program_end_time":
                    long programEndTime = jp.getValueAsLong(-1);
                    if (programEndTime > 0)
                    {
                        programEndTime += timeOffset;
                    }

                    contentValues.put("programEndTime", programEndTime);
                    break;
                case "program_description":
                    contentValues.put("programDescription", jp.getValueAsString(""));
                    break;
                case "program_name":
                    contentValues.put("programName", jp.getValueAsString(""));
                    break;
                case "program_rating":
                    break;
                case "program_meta":
                    break;
                case "program_preview_url":
                    contentValues.put("programPreviewUrl", jp.getValueAsString(""));
                    break;
                case "program_genres":
                    // skip array contents
                    while (nextToken(jp) != JsonToken.END_ARRAY) {/* empty */}
                    break;
                case "meta":
                    contentValues.put("meta", jp.getValueAsString(""));
                    break;
                case "channel_sort":
                    break;
                case "pause_live_tv_shift":
                    break;
                case "telemeter":
                    contentValues.put("telemeter", jp.getValueAsString(""));
                    break;
                case "telemeter_account_name":
                    contentValues.put("telemeter_account_name", jp.getValueAsString(""));
                    break;
                case "telemeter_tmsec_name":
                    contentValues.put("telemeter_tmsec_name", jp.getValueAsString(""));
                    break;
                case "telemeter_cat_id":
                    contentValues.put("telemeterCatId", jp.getValueAsString(""));
                    break;
                case "telemeter_vc_id":
                    contentValues.put("telemeterVcId", jp.getValueAsString(""));
                    break;
                case "telemeter_vc_version":
                    contentValues.put("telemeterVcVersion", jp.getValueAsString(""));
                    break;
                case "next_program_id":
                    break;
                case "next_program_name":
                    break;
                case "next_program_description":
                    break;
                case "next_program_category":
                    break;
                case "next_program_rating":
                    break;
                case "next_program_meta":
                    break;
                case "next_program_preview_url":
                    break;
                case "next_program_genres":
                    // skip array contents
                    while (nextToken(jp) != JsonToken.END_ARRAY) {/* empty */}
                    break;
                case "category_id":
                    // getIntValue accepts only a numeric token. A null or string id throws
                    // JsonParseException here, and the catch stores -1 instead, so the channel row
                    // is still written.
                    try {
                        contentValues.put("categoryId", jp.getIntValue());
                    } catch (JsonParseException parseException) {
                        // use -1 if can`t parse category id (null or something)
                        contentValues.put("categoryId", -1);
                    }
                    break;
                case "next_program_begin_time":
                    break;
                case "next_program_end_time":
                    break;
                default:
                     // Unrecognised channel fields are recorded per element. Identical
                     // descriptions from different channels collapse into one set entry.
                     addUnknownParam("Channel list", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one live programme object. Begin and end times get the device offset when positive, as
     * channel times do, and "id" is stored as telecastId.
     */
    private static ContentValues parseChannelProgramData(JsonParser jp, int timeOffset) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    contentValues.put("telecastId", jp.getValueAsInt(-1));
                    break;
                case "has_record":
                    contentValues.put("hasRecord", jp.getValueAsInt(-1));
                    break;
                case "has_npvr_service":
                    break;
                case "name":
                    contentValues.put("programName", jp.getValueAsString(""));
                    break;
                case "short_name":
                    contentValues.put("programShortName", jp.getValueAsString(""));
                    break;
                case "description":
                    contentValues.put("programDescription", jp.getValueAsString(""));
                    break;
                case "category":
                    contentValues.put("programCategory", jp.getValueAsString(""));
                    break;
                case "rating":
                    contentValues.put("programRating", jp.getValueAsInt(-1));
                    break;
                case "preview":
                    contentValues.put("programPreview", jp.getValueAsString(""));
                    break;
                case "meta":
                    contentValues.put("programMeta", jp.getValueAsString(""));
                    break;
                case "url":
                    contentValues.put("url", jp.getValueAsString(""));
                    break;
                case "begin_time":

                    // A missing begin_time never reaches this code, so the row has no
                    // programmeBeginTime key at all. A JSON null here is stored as -1.
                    long beginTime = jp.getValueAsLong(-1);
                    if (beginTime > 0)
                    {
                        beginTime += timeOffset;
                    }

                    contentValues.put("programBeginTime", beginTime);
                    break;
                case "end_time":

                    long endTime = jp.getValueAsLong(-1);
                    if (endTime > 0)
                    {
                        endTime += timeOffset;
                    }

                    contentValues.put("programEndTime", endTime);
                    break;
                case "position":
                    // position is the programme's ordinal, kept as sent. -1 marks a null or
                    // unreadable value.
                    contentValues.put("programPosition", jp.getValueAsInt(-1));
                    break;
                default:
                    addUnknownParam("Program list", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one archive programme into the same columns as parseChannelProgramData. The difference
     * is that begin and end times are stored exactly as received, with no device offset.
     */
    private static ContentValues parseArchiveProgramData(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    contentValues.put("telecastId", jp.getValueAsInt(-1));
                    break;
                case "has_record":
                    contentValues.put("hasRecord", jp.getValueAsInt(-1));
                    break;
                case "has_npvr_service":
                    break;
                case "name":
                    contentValues.put("programName", jp.getValueAsString(""));
                    break;
                case "short_name":
                    contentValues.put("programShortName", jp.getValueAsString(""));
                    break;
                case "description":
                    contentValues.put("programDescription", jp.getValueAsString(""));
                    break;
                case "category":
                    contentValues.put("programCategory", jp.getValueAsString(""));
                    break;
                case "rating":
                    contentValues.put("programRating", jp.getValueAsInt(-1));
                    break;
                case "preview":
                    contentValues.put("programPreview", jp.getValueAsString(""));
                    break;
                case "meta":
                    contentValues.put("programMeta", jp.getValueAsString(""));
                    break;
                case "url":
                    contentValues.put("url", jp.getValueAsString(""));
                    break;
                case "begin_time":
                    // For example, begin_time 1000 is stored as 1000 whatever deviceTimeOffset
                    // holds.
                    contentValues.put("programBeginTime", jp.getValueAsLong(-1));
                    break;
                case "end_time":
                    contentValues.put("programEndTime", jp.getValueAsLong(-1));
                    break;
                case "position":
                    contentValues.put("programPosition", jp.getValueAsInt(-1));
                    break;
                default:
                    addUnknownParam("Program list", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one channel category. channels_count defaults to 0 rather than -1. After the loop,
     * every row gets haveChannels 1, whatever the server sent.
     */
    private static ContentValues parseCategoryData(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    contentValues.put("categoryId", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("name", jp.getValueAsString(""));
                     break;
                case "color":
                    contentValues.put("color", jp.getValueAsString(""));
                    break;
                case "channels_count":
                    contentValues.put("channelsCount", jp.getValueAsInt(0));
                    break;
                default:
                    // Unknown param
                    addUnknownParam("Channel categories list", fieldName, jp);
                    break;
            }
        }
        contentValues.put("haveChannels", 1);
        return contentValues;
    }

    /**
     * Reads one categorized category (id, name, icon type) and marks it with haveChannels 1, like
     * the synthetic "display all" row written before it.
     */
    private static ContentValues parseCategorizedCategoryData(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    contentValues.put("categoryId", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("name", jp.getValueAsString(""));
                    break;
                case "icon_type":
                    contentValues.put("iconType", jp.getValueAsString(""));
                    break;
                default:
                    addUnknownParam("Categorized TV categories list", fieldName, jp);
                    break;
            }
        }
        contentValues.put("haveChannels", 1);
        return contentValues;
    }

    /**
     * Returns the stream "uri" for a channel. It returns null for a null stream, or when "uri" is
     * missing or JSON null. Unlike the other parsers, it flushes unknown fields only when this
     * response had one. That flush still sends every entry the shared set holds, including entries
     * left by earlier parses.
     */
    @Nullable
    public static String channelUrlParseJackson(InputStream jsonInputStream) throws IOException {
        if (jsonInputStream == null) {
            return null;
        }
        boolean hasUnknownParams = false;
        String channelUrl = null;
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    // Neither "error" nor "stream_service_id" is read. Their scalar values are
                    // simply stepped over by the loop.
                    break;
                case "ads":
                    if (JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        // Drains the "ads" array up to the first END_ARRAY token. A non-array
                        // value is left for the loop to step over.
                        while ((nextToken(jp) != JsonToken.END_ARRAY) && !JsonToken.END_ARRAY.equals(jp.getCurrentToken())) {
                        }
                    }
                    break;
                case "uri":
                    // getValueAsString() without a default returns null for a JSON null, which
                    // callers see the same as a missing uri.
                    channelUrl = jp.getValueAsString();
                    break;
                case "stream_service_id":
                    break;
                default:
                    addUnknownParam("channelUrl request", fieldName, jp);
                    hasUnknownParams = true;
                    break;
            }
        }
        if (hasUnknownParams) {
            sendUnknownParamsError();
        }
        return channelUrl;
    }

    /**
     * Passes sendSms into the event and fills the error code, abonement and password from the
     * registration response. A null stream returns the event with only sendSms set.
     */
    public static OnRegisterResponseEvent accountRegisterResultParse(InputStream jsonInputStream, byte sendSms) throws IOException {
        OnRegisterResponseEvent onRegisterResponseEvent = new OnRegisterResponseEvent(sendSms);
        if (jsonInputStream != null) {
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                if (field == null) {
                    continue;
                }
                jp.nextToken();
                switch (field) {
                    case "error":
                        onRegisterResponseEvent.setErrorCode(jp.getValueAsInt(-1));
                        break;
                    case "abonement":
                        String abonement = jp.getValueAsString("");
                        // Only the abonement is written to the debug log. The password goes onto
                        // the event without being logged.
                        Logger.debugCapture("Registered account " + abonement);
                        onRegisterResponseEvent.setAbonement(abonement);
                        break;
                    case "password":
                        onRegisterResponseEvent.setPassword(jp.getValueAsString(""));
                        break;

                    default:
                        addUnknownParam("Account register result", field, jp);
                        break;
                }
            }
            sendUnknownParamsError();
        }
        return onRegisterResponseEvent;
    }

    /**
     * Returns the "error" value of a settings save, or -1 for a null stream or a missing key.
     * getIntValue throws on a null or non-numeric error, so the call fails instead of returning
     * -1.
     */
    public static int settingSaveParseJackson(Context context, InputStream jsonInputStream) throws IOException {
        int error = -1;
        if (jsonInputStream == null) {
            return error;
        }
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    error = jp.getIntValue();
                    break;
                default:
                    addUnknownParam("Settings save", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return error;
    }

    /**
     * Replaces the film genre list and empties the video table, so videos from earlier genre pages
     * are dropped along with the old genres. As a static synchronized method it holds the class
     * monitor for the whole parse. That serialises it with the other video parsers, and
     * addUnknownParam calls from other threads wait until it finishes. Returns null for a null
     * stream or a missing DBHelper; otherwise it returns an event with the "error" value, or -1
     * when absent.
     */
    public static synchronized OnLoadedGenreListEvent genreListParseJackson(Context context, InputStream jsonInputStream) throws IOException {
        OnLoadedGenreListEvent event = null;
        if (jsonInputStream == null) {
            return event;
        }
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return event;
        }
        // Both tables are emptied before reading, so a failed parse leaves them empty or partly
        // filled.
        dbHelper.clearFilmGenreTable();
        dbHelper.clearVideoTable();
        ContentValues contentValues;
        int errorCode = -1;
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "genres":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("genres not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValues = parseGenres(jp);
                        dbHelper.writeFilmGenre(contentValues);
                    }
                    break;
                case "error":
                    // getIntValue throws for a null or non-numeric error value, instead of keeping
                    // -1.
                    errorCode = jp.getIntValue();
                    break;
                default:
                    addUnknownParam("Genre list", fieldName, jp);
                    break;
            }
        }
        // Built after the whole object is read, so "error" may appear before or after "genres".
        event = new OnLoadedGenreListEvent(errorCode);
        sendUnknownParamsError();
        return event;
    }

    /**
     * Appends one page of videos, tagging each row with genreId and pageNumber. Nothing is cleared
     * here; in this class only genreListParseJackson empties the video table. Returns null for a
     * null stream or a missing DBHelper; otherwise it returns an event with genreId, the "error"
     * value and "count", each -1 when absent. It runs under the class monitor.
     */
    public synchronized static OnLoadedVideoListEvent videoListParseJackson(Context context, InputStream jsonInputStream, int genreId, int pageNumber) throws IOException {
        OnLoadedVideoListEvent event = null;
        if (jsonInputStream == null) {
            return event;
        }

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return event;
        }
        int errorCode = -1;
        int countFilms = -1;

        ContentValues contentValues;

        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "videos":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("video list not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValues = parseVideoFilmData(jp);
                        // Taken from the method's arguments, so every row of one call carries the
                        // same genreId and pageNumber.
                        contentValues.put("genreId", genreId);
                        contentValues.put("pageNumber", pageNumber);
                        dbHelper.writeVideo(contentValues);
                    }
                    break;
                case "error":
                    errorCode = jp.getIntValue();
                    break;
                case "count":
                    // "count" is reported as received and is not compared with the number of rows
                    // written.
                    countFilms = jp.getIntValue();
                    break;
                default:
                    addUnknownParam("Video list", fieldName, jp);
                    break;
            }
        }
        event = new OnLoadedVideoListEvent(genreId, errorCode, countFilms);
        sendUnknownParamsError();
        return event;
    }

    /**
     * Returns the "error" value of a video action, or -1 for a null stream or when absent.
     * "result" is stepped over as a scalar. It runs under the class monitor like the other video
     * parsers.
     */
    public static synchronized int videoActionParseJackson(Context context, InputStream jsonInputStream) throws IOException {
        int errorCode = -1;
        if (jsonInputStream == null) {
            return errorCode;
        }
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    errorCode = jp.getValueAsInt(-1);
                    break;
                case "result":
                    break;

                default:
                    addUnknownParam("Video action", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return errorCode;
    }

    /**
     * Replaces the single video detail, and its actor and action tables, with one response.
     * Returns "error", which is -1 when absent or unreadable, for a null stream, or when DBHelper
     * is missing. Top-level scalars go into one ContentValues that is written once after the whole
     * object is read, while actions and actors are written as soon as their arrays are met.
     */
    public static synchronized int videoDetailParseJackson(Context context, InputStream jsonInputStream) throws IOException {
        int errorCode = -1;
        if (jsonInputStream == null) {
            return errorCode;
        }

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return errorCode;
        }
        // All three tables are emptied first, so after a failed parse none of them still describes
        // the previous video.
        dbHelper.clearVideoDetailTable();
        dbHelper.clearVideoDetailActorsTable();
        dbHelper.clearVideoDetailActionsTable();

        ContentValues contentValuesVideoData = new ContentValues();
        ContentValues contentValuesActions;
        ContentValues contentValuesActorsInfo;

        int filmId = -1;

        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    // Kept in a local because the action and actor rows need it. They get -1 if
                    // their array comes before "id" in the response. For example,
                    // {"actions":[…],"id":5} stores the actions with videoId "-1" and the detail
                    // row with filmId 5.
                    filmId = jp.getValueAsInt(-1);
                    contentValuesVideoData.put("filmId", filmId);
                    break;
                case "name":
                    contentValuesVideoData.put("name", jp.getValueAsString(""));
                    break;
                case "name_orig":
                    contentValuesVideoData.put("nameOrig", jp.getValueAsString(""));
                    break;
                case "actions":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("video detail not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        // The film id is passed as a string. parseActionsInfo stores it as
                        // "videoId" after reading the element, so it overrides the element's own
                        // "video_id".
                        contentValuesActions = parseActionsInfo(jp, String.valueOf(filmId));
                        dbHelper.writeVideoDetailActions(contentValuesActions);
                    }
                    break;
                case "thumbnail_small":
                    contentValuesVideoData.put("thumbnailSmall", jp.getValueAsString(""));
                    break;
                case "thumbnail_big":
                    contentValuesVideoData.put("thumbnailBig", jp.getValueAsString(""));
                    break;
                case "description":
                    contentValuesVideoData.put("description", jp.getValueAsString(""));
                    break;
                case "year":
                    contentValuesVideoData.put("year", jp.getValueAsInt(-1));
                    break;
                case "genres":
                    contentValuesVideoData.put("genres", jp.getValueAsString(""));
                    break;
                case "actors":
                    contentValuesVideoData.put("actors", jp.getValueAsString(""));
                    break;
                case "director":
                    contentValuesVideoData.put("director", jp.getValueAsString(""));
                    break;
                case "countries":
                    contentValuesVideoData.put("countries", jp.getValueAsString(""));
                    break;
                case "genres_kinopoisk":
                    contentValuesVideoData.put("genresKinopoisk", jp.getValueAsString(""));
                    break;
                case "is_favorited":
                    contentValuesVideoData.put("isFavorited", jp.getValueAsInt(-1));
                    break;
                case "is_parent_control":
                    contentValuesVideoData.put("isParentControl", jp.getValueAsInt(-1));
                    break;
                case "is_package":
                    contentValuesVideoData.put("isPackage", jp.getValueAsInt(-1));
                    break;
                case "is_season":
                    contentValuesVideoData.put("isSeason", jp.getValueAsInt(-1));
                    break;
                case "is_announcement":
                    contentValuesVideoData.put("isAnnouncement", jp.getValueAsInt(-1));
                    break;
                case "provider":
                    contentValuesVideoData.put("provider", jp.getValueAsString(""));
                    break;
                case "language":
                    contentValuesVideoData.put("language", jp.getValueAsString(""));
                    break;
                case "package_videos":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("video detail not contain array", jp.getTokenLocation());
                    }
                    // "package_videos" is checked to be an array and drained up to its first
                    // END_ARRAY. Its contents are not stored.
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                    }
                    break;
                case "rating":
                    contentValuesVideoData.put("rating", jp.getValueAsInt(-1));
                    break;
                case "kinopoisk_rating":
                    // Ratings are read as doubles with -1 for null or unreadable values, while
                    // "rating" and "customer_rating" are stored as ints.
                    contentValuesVideoData.put("kinopoiskRating", jp.getValueAsDouble(-1));
                    break;
                case "imdb_rating":
                    contentValuesVideoData.put("imdbRating", jp.getValueAsDouble(-1));
                    break;
                case "average_customers_rating":
                    contentValuesVideoData.put("averageCustomersRating", jp.getValueAsDouble(-1));
                    break;
                case "customer_rating":
                    contentValuesVideoData.put("customersRating", jp.getValueAsInt(-1));
                    break;
                case "duration":
                    contentValuesVideoData.put("duration", jp.getValueAsInt(-1));
                    break;
                case "position":
                    contentValuesVideoData.put("position", jp.getValueAsInt(-1));
                    break;
                case "position_asset_id":
                    contentValuesVideoData.put("positionAssetId", jp.getValueAsInt(-1));
                    break;
                case "actors_info":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("video actors info not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                        contentValuesActorsInfo = parseActorsInfo(jp);
                        // Added after the element is read, so each actor row points at the film id
                        // seen so far in the stream.
                        contentValuesActorsInfo.put("filmId", filmId);
                        dbHelper.writeVideoDetailActors(contentValuesActorsInfo);
                    }
                    break;
                case "error":
                    errorCode = jp.getValueAsInt(-1);
                    break;
                default:
                    addUnknownParam("Video detail", fieldName, jp);
                    break;
            }
        }
        // Written after the loop whether or not "error" is zero. It holds only the keys that
        // arrived.
        dbHelper.writeVideoDetail(contentValuesVideoData);
        sendUnknownParamsError();
        return errorCode;
    }

    /**
     * Returns null for a null stream; otherwise it returns an event with the merchant URL,
     * merchant name, error code and message. error defaults to 0 here, so a response without
     * "error" reads as success. getIntValue throws if "error" is null or non-numeric.
     */
    public static PaymentMerchantUrlEvent paymentMerchantUrlParseJackson(InputStream jsonInputStream) throws IOException {
        PaymentMerchantUrlEvent paymentMerchantUrlEvent;
        if (jsonInputStream == null) {
            paymentMerchantUrlEvent = null;
        } else {
            String merchantUrl = null;
            String merchantName = null;
            int errorCode = 0;
            String errorMessage = null;
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();

                if (fieldName == null) {
                    continue;
                }

                jp.nextToken();

                switch (fieldName) {
                    case "url":
                       merchantUrl = jp.getValueAsString();
                        break;
                    case "merchant_name":
                        merchantName = jp.getValueAsString();
                        break;
                    case "error":
                        errorCode = jp.getIntValue();
                        break;
                    case "error_message":
                        errorMessage = jp.getValueAsString();
                        break;
                    default:
                        addUnknownParam("Payment merchant url", fieldName, jp);
                        break;
                }
            }
            sendUnknownParamsError();
            paymentMerchantUrlEvent = new PaymentMerchantUrlEvent(merchantUrl, merchantName, errorCode, errorMessage);
        }
        return paymentMerchantUrlEvent;
    }

    /**
     * Same shape as the merchant URL parse, for a created payment. Ids stay null when absent, and
     * error defaults to 0. Unknown fields are recorded under the "Payment merchant url" label.
     */
    public static PaymentCreateEvent paymentCreateParseJackson(InputStream jsonInputStream) throws IOException {
        PaymentCreateEvent paymentCreateEvent;
        if (jsonInputStream == null) {
            paymentCreateEvent = null;
        } else {
            String paymentId = null;
            String transactionId = null;
            String sessionId = null;
            int errorCode = 0;
            String errorMessage = null;
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jsonInputStream);
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();

                if (fieldName == null) {
                    continue;
                }

                jp.nextToken();

                switch (fieldName) {
                    case "payment_id":
                        paymentId = jp.getValueAsString();
                        break;
                    case "transaction_id":
                        transactionId = jp.getValueAsString();
                        break;
                    case "session_id":
                        sessionId = jp.getValueAsString();
                        break;
                    case "error":
                        errorCode = jp.getIntValue();
                        break;
                    case "error_message":
                        errorMessage = jp.getValueAsString();
                        break;
                    default:
                        addUnknownParam("Payment merchant url", fieldName, jp);
                        break;
                }
            }
            sendUnknownParamsError();
            paymentCreateEvent = new PaymentCreateEvent(paymentId, transactionId, sessionId, errorCode, errorMessage);
        }
        return paymentCreateEvent;
    }

    /**
     * Copies portal settings into a Bundle under the response's own key names, except "error",
     * which goes under "portal_error_response". Keys missing from the response are missing from
     * the Bundle, so readers need their own defaults. Flags use getIntValue, which throws for a
     * null, boolean or string value and fails the whole parse.
     */
    @Nullable
    public static Bundle portalSettingsParseJackson(InputStream jsonInputStream) throws IOException {
        if (jsonInputStream == null) {
            return null;
        }
        Bundle portalSettings = new Bundle();
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createParser(jsonInputStream);
        // As in programUrlRequestParseJackson, calling jp.nextToken() directly lets the loop end
        // at the end of input instead of throwing.
        for (JsonToken token = jp.nextToken(); token != null && token != JsonToken.END_OBJECT; token = jp.nextToken()) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "error":
                    // Only this key uses getValueAsInt, so a null error is stored as -1 instead of
                    // failing the parse.
                    portalSettings.putInt("portal_error_response", jp.getValueAsInt(-1));
                    break;
                case "show_tvchannels":
                    portalSettings.putInt("show_tvchannels", jp.getIntValue());
                    break;
                case "show_videocatalog":
                    portalSettings.putInt("show_videocatalog", jp.getIntValue());
                    break;
                case "show_info":
                    portalSettings.putInt("show_info", jp.getIntValue());
                    break;
                case "show_settings":
                    portalSettings.putInt("show_settings", jp.getIntValue());
                    break;
                case "show_exit":
                    portalSettings.putInt("show_exit", jp.getIntValue());
                    break;
                case "template":
                    portalSettings.putString("template", jp.getValueAsString());
                    break;
                case "login_text":
                    portalSettings.putString("login_text", jp.getValueAsString());
                    break;
                // Read past without storing. As with the other empty cases, this relies on the
                // value being a single scalar token.
                case "show_cctv":

                    break;
                case "client_logo_url":
                    portalSettings.putString("client_logo_url", jp.getValueAsString());
                    break;
                case "client_logo_login_url":
                    portalSettings.putString("client_logo_login_url", jp.getValueAsString());
                    break;
                case "client_logo_loading_url":

                    break;
                case "data_autorefresh_enabled":
                    portalSettings.putInt("data_autorefresh_enabled", jp.getIntValue());
                    break;
                case "custom_api_url":
                    portalSettings.putString("custom_api_url", jp.getValueAsString());
                    break;
                case "mediascope_enabled":
                    portalSettings.putInt("mediascope_enabled", jp.getIntValue());
                    break;
                case "show_categorizedtv":
                    portalSettings.putInt("show_categorizedtv", jp.getIntValue());
                    break;
                case "reports_enabled":
                    portalSettings.putInt("reports_enabled", jp.getIntValue());
                    break;
                case "standby_timer":
                    portalSettings.putInt("standby_timer", jp.getIntValue());
                    break;
                case "pvr_standby_timer":

                    break;
                case "tvzavr_stat_enabled":

                    break;
                case "show_games":
                    portalSettings.putInt("show_games", jp.getIntValue());
                    break;
                case "show_payment":
                    portalSettings.putInt("show_payment", jp.getIntValue());
                    break;
                case "show_balance":
                    portalSettings.putInt("show_balance", jp.getIntValue());
                    break;
                case "show_radio":
                    portalSettings.putInt("show_radio", jp.getIntValue());
                    break;
                case "custom_css_url":

                    break;
                case "has_child_clients":
                    portalSettings.putInt("has_child_clients", jp.getIntValue());
                    break;
                case "redirect_to_portal_url":

                    break;
                case "backend_version":
                    portalSettings.putString("backend_version", jp.getValueAsString());
                    break;
                case "auth_mode":

                    break;
                case "mvision_stat_enabled":

                    break;
                case "client_uid":

                    break;
                case "available_country_phone_codes":
                    // Drains the phone-code array up to its first END_ARRAY without storing the
                    // codes.
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                    }
                    break;
                default:
                    addUnknownParam("Portal settings", fieldName, jp);
                    break;
            }
        }
        sendUnknownParamsError();
        return portalSettings;
    }

    /**
     * Reads one tariff. price and period are stored as the text of their values, so a numeric
     * price 150 becomes "150".
     */
    private static ContentValues parseTariffsInfoData(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "id":
                    contentValues.put("id", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("name", jp.getValueAsString(""));
                    break;
                case "channels_count":
                    contentValues.put("channelsCount", jp.getValueAsInt(-1));
                    break;
                case "price":
                    contentValues.put("price", jp.getValueAsString(""));
                    break;
                case "period":
                    contentValues.put("period", jp.getValueAsString(""));
                    break;
                case "is_assigned":
                    contentValues.put("isAssigned", jp.getValueAsInt(-1));
                    break;
                default:
                    addUnknownParam("Tariffs info", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one payment, keeping datetime, comment and amount as strings. Other fields are skipped
     * without being reported, because there is no default branch. That skip steps over scalar
     * values only.
     */
    private static ContentValues parsePaymentsInfoData(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            jp.nextToken();
            switch (fieldName) {
                case "datetime":
                    contentValues.put("datetime", jp.getValueAsString(""));
                    break;
                case "comment":
                    contentValues.put("comment", jp.getValueAsString(""));
                    break;
                case "amount":
                    contentValues.put("amount", jp.getValueAsString(""));
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one genre. count defaults to 0, and is_category to -1, when the value is null or
     * unreadable.
     */
    private static ContentValues parseGenres(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }

            jp.nextToken();

            switch (fieldName) {
                case "id":
                    contentValues.put("id", jp.getValueAsInt(-1));
                    break;
                case "is_category":
                    contentValues.put("is_category", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("name", jp.getValueAsString(""));
                    break;
                case "count":
                    contentValues.put("count", jp.getValueAsInt(0));
                    break;
                default:
                    addUnknownParam("Movie genres", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one video list element and stores only id (as videoId), name, small thumbnail, year,
     * genres and provider. The many empty cases step over scalar fields, and "files" is checked to
     * be an array and drained. Returns null, without reading the element, when there is no
     * DBHelper. Unknown fields are reported under the "Movie genres" label.
     */
    private static ContentValues parseVideoFilmData(JsonParser jp) throws IOException {
        ContentValues contentValues;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper == null) {
            Logger.captureException(new NullPointerException("DBHelper.getInstance()"));
            return null;
        }
        contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }

            jp.nextToken();

            switch (fieldName) {
                case "id":
                    contentValues.put("videoId", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("name", jp.getValueAsString(""));
                    break;
                case "name_orig":

                    break;
                case "thumbnail_small":
                    contentValues.put("thumbnailSmall", jp.getValueAsString(""));
                    break;
                case "thumbnail_big":

                    break;
                case "description":

                    break;
                case "year":
                    contentValues.put("year", jp.getValueAsInt(-1));
                    break;
                case "genres":
                    contentValues.put("genres", jp.getValueAsString(""));
                    break;
                case "actors":

                    break;
                case "director":

                    break;
                case "countries":

                    break;
                case "genres_kinopoisk":

                    break;
                case "is_favorited":

                    break;
                case "is_parent_control":

                    break;
                case "is_package":

                    break;
                case "is_season":

                    break;
                case "is_announcement":

                    break;
                case "provider":
                    contentValues.put("provider", jp.getValueAsString(""));
                    break;
                case "language":

                    break;
                case "files":
                    if (!JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
                        throw new JsonParseException("video files not contain array", jp.getTokenLocation());
                    }
                    while (nextToken(jp) != JsonToken.END_ARRAY) {
                    }
                    break;
                case "is_purchased":

                    break;
                case "rating":

                    break;
                case "kinopoisk_rating":

                    break;
                case "imdb_rating":

                    break;
                case "average_customers_rating":

                    break;
                case "duration":

                    break;
                default:
                    addUnknownParam("Movie genres", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one actor of the detail response. The caller adds filmId to each row afterwards.
     */
    private static ContentValues parseActorsInfo(JsonParser jp) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }

            jp.nextToken();

            switch (fieldName) {
                case "id":
                    contentValues.put("actorId", jp.getValueAsInt(-1));
                    break;
                case "name":
                    contentValues.put("name", jp.getValueAsString(""));
                    break;
                case "photo":
                    contentValues.put("photo", jp.getValueAsString(""));
                    break;
                case "country":
                    contentValues.put("country", jp.getValueAsString(""));
                    break;
                case "gender":
                    contentValues.put("gender", jp.getValueAsString(""));
                    break;
                case "birthdate":
                    contentValues.put("birthdate", jp.getValueAsString(""));
                    break;
                default:
                    addUnknownParam("Actors info", fieldName, jp);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Reads one action of the detail response. price is taken as an int (-1 when unreadable),
     * while the duration, ids and URL are kept as strings.
     */
    private static ContentValues parseActionsInfo(JsonParser jp, String filmId) throws IOException {
        ContentValues contentValues = new ContentValues();
        while (nextToken(jp) != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }

            jp.nextToken();

            switch (fieldName) {
                case "action":
                    contentValues.put("actionName", jp.getValueAsString(""));
                    break;
                case "price":
                    contentValues.put("price", jp.getValueAsInt(-1));
                    break;
                case "caption":
                    contentValues.put("caption", jp.getValueAsString(""));
                    break;
                case "url":
                    contentValues.put("url", jp.getValueAsString(""));
                    break;
                case "video_id":

                    contentValues.put("videoId", jp.getValueAsString(""));
                    break;
                case "file_id":
                    contentValues.put("fileId", jp.getValueAsString(""));
                    break;
                case "duration":
                    contentValues.put("duration", jp.getValueAsString(""));
                    break;
                default:
                    addUnknownParam("Actions info", fieldName, jp);
                    break;
            }
        }
        // Put after the loop, so the caller's film id replaces any "video_id" the element carried.
        // Both are strings.
        contentValues.put("videoId", filmId);
        return contentValues;
    }


    /**
     * Builds the synthetic "display all" category for the plain category table: categoryId -1,
     * with the label and colour taken from string resources. Unlike server categories from
     * parseCategoryData, no haveChannels key is set.
     */
    private static ContentValues getDisplayAllMenuCategory(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("color", context.getString(R.string.displayAllListItemColor));
        contentValues.put("categoryId", -1);
        contentValues.put("name", context.getString(R.string.displayAllListItemLabel));
        return contentValues;
    }

    /**
     * The next token; the end of the input, where the loops wait for a closing token, is a parse
     * error, so an empty or cut-off response fails instead of looping forever.
     */
    private static JsonToken nextToken(JsonParser jp) throws IOException {
        JsonToken token = jp.nextToken();
        if (token == null) {
            throw new JsonParseException("unexpected end of response", jp.getTokenLocation());
        }
        return token;
    }

    /**
     * Records one unrecognised field and, when the value is an array or object, consumes it so the
     * caller's loop resumes at the next field. It must be called with the parser on the value
     * token. A container is read up to the first closing token of its own kind, so only containers
     * without a nested one of the same kind are consumed whole.
     */
    private static synchronized void addUnknownParam(String responseName, String field, JsonParser jp) throws IOException {
        // Init unknownJsonResponseParam if need
        if (unknownJsonResponseParam == null) {
            unknownJsonResponseParam = new HashSet<>();
        }
        // Try to write all available data (not objects) to final string,
        //--- for easy debug ------------------------------
        String dataString = "_field_";
        // On a START token, getValueAsString returns the default "", so a container's text starts
        // empty. Each inner token then appends its value as a string plus a space, with object
        // field names included. For example, the array [1,"x"] under key "foo" in the login
        // response becomes "In Login response: unrecognized JSON _array_ [foo] with value {1 x }".
        String param = jp.getValueAsString("");
        if (JsonToken.START_ARRAY.equals(jp.getCurrentToken())) {
            while (nextToken(jp) != JsonToken.END_ARRAY) {
                param = param + jp.getValueAsString("") + " ";
            }
            dataString = "_array_";
        } else if (JsonToken.START_OBJECT.equals(jp.getCurrentToken())) {
            while (nextToken(jp) != JsonToken.END_OBJECT) {
                param = param + jp.getValueAsString("") + " ";
            }
            dataString = "_object_";
        }
        // add unknown param to set, for later report
        unknownJsonResponseParam.add("In " + responseName + ": unrecognized JSON " + dataString + " [" + field + "] with value {" + param + "}");
    }

    /**
     * Flushes only when console logging is enabled. Otherwise nothing is sent, and the collected
     * entries stay in the set, growing across parses until a flush happens with logging on.
     */
    private static synchronized void sendUnknownParamsError() {
        if (Logger.isConsoleLoggingEnabled()) {
            // This nested call re-enters the class monitor already held here, which Java monitors
            // allow.
            synchronizedSendUnknownParamsList();
        }
    }

    /**
     * Sends the whole set as one warning, using the HashSet's toString form "[entry1, entry2]"
     * with no fixed order. It then drops the set, so the next unknown field starts a new one.
     * Calling it when nothing has been recorded since the last flush does nothing.
     */
    private static synchronized void synchronizedSendUnknownParamsList() {
        // if save unknown params while was true
        if (unknownJsonResponseParam != null) {
            final String errorReport = unknownJsonResponseParam.toString();
            // send final error to Logger
            Logger.captureException(new IllegalArgumentException("Unknown middleware api response param"), Logger.ErrorLevel.WARNING, errorReport);
            // finally set unknownJsonResponseParam as null, result "flush" values
            unknownJsonResponseParam = null;
        }
    }
}
