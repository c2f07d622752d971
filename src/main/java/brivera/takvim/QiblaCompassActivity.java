/*
 * Shows a qibla compass: the orientation sensor feeds the device heading to QiblaCompassImageView,
 * while GPS and network location fixes yield the bearing to the Kaaba and the local magnetic
 * declination. Those two angles are cached in fields and handed to the view on every sensor event.
 * onCreate builds the listeners and clears the display, onResume registers them once location
 * permission is held, and onStop removes them. A menu item switches the view between simple and
 * detailed mode, which shows or hides the coordinate, accuracy, bearing, declination and altitude
 * lines. A timer helper can blink a GPS status line every 500 ms.
 */
package brivera.takvim;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class QiblaCompassActivity extends AppCompatActivity {


    private TextView tvEnlem, tvBoylam, tvHassasiyet, tvKibleAcisi, tvManyetikSapma, tvRakim, tvGPSDurum, tvSaglayiciDurum;
    private QiblaCompassImageView imgView;
    private SensorManager sensorManager;
    private SensorEventListener sensorEventListener;
    private Sensor sensor;
    /**
     * Latest azimuth from the orientation sensor, values[0], in degrees; it is pushed to the image
     * view as the rotation of magnetic north.
     */
    private float manyetikKuzey = 0f;
    float tmpManyetikKuzey = 0f;
    private LocationListener locationListener;
    /**
     * Bearing to the Kaaba in degrees clockwise from true north, in [0, 360). It is null until the
     * first location fix and is reset to null by ekranTemizle, and that null reaches the image
     * view on every sensor event.
     */
    private Double kibleAcisi = null;
    /**
     * Declination from the TSAGeoMag model for the last fix, in degrees; it follows the same null
     * rules as kibleAcisi.
     */
    private Double manyetikSapma = null;
    private boolean gelismisGorunum;
    private TSAGeoMag magneticDeclinationModel;
    private LocationManager locationManager;
    private GpsStatus.Listener gpsListener;
    private Criteria criteria;
    private String locationProvider;
    /**
     * Non-null only while the GPS blink timer runs; gpsTimer uses it to ignore a second start.
     */
    private Timer timer;
    private TimerTask timerTask;

    @Override
    protected void onStop() {
        super.onStop();
        // The sensor and location listeners that onResume registers stop with the screen.
        sensorManager.unregisterListener(sensorEventListener);
        locationManager.removeUpdates(locationListener);
        // GnssStatus callbacks exist only from API 24, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location needs either fine or coarse permission. The request is shown only when both are
        // missing, and in that case nothing is registered in this pass.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            // SENSOR_DELAY_UI limits heading updates to a rate suited to redrawing the view.
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
            // Both providers report to the same listener at most once per second with no minimum
            // distance. Whichever fix arrives last sets the displayed values, and the provider
            // line shows where it came from.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Only the first result, fine location, is checked; an empty result array also
                // closes the screen.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qibla_compass);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        setTitle(R.string.qibla_compass);


        // Create or and assign values to UI objects
        tvEnlem = findViewById(R.id.tvEnlem);
        tvBoylam = findViewById(R.id.tvBoylam);
        tvHassasiyet = findViewById(R.id.tvHassasiyet);
        tvKibleAcisi = findViewById(R.id.tvKibleAcisi);
        tvManyetikSapma = findViewById(R.id.tvManyetikSapma);
        tvRakim = findViewById(R.id.tvRakim);
        tvGPSDurum = findViewById(R.id.tvGPSDurum);
        tvSaglayiciDurum = findViewById(R.id.tvSaglayiciDurum);
        imgView = findViewById(R.id.imgView);

        // One model instance serves every fix; see the declination call in onLocationChanged.
        magneticDeclinationModel = new TSAGeoMag();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // For TYPE_ORIENTATION, values[0] is the azimuth in degrees from magnetic north.
                manyetikKuzey = sensorEvent.values[0];
                imgView.setManyetikKuzeyDonusAcisi(manyetikKuzey);
                // The view gets all three angles on each event, so a new fix only shows up at the
                // next sensor tick; invalidate then schedules the redraw.
                imgView.setManyetikSapma(manyetikSapma);
                imgView.setKibleAcisi(kibleAcisi);
                imgView.invalidate();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };



        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationProvider = LocationManager.GPS_PROVIDER;



        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                tvSaglayiciDurum.setText(Html.fromHtml("<b>" + getResources().getString(R.string.mevcut_konum_saglayici) + ": </b>" + location.getProvider().toUpperCase()));
                // The bearing comes from the raw coordinates. Declination uses the current
                // calendar year and the altitude converted from metres to kilometres, e.g. 850 m
                // becomes 0.85.
                kibleAcisi = getKibleAcisiHesapla(location.getLatitude(), location.getLongitude());
                manyetikSapma = magneticDeclinationModel.getDeclination(location.getLatitude(), location.getLongitude(), Calendar.getInstance().get(Calendar.YEAR), location.getAltitude() / 1000);
                // Coordinates show 7 decimals, accuracy and altitude whole metres, and the two
                // angles 2 decimals followed by the degree-sign string.
                tvEnlem.setText(Html.fromHtml("<b>" + getResources().getString(R.string.enlem) + ":</b> " + String.format("%.7f", location.getLatitude())));
                tvBoylam.setText(Html.fromHtml("<b>" + getResources().getString(R.string.boylam) + ":</b> " + String.format("%.7f", location.getLongitude())));
                tvHassasiyet.setText(Html.fromHtml("<b>" + getResources().getString(R.string.hassasiyet) + ":</b> " + String.format("%.0f", location.getAccuracy()) + "m"));
                tvKibleAcisi.setText(Html.fromHtml("<b>" + getResources().getString(R.string.kible) + "</b>: " +
                        String.format("%.2f",kibleAcisi) + getResources().getString(R.string.derecesimge)));
                tvManyetikSapma.setText(Html.fromHtml("<b>" + getResources().getString(R.string.manyetik_sapma)+":</b> "
                        + String.format("%.2f",manyetikSapma) + getResources().getString(R.string.derecesimge)));
                tvRakim.setText(Html.fromHtml("<b>" + getResources().getString(R.string.rakim) + ":</b> "
                        + String.format("%.0f",location.getAltitude()) + "m"));
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };



        gpsListener=new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int i) {
                switch (i) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        // GPS engine start begins the blinking status timer, and GPS engine stop
                        // cancels it.
                        gpsTimer("start");

                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        gpsTimer("stop");

                        break;
                }

            }
        };



        criteria = new Criteria();
        // With an empty Criteria and enabledOnly true, the best enabled provider is chosen,
        // replacing the GPS default set above.
        locationProvider =locationManager.getBestProvider(criteria,true);
        // Puts the readouts in their waiting state before any fix arrives.
        ekranTemizle();
        // With GPS off, the user is told that network location will be used; the network provider
        // is registered in onResume either way.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_kapali_ag_kullanilacak), Toast.LENGTH_LONG).show();

        }

    }



    private void gpsTimer(String durum){
        // Any value other than "start" stops the timer.
        if (durum.equals("start")){
            // A second start while the timer is running is ignored, so only one timer ticks at a
            // time.
            if (timer!=null){
                return;
            }

            // TimerTask runs on the timer's background thread, so the label update is posted to
            // the UI thread.
            timer=new Timer("updateUI");
            timerTask=new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvGPSDurumGuncelle();
                        }
                    });
                }
            };
            // The first tick runs at once, then one every 500 ms. Each tick flips the status
            // line's visibility, so it blinks with a one-second period.
            timer.scheduleAtFixedRate(timerTask, 0,500);
        } else {
            if (timer!=null){
                // Both the task and the timer are cancelled and the fields cleared so a later
                // start can build a new pair; the label is then refreshed once more.
                timerTask.cancel();
                timer.cancel();
                timer=null;
                timerTask=null;

            }
            tvGPSDurumGuncelle();
        }

}

