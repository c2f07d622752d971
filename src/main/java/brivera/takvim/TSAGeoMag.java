package brivera.takvim;

import android.hardware.GeomagneticField;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Stands in for the magnetic model class: the declination comes from the platform's
 * GeomagneticField, which carries the World Magnetic Model.
 */
public class TSAGeoMag {
    /**
     * Declination in degrees, east positive, for a decimal year (2026.5 is mid-2026) and an
     * altitude in kilometres.
     */
    public double getDeclination(double latitude, double longitude, double year, double altitude) {
        int wholeYear = (int) Math.floor(year);
        long start = new GregorianCalendar(wholeYear, Calendar.JANUARY, 1).getTimeInMillis();
        long end = new GregorianCalendar(wholeYear + 1, Calendar.JANUARY, 1).getTimeInMillis();
        long time = start + (long) ((year - wholeYear) * (end - start));
        GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude, (float) (altitude * 1000), time);
        return field.getDeclination();
    }
}
