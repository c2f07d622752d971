/*
 * Background WorkManager job that refreshes stored data. It gives up with a notification when a
 * fixed city source has no city. Otherwise it downloads, inside one database transaction, prayer
 * times (only for the "const" source) and then calendar data. Any exception ends the transaction
 * without marking it successful, so the writes are rolled back and the job retries.
 */
package brivera.takvim.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

import brivera.takvim.DBOpenHelper;
import brivera.takvim.Utils;

public class DataWorker extends Worker {

    private SharedPreferences sharedPreferences;

    public DataWorker(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @androidx.annotation.NonNull
    @Override
    public Result doWork() {
        return fetchAndSaveDataCalendar();
    }

    //Data Updater
    private Result fetchAndSaveDataCalendar() {

        Calendar time = Calendar.getInstance();
        // Only minutes are zero-padded, so 9:05 and 7 seconds gives "9:05:7".
        String tarih = time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE)) + ":" + time.get(Calendar.SECOND);

        String location_source = sharedPreferences.getString("location_source", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Written at the start and overwritten on success, so after a failed run this key holds
        // the time the run began.
        editor.putString("data_worker_update_time", tarih);
        editor.commit();
        int cityId = sharedPreferences.getInt("city_id", 0);

        // Returning success rather than retry stops WorkManager from rescheduling until the user
        // picks a city.
        if(cityId == 0 && location_source.equals("const")){
            Utils.notify(getApplicationContext(), "DataWorker", "Lütfen şehir seçimi yapınız!",
                    Utils.DATA_WORKER_NOTIFICATION_ID);
            return Result.success();
        }

        DBOpenHelper dbOpenHelper = DBOpenHelper.getHelper(getApplicationContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            Boolean prayerTimesSuccess;

            if(location_source.equals("const")){
                // Eğer location_source const ise servisten çekerken city id göndermemiz gerekli.
                prayerTimesSuccess = WorkerUtils.fetchAndSaveData("prayer_times", getApplicationContext(), db, cityId, 0, 0, 30, Utils.DATA_WORKER_NOTIFICATION_ID, getInputData());
            }else{
                // For any other source, prayer times are not fetched here, and the calendar is
                // still fetched with the stored cityId, which may be 0.
                prayerTimesSuccess = true;
            }

            // The calendar is skipped when prayer times fail, yet the job still reports success.
            // The calendar's own result is not checked.
            if (prayerTimesSuccess) {
                WorkerUtils.fetchAndSaveData( "calendar", getApplicationContext(), db, cityId, 0, 0, 30, Utils.DATA_WORKER_NOTIFICATION_ID, getInputData());
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            time = Calendar.getInstance();
            tarih = time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE)) + ":" + time.get(Calendar.SECOND);

            editor.putString("data_worker_update_time", tarih);
            editor.commit();

            return Result.success();
        }catch (Exception e){
            db.endTransaction();
        }

        // A failed download or save is rolled back and tried again later.
        return Result.retry();
    }
}
