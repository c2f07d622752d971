/*
 * Schedules the app's background workers with WorkManager and holds the download-and-store logic
 * they use. runChainedTasks runs a LocationWorker and then a DataWorker once. setupWorkers
 * registers them as unique periodic work named "LocationWorker" (every 15 minutes) and
 * "DataWorker" (daily), and does nothing when location work is already queued or running.
 * fetchAndSaveData picks a date range from the input date or from the dates already stored, then
 * passes it to one of two fetchers. Each fetcher downloads XML from a remote service, parses it
 * with DTDs refused, and writes rows into the SQLite tables dates and prayer_times, or into
 * takvim. The static calAksam is shared by the prayer-time row builders and is reset for each day
 * before that day's evening times are built.
 */
package brivera.takvim.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import brivera.takvim.R;
import brivera.takvim.Utils;

/**
 * Holds only static helpers; the static fields below are its only state.
 */
public class WorkerUtils {

    private static final String TAG = "WorkerUtils";
    /**
     * Finds the first clock-like token in a time element's text: a digit, any character but the
     * letter d, a colon, a digit, and another character but d. For the text "05:42" the match is
     * "05:42"; text without such a token leaves the dt column null.
     */
    private static Pattern pattern = Pattern.compile("\\d[^d]:\\d[^d]", 0);
    /**
     * Evening (aksam) time of the day currently being built. It is set when the aksam row is
     * built, read by the later night rows, and reset to null for each day in
     * fetchAndSaveDataPrayerTimes.
     */
    private static Calendar calAksam;

    /**
     * Blocks on the WorkManager future until the status list for the unique work name is
     * available. Returns true when at least one entry is RUNNING or ENQUEUED; an empty list, or a
     * failed or interrupted wait, gives false.
     */
    private static boolean isWorkScheduled(Context context, String name) {
        ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name);
        try {
            boolean running = false;
            // Get all WorkInfo objects for a given Worker name
            // and loop over them to determine if at least one
            // is running
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // ENQUEUED counts too, so a periodic work that is waiting between runs is reported
                // as scheduled.
                running |= state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the list is non-empty and its final entry is SUCCEEDED, because each
     * pass overwrites the flag from the pass before. Any exception gives false.
     */
    private static boolean isWorkSucceeded(Context context, String name) {
        ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name);
        try {
            boolean success = false;
            // Get all WorkInfo objects for a given Worker name
            // and report whether the last one has succeeded
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                success = true;
                if (state != WorkInfo.State.SUCCEEDED) {
                    success = false;
                }
            }
            return success;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Enqueues one LocationWorker followed by one DataWorker as a WorkManager chain, and gives
     * each the same inputData when it is non-null. The toast only informs MainActivity calls made
     * while offline; the work is enqueued either way, and no network constraint is set.
     */
    public static void runChainedTasks(final Context context, String caller, Data inputData) {
        if (caller != null && caller.equals("MainActivity") && !Utils.isConnected(context, -1)) {
            Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }

        Constraints.Builder builder = new Constraints.Builder();
        // Every constraint is switched off, so the one-shot work may run on low battery, when not
        // charging, while the device is in use, and on low storage.
        builder.setRequiresBatteryNotLow(false);
        builder.setRequiresCharging(false);
        // setRequiresDeviceIdle exists only from API 23 (M), so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(false);
        }
        builder.setRequiresStorageNotLow(false);
        Constraints constraints = builder.build();

        OneTimeWorkRequest.Builder locationWorkerBuilder = new OneTimeWorkRequest.Builder(LocationWorker.class);
        locationWorkerBuilder.setConstraints(constraints);
        if (inputData != null) {
            locationWorkerBuilder.setInputData(inputData);
        }
        OneTimeWorkRequest locationWorkRequest = locationWorkerBuilder.build();

        OneTimeWorkRequest.Builder dataWorkerBuilder = new OneTimeWorkRequest.Builder(DataWorker.class);
        dataWorkerBuilder.setConstraints(constraints);
        if (inputData != null) {
            dataWorkerBuilder.setInputData(inputData);
        }
        OneTimeWorkRequest dataWorkRequest = dataWorkerBuilder.build();

        // then() makes DataWorker depend on LocationWorker: WorkManager starts it only after the
        // location request succeeds, and a failed location request marks the data request as
        // failed too.
        WorkManager.getInstance(context).beginWith(locationWorkRequest).then(dataWorkRequest).enqueue();
    }

