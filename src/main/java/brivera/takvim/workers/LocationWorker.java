/*
 * WorkManager job that optionally starts ForegroundService and, only for the "location" source,
 * refreshes prayer times for the device's last known position. It stamps a control time, then
 * works inside one transaction. Unless a "date" input is given, it skips the download when stored
 * rows for these exact coordinates already start today, and it reuses their city_id. Without a
 * city, it resolves one through an XML lookup and saves it in preferences. It then calls
 * WorkerUtils.fetchAndSaveData. Any exception rolls back the transaction and requests a retry.
 */
package brivera.takvim.workers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import brivera.takvim.DBOpenHelper;
import brivera.takvim.ForegroundService;
import brivera.takvim.R;
import brivera.takvim.Utils;

public class LocationWorker extends Worker {

    private FusedLocationProviderClient fusedLocationClient;
    SharedPreferences sharedPreferences;

    public LocationWorker(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters params) {
        super(context, params);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    //Workerın çalışacağı kısım burasıdır.
    //Result.success() döndürdüğümüz anda işlem tamamlanır.
    @androidx.annotation.NonNull
    @Override
    public Result doWork() {

        // The service starts unless the user has turned it off, since a missing setting counts as
        // enabled.
        if(sharedPreferences.getBoolean("foreground_service_enabled", true))
            ForegroundService.start(getApplicationContext());

        // The "-" default makes an unset source do nothing and report success.
        String locationSource = sharedPreferences.getString("location_source", "-");

        if(locationSource.equals("location")){
            //Konum İzni Yoksa Uyar
            if(!Utils.locationPermission(getApplicationContext()) && locationSource.equals("location")){
                Utils.notify(getApplicationContext(), R.string.location_permission_required,
                        R.string.location_permission_required_message,
                        Utils.LOCATION_WORKER_NOTIFICATION_ID);
                // Reports success so WorkManager does not keep retrying while the permission is
                // missing.
                return Result.success();
            }

            //Veriyi İndir
            return downloadAndSaveDataPrayerTimes();
        }

        return Result.success();
    }

    //Data Updater
    private Result downloadAndSaveDataPrayerTimes() {

        Calendar today = Calendar.getInstance();

        Calendar time = Calendar.getInstance();
        String tarih = time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE)) + ":" + time.get(Calendar.SECOND);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The control time marks each attempt. location_worker_update_time is written only after a
        // successful save.
        editor.putString("location_worker_control_time", tarih);
        editor.commit();

        Utils.resetTime(today);
        int cityId = 0;
        DBOpenHelper dbOpenHelper = DBOpenHelper.getHelper(getApplicationContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();

        try {

            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The passive provider only hands back a fix that is already cached, so this can be
            // null.
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            // With no location the empty transaction is ended uncommitted and the run counts as
            // success, not retry.
            if(location == null){
                db.endTransaction();
                return Result.success();
            }

            // A supplied date skips the freshness check, so cityId stays 0 and the city is always
            // looked up again.
            String date = getInputData().getString("date");

            //Bu günün bilgileri kontrol ediliyor mu?
            if (date == null) {
                // An aggregate with no GROUP BY always yields exactly one row, so moveToFirst
                // succeeds. city_id comes from one of the matching rows.
                String sql = "SELECT min(date) AS min_tarih, max(date) AS max_tarih, city_id FROM dates WHERE latitude=? AND longitude=?";
                Cursor cursor = db.rawQuery(sql, new String[]{
                        String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude()),
                });

                cursor.moveToFirst();

                // min(date) is null when no row matches these coordinates. Matching is by
                // equality, so a slightly different position misses the stored rows.
                if(cursor.getString(0) != null){
                    //Kayıtlar bugünden başlıyorsa tekrar indirmiyoruz
                    Calendar minDate = (Calendar) today.clone();
                    minDate.setTime(Utils.getDateFormatter().parse(cursor.getString(0)));
                    // Equality needs today, after Utils.resetTime, and the parsed earliest date to
                    // be the same instant to the millisecond.
                    if (today.compareTo(minDate) == 0) {
                        cursor.close();
                        db.endTransaction();
                        return Result.success();
                    }

                    //DB de cityId varsa, servisten çekerken city id yi gönderelim.
                    cityId = cursor.getInt(2);
                }
                cursor.close();
            }

            DocumentBuilder documentBuilder;
            Document doc;
            InputSource is;

            // Reached when nothing is stored for these coordinates or a date was supplied. The
            // first ID, CityNameTR and CityStateTR elements of the response are used.
            if(cityId == 0){

                String urlString = "https://www.prayer-data.example/XMLservis.v2.php?tip=konum&latitude=:latitude&longitude=:longitude&limit=1&radius=45".replace(":latitude", String.valueOf(location.getLatitude()));
                urlString = urlString.replace(":longitude", String.valueOf(location.getLongitude()));

                //Kordinatlara göre şehir bilgisi alınıyor
                String xmlContent = Utils.downloadXmlContent(urlString);

                documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                is = new InputSource(new StringReader(xmlContent));
                doc = documentBuilder.parse(is);
                cityId = Integer.parseInt(doc.getElementsByTagName("ID").item(0).getTextContent());

                //Şehir bilgisi ayarlara kaydedliyor
                editor.putInt("city_id", cityId);
                // These preferences are committed immediately and are not part of the database
                // transaction, so they remain even if the later fetch fails and rolls back.
                editor.putString("city_name", doc.getElementsByTagName("CityNameTR").item(0).getTextContent());
                editor.putString("city_province", doc.getElementsByTagName("CityStateTR").item(0).getTextContent());
                editor.commit();
            }

            // Both the city and the raw coordinates are passed to the fetch.
            WorkerUtils.fetchAndSaveData( "prayer_times", getApplicationContext(), db, cityId, location.getLatitude(), location.getLongitude(), 30, Utils.LOCATION_WORKER_NOTIFICATION_ID, getInputData());

            db.setTransactionSuccessful();
            db.endTransaction();

            time = Calendar.getInstance();
            tarih = time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE)) + ":" + time.get(Calendar.SECOND);

            editor.putString("location_worker_update_time", tarih);
            editor.commit();

            return Result.success();
        }catch (Exception e){
            db.endTransaction();
        }

        // A failed download, parse or city lookup is rolled back and tried again later.
        return Result.retry();
    }

    private void startForegroundService() {

        Intent serviceIntent = new Intent(getApplicationContext(), ForegroundService.class);
        serviceIntent.setPackage(getApplicationContext().getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getApplicationContext().startForegroundService(serviceIntent);
        else
            getApplicationContext().startService(serviceIntent);
    }
}