private void tvGPSDurumGuncelle(){
    // While GPS is enabled, the yellow waiting message is shown and its visibility toggles on
    // every call, which is what makes it blink.
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        tvGPSDurum.setTextColor(Color.parseColor("#ffd323"));
        tvGPSDurum.setText(Html.fromHtml(getResources().getString(R.string.gps_acik_sinyal_bekleniyor)));
        if (tvGPSDurum.getVisibility()==View.VISIBLE){
            tvGPSDurum.setVisibility(View.INVISIBLE);
        } else {
            tvGPSDurum.setVisibility(View.VISIBLE);
        }
    }else
    {
        // With GPS disabled, the label stays visible and ends up in the red off state.
        tvGPSDurum.setVisibility(View.VISIBLE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            tvGPSDurum.setTextColor(Color.parseColor("#0084ff"));
            tvGPSDurum.setText(Html.fromHtml(getResources().getString(R.string.gps_acik)));
        }else{
            tvGPSDurum.setTextColor(Color.parseColor("#a60404"));
            tvGPSDurum.setText(Html.fromHtml(getResources().getString(R.string.gps_kapali)));
        }
    }

}


    private void ekranTemizle() {
        // Clears the cached angles and gives the image view a null qibla angle; the labels keep
        // their bold captions with empty values.
        kibleAcisi=null;
        manyetikSapma=null;
        tvSaglayiciDurum.setText(Html.fromHtml("<b>" + getResources().getString(R.string.mevcut_konum_saglayici) + ": </b>" + getResources().getString(R.string.konum_bekleniyor)));
        tvEnlem.setText(Html.fromHtml("<b>" + getResources().getString(R.string.enlem) + ": </b>"));
        tvBoylam.setText(Html.fromHtml("<b>" + getResources().getString(R.string.boylam) + ": </b>"));
        tvHassasiyet.setText(Html.fromHtml("<b>" + getResources().getString(R.string.hassasiyet) + ": </b>"));
        tvKibleAcisi.setText(Html.fromHtml("<b>" + getResources().getString(R.string.kible) + ": </b>"));
        tvManyetikSapma.setText(Html.fromHtml("<b>" + getResources().getString(R.string.manyetik_sapma) + ": </b>"));
        tvRakim.setText(Html.fromHtml("<b>" + getResources().getString(R.string.rakim) + ": </b>"));
        imgView.setKibleAcisi(null);
        // Visibility follows the view's current mode, because the captions were just rewritten.
        detaylariGosterGizle();
    }


    /**
     * Returns the initial great-circle bearing from (lat, lng) to the point in ENLEM/BOYLAM, in
     * degrees clockwise from true north, normalised to [0, 360).
     */
    private double getKibleAcisiHesapla(double lat, double lng) {
        // Kabe'nin enlem ve boylamı, radyan cinsinden
        double ENLEM = 0.3738936826072608;
        double BOYLAM = 0.6950979694919153;
        double KULLANICI_ENLEM = (lat) * (Math.PI / 180);
        double KULLANICI_BOYLAM = (lng) * (Math.PI / 180);
        double delta_BOYLAM = BOYLAM - KULLANICI_BOYLAM;
        // Uses the bearing formula y = sin Δλ·cos φ2, x = cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ.
        // For example, a user due south on the same meridian has Δλ = 0, so y = 0 and x = sin(φ2 −
        // φ1) > 0, which gives 0°, north.
        double y = Math.sin(delta_BOYLAM) * Math.cos(ENLEM);
        double x = Math.cos(KULLANICI_ENLEM) * Math.sin(ENLEM) - Math.sin(KULLANICI_ENLEM) * Math.cos(ENLEM) * Math.cos(delta_BOYLAM);
        double qiblaangle = Math.atan2(y, x) / (Math.PI / 180);

        // atan2 yields values in (−180, 180]; a result of −30 becomes 330.
        if (qiblaangle < 0) {
            qiblaangle += 360;
        }

        return qiblaangle;
    }


    /**
     * It is only removed in onStop on API 24 and above, and its satellite updates are ignored.
     */
    private GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback(){

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {

        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_qibla_compass, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The view mode is flipped first; the item title is then read from the new mode, and the
        // text lines are updated to match.
        if (id == R.id.action_basit_gelismis) {
            imgView.setGelismisGorunum(!imgView.getGelismisGorunum());
            item.setTitle((imgView.getGelismisGorunum()) ? getResources().getString(R.string.action_detay_gizle) : getResources().getString(R.string.action_detay_goster));
            detaylariGosterGizle();
            return true;
        } else if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void detaylariGosterGizle() {
        // The GPS status line starts hidden in both modes; only tvGPSDurumGuncelle makes it
        // visible.
        if (!imgView.getGelismisGorunum()) {
            tvEnlem.setVisibility(View.INVISIBLE);
            tvBoylam.setVisibility(View.INVISIBLE);
            tvHassasiyet.setVisibility(View.INVISIBLE);
            tvKibleAcisi.setVisibility(View.INVISIBLE);
            tvManyetikSapma.setVisibility(View.INVISIBLE);
            tvRakim.setVisibility(View.INVISIBLE);
            tvGPSDurum.setVisibility(View.INVISIBLE);
        } else {
            tvEnlem.setVisibility(View.VISIBLE);
            tvBoylam.setVisibility(View.VISIBLE);
            tvHassasiyet.setVisibility(View.VISIBLE);
            tvKibleAcisi.setVisibility(View.VISIBLE);
            tvManyetikSapma.setVisibility(View.VISIBLE);
            tvRakim.setVisibility(View.VISIBLE);
            tvGPSDurum.setVisibility(View.INVISIBLE);
        }

    }

    private void activateLocationListener() {

    }
}