    /**
     * Only "LocationWorker" is checked. When it is neither running nor enqueued, both periodic
     * workers are registered afresh; otherwise the call does nothing.
     */
    public static void setupWorkers(Context context, Data inputData) {
        if (!isWorkScheduled(context, "LocationWorker")) {
            setupLocationWorker(context, inputData);
            setupDataWorker(context, inputData);
        }
    }

    /**
     * Registers LocationWorker as unique periodic work repeating every 15 minutes, the shortest
     * period WorkManager allows. REPLACE cancels any existing work under the same name and puts
     * this request in its place.
     */
    public static void setupLocationWorker(Context context, Data inputData) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiresBatteryNotLow(false);
        builder.setRequiresCharging(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(false);
        }
        builder.setRequiresStorageNotLow(false);
        Constraints constraints = builder.build();
        PeriodicWorkRequest.Builder locationWorkerBuilder = new PeriodicWorkRequest.Builder(LocationWorker.class, 15L, TimeUnit.MINUTES);
        locationWorkerBuilder.setConstraints(constraints);
        // The initial delay keeps the periodic run from overlapping the chain that runChainedTasks
        // starts right away.
        locationWorkerBuilder.setInitialDelay(15L, TimeUnit.MINUTES);
        if (inputData != null) {
            locationWorkerBuilder.setInputData(inputData);
        }
        PeriodicWorkRequest locationWorkRequest = locationWorkerBuilder.build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("LocationWorker", ExistingPeriodicWorkPolicy.REPLACE, locationWorkRequest);
    }

    /**
     * Daily counterpart of setupLocationWorker under the name "DataWorker". The one-day initial
     * delay puts its first periodic run a day after registration, and REPLACE swaps out any
     * earlier request.
     */
    public static void setupDataWorker(Context context, Data inputData) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiresBatteryNotLow(false);
        builder.setRequiresCharging(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(false);
        }
        builder.setRequiresStorageNotLow(false);
        Constraints constraints = builder.build();
        PeriodicWorkRequest.Builder dataWorkerBuilder = new PeriodicWorkRequest.Builder(DataWorker.class, 1L, TimeUnit.DAYS);
        dataWorkerBuilder.setConstraints(constraints);
        dataWorkerBuilder.setInitialDelay(1L, TimeUnit.DAYS);
        if (inputData != null) {
            dataWorkerBuilder.setInputData(inputData);
        }
        PeriodicWorkRequest dataWorkRequest = dataWorkerBuilder.build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("DataWorker", ExistingPeriodicWorkPolicy.REPLACE, dataWorkRequest);
    }

    /**
     * Chooses the date range to download for type and passes it to the matching fetcher; any type
     * other than "prayer_times" is handled as the calendar. Returns false without downloading when
     * the stored data needs no extension, and otherwise returns the fetcher's result. Download and
     * parse errors propagate to the caller.
     */
    public static boolean fetchAndSaveData(String type, Context context, SQLiteDatabase db, int cityId, double latitude,
                                           double longitude, int defaultNewDayCount, int notificationId, Data inputData) throws Exception {
        Calendar calNow = Calendar.getInstance();
        Utils.resetTime(calNow);
        Calendar calStart;
        Calendar calEnd;
        String startDate, endDate;
        Cursor cursor;

        // Default range runs from today to defaultNewDayCount days ahead; with a count of 30, the
        // end is today plus 30 days.
        calStart = (Calendar) calNow.clone();
        calEnd = (Calendar) calNow.clone();
        calEnd.add(Calendar.DATE, defaultNewDayCount);

        // An explicit date in inputData takes precedence over the stored-data logic. inputData
        // must be non-null here, since getString is called on it directly.
        if (inputData.getString("date") != null) {
            Calendar calInput = Calendar.getInstance();
            calInput.setTime(Utils.getDateFormatter().parse(inputData.getString("date")));
            // A past date becomes the end of the range, which then reaches back defaultNewDayCount
            // days. With a count of 30, a date 5 days ago gives a range from 35 days ago to 5 days
            // ago.
            if (calInput.compareTo(calNow)<0) {
                calEnd.setTime(Utils.getDateFormatter().parse(inputData.getString("date")));
                calStart = (Calendar) calEnd.clone();
                calStart.add(Calendar.DATE, defaultNewDayCount * -1);
            } else if (calInput.compareTo(calNow)>=0) {
                calStart.setTime(Utils.getDateFormatter().parse(inputData.getString("date")));
                calEnd = (Calendar) calStart.clone();
                calEnd.add(Calendar.DATE, defaultNewDayCount);
                calStart.add(Calendar.DATE, -1);
            }
        } else {
            // Prayer times are tracked per city in the dates table. The calendar uses one takvim
            // table for all cities, so its query takes no argument.
            if (type == "prayer_times") {
                startDate = "date";
                endDate = "date";
                String query = "SELECT min(" + startDate + ") AS min_tarih, max(" + endDate + ") AS max_tarih FROM dates WHERE city_id=?";
                cursor = db.rawQuery(query, new String[]{String.valueOf(cityId)});
            } else {
                startDate = "tarih";
                endDate = "tarih";
                String query = "SELECT min(" + startDate + ") AS min_tarih, max(" + endDate + ") AS max_tarih FROM takvim";
                cursor = db.rawQuery(query, null);
            }
            // An aggregate query without GROUP BY always yields exactly one row, so moveToFirst
            // succeeds. When no rows are stored, both min and max come back null.
            cursor.moveToFirst();
            String minTarih = cursor.getString(0);
            String maxTarih = cursor.getString(1);
            cursor.close();
            // A null minimum means no stored rows, so the default range from today is kept.
            if (minTarih != null) {
                Calendar calBaslangic = (Calendar) calNow.clone();
                Calendar calBitis = (Calendar) calNow.clone();
                calBaslangic.setTime(Utils.getDateFormatter().parse(minTarih));
                calBitis.setTime(Utils.getDateFormatter().parse(maxTarih));
                // When today is after the last stored day, the stored span is out of date and a
                // fresh range starting today is fetched.
                if (calNow.compareTo(calBitis) > 0) {
                    calStart = (Calendar) calNow.clone();
                    calEnd = (Calendar) calNow.clone();
                    calEnd.add(Calendar.DATE, defaultNewDayCount);
                } else {
                    // When today equals the first stored day, nothing is downloaded and false is
                    // returned.
                    if (calNow.compareTo(calBaslangic) == 0) {
                        return false;
                    } else {
                        // countFromEnd is the day count Utils.daysBetween reports between the last
                        // stored day and today. At 10 or more the method returns false without
                        // fetching; below 10, the range is extended past the stored span.
                        long countFromEnd = Utils.daysBetween(calBitis, calNow);
                        if (countFromEnd >= 10) {
                            return false;
                        } else {
                            // continue right after the last stored day
                            calStart = (Calendar) calBitis.clone();
                            calStart.add(Calendar.DATE, 1);
                            // The end is measured from the last stored day, not from today. With
                            // the last stored day 5 days ahead and a count of 30, the new range
                            // runs from 6 to 35 days ahead, so no stored day is requested again.
                            calEnd = (Calendar) calBitis.clone();
                            calEnd.add(Calendar.DATE, defaultNewDayCount);
                        }
                    }
                }
            }
        }

        if (type == "prayer_times") {
            return fetchAndSaveDataPrayerTimes(db, cityId, latitude, longitude, calStart, calEnd);
        } else {
            return fetchAndSaveDataCalendar(db, calStart, calEnd);
        }
    }

    /**
     * Downloads prayer times for cityId between the two dates and stores each new day: one row in
     * dates, then 18 rows in prayer_times keyed by that row's id. Days whose dates row already
     * exists are left untouched. Returns true once the loop finishes; failures surface as
     * exceptions.
     */
    private static boolean fetchAndSaveDataPrayerTimes(SQLiteDatabase db, int cityId, double latitude,
                                                       double longitude, Calendar calStart, Calendar calEnd) throws Exception {
        // The placeholders in the URL template are replaced with the range dates, formatted by
        // Utils.getDateFormatter, and with the city id.
        String xmlServisUrl =
                "https://api.calendar-data.example/XMLservis.v2.php?tip=vakit&baslangic=:baslangic&bitis=:bitis&cityID=:cityID"
                        .replace(":baslangic", Utils.getDateFormatter().format(calStart.getTime()))
                        .replace(":bitis", Utils.getDateFormatter().format(calEnd.getTime()))
                        .replace(":cityID", String.valueOf(cityId));
        String xmlContent = Utils.downloadXmlContent(xmlServisUrl);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DTDs so the response cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser lacks that feature, entity expansion is turned off instead as the
            // fallback.
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db2 = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xmlContent));
        Document doc = db2.parse(is);
        Element eElement = null;
        ContentValues values = null;
        Node nNode = null;
        NodeList nodeList = doc.getElementsByTagName("vakit");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nNode = nodeList.item(i);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                eElement = (Element) nNode;
                values = new ContentValues();
                // uniq_key joins the day and the city, so date T and city 34 give "T_34"; each day
                // can then be stored once per city.
                values.put("uniq_key", eElement.getAttribute("tarih") + "_" + cityId);
                values.put("date", eElement.getAttribute("tarih"));
                values.put("city_id", cityId);
                values.put("latitude", latitude);
                values.put("longitude", longitude);
                // With CONFLICT_IGNORE, an existing uniq_key makes the insert return -1, so a day
                // that is already stored is skipped instead of getting a second set of times.
                long date_id = db.insertWithOnConflict("dates", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (date_id != -1) {
                    // Reset for each day so the previous day's evening time cannot shift this
                    // day's night times.
                    calAksam = null;
                    values = getPrayerTimeContentValues("seher", date_id, eElement);
                    // insertOrThrow stops the whole loop on the first failed row. The callers'
                    // transaction then rolls back the dates and rows already inserted.
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("imsak", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("sabah", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("gunes", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("israk", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("dahve", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("kerahet", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("ogle", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("ikindi", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("asrisani", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("isfirar", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    // The order of inserts matters here. aksam is built before istibak, yatsi,
                    // isaisani, geceyarisi and teheccud, so calAksam is already set when those
                    // times are compared with it.
                    values = getPrayerTimeContentValues("aksam", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("istibak", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("yatsi", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("isaisani", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("geceyarisi", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("teheccud", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                    values = getPrayerTimeContentValues("kible", date_id, eElement);
                    db.insertOrThrow("prayer_times", null, values);
                }
            }
        }
        return true;
    }

    /**
     * Builds one prayer_times row for the child element named saat of a vakit element. time keeps
     * the raw text, dt holds the full date and time derived from the first clock token, and basic
     * marks the seven main times. If the child is missing, item(0) is null and the method throws,
     * which ends the whole import.
     */
    private static ContentValues getPrayerTimeContentValues(String saat, long date_id, Element eElement) {
        String time = null, vakit = null;
        time = eElement.getElementsByTagName(saat).item(0).getTextContent();
        Matcher matcher = pattern.matcher(time);
        boolean found = matcher.find();
        // Only the evening and night keys need date arithmetic; every other key uses the vakit's
        // date unchanged.
        if (found && (saat.equals("aksam") || saat.equals("istibak") || saat.equals("yatsi") || saat.equals("isaisani") || saat.equals("geceyarisi") || saat.equals("teheccud"))) {
            Calendar calTime = Calendar.getInstance();
            try {
                // The date comes from the element's tarih attribute and the time from the matched
                // token, and Utils.getDateTimeFormatter parses them together.
                calTime.setTime(Utils.getDateTimeFormatter().parse(eElement.getAttribute("tarih") + " " + matcher.group()));
                if (saat.equals("aksam")) {
                    calAksam = calTime;
                }
                // night times earlier than aksam belong to the next day
                if (calAksam != null && calTime.compareTo(calAksam) < 0) {
                    // With aksam at 19:40, yatsi at 21:10 keeps its date, while teheccud at 03:50
                    // is earlier than 19:40 and moves to the following day.
                    if (saat.equals("istibak") || saat.equals("yatsi") || saat.equals("isaisani") || saat.equals("geceyarisi") || saat.equals("teheccud")) {
                        calTime.add(Calendar.DATE, 1);
                    }
                }
                vakit = Utils.getDateTimeFormatter().format(calTime.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (found) {
            // Non-night times are stored as the tarih text plus the token, without parsing; when
            // no token was found, dt stays null.
            vakit = eElement.getAttribute("tarih") + " " + matcher.group();
        }
        ContentValues values = new ContentValues();
        values.put("date_id", date_id);
        values.put("_key", saat);
        values.put("time", time);
        values.put("dt", vakit);
        values.put("basic", (saat.equals("imsak") || saat.equals("sabah") || saat.equals("gunes") || saat.equals("ogle") ||
                saat.equals("ikindi") || saat.equals("aksam") || saat.equals("yatsi")));
        return values;
    }

    /**
     * Downloads calendar entries for the range and upserts one takvim row per Veri element, keyed
     * by its miladi_tarih text. Unlike prayer times, days that are already stored are overwritten
     * with the new values. Returns true once the loop completes.
     */
    private static boolean fetchAndSaveDataCalendar(SQLiteDatabase db, Calendar calStart, Calendar calEnd) throws Exception {
        String xmlServisUrl =
                "https://api.calendar-data.example/XMLservis.v2.php?tip=takvim&baslangic=:baslangic&bitis=:bitis"
                        .replace(":baslangic", Utils.getDateFormatter().format(calStart.getTime()))
                        .replace(":bitis", Utils.getDateFormatter().format(calEnd.getTime()));
        String xmlContent = Utils.downloadXmlContent(xmlServisUrl);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DTDs so the response cannot pull in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db2 = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xmlContent));
        Document doc = db2.parse(is);
        Element eElement = null;
        ContentValues values = null;
        String tarih = null;
        NodeList nList = null;
        Node nNode = null;
        NodeList nodeList = doc.getElementsByTagName("Veri");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nNode = nodeList.item(i);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                eElement = (Element) nNode;
                values = new ContentValues();
                // tarih is kept for the where clause of the update further down.
                values.put("tarih", tarih = eElement.getElementsByTagName("miladi_tarih").item(0).getTextContent());
                values.put("hicri_tarih", eElement.getElementsByTagName("hicri_tarih").item(0).getTextContent());
                values.put("hicri_semsi", eElement.getElementsByTagName("hicri_semsi").item(0).getTextContent());
                values.put("rumi", eElement.getElementsByTagName("rumi").item(0).getTextContent());
                values.put("hizir_kasim", eElement.getElementsByTagName("hizir_kasim").item(0).getTextContent());
                values.put("gun_durumu", eElement.getElementsByTagName("gun_durumu").item(0).getTextContent());
                values.put("ezani_durum", eElement.getElementsByTagName("ezani_durum").item(0).getTextContent());
                values.put("gunun_sozu", eElement.getElementsByTagName("gunun_sozu").item(0).getTextContent());
                values.put("gunun_olayi", eElement.getElementsByTagName("gunun_olayi").item(0).getTextContent());
                values.put("isim_yemek", eElement.getElementsByTagName("isim_yemek").item(0).getTextContent());
                nList = eElement.getElementsByTagName("yazi");
                // At most six yazi entries are copied, into the yazi1_ to yazi6_ columns, because
                // indexes 0 through 5 pass the <= 5 check.
                for (int yaziSayisi = 0; yaziSayisi < nList.getLength() && yaziSayisi <= 5; yaziSayisi++) {
                    nNode = nList.item(yaziSayisi);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        // eElement now points at the yazi child. The day fields above were already
                        // read, so the reassignment does not affect them.
                        eElement = (Element) nNode;
                        values.put("yazi" + (yaziSayisi + 1) + "_baslik", eElement.getElementsByTagName("baslik").item(0).getTextContent());
                        values.put("yazi" + (yaziSayisi + 1) + "_metin", eElement.getElementsByTagName("metin").item(0).getTextContent());
                    }
                }
                // insertWithOnConflict returns -1 when the insert was ignored, so the same values
                // are then written over the existing row with that tarih.
                if (db.insertWithOnConflict("takvim", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    String[] whereArgs = {tarih};
                    db.update("takvim", values, "tarih=?", whereArgs);
                }
            }
        }
        return true;
    }

}
