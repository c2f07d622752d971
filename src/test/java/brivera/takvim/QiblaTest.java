/*
 * Checks the qibla compass screen and its drawing under Robolectric, with native graphics so that
 * views and bitmaps hold real pixels. One test grants fine location and feeds a simulated GPS fix
 * to the shadow location manager. It then reads the shown texts, flips the menu toggle, draws the
 * compass, and counts sensor and location listeners across pause and resume. A second test checks
 * that the permission is requested when it is missing, and a third draws the compass bitmap
 * directly and samples pixels at computed marker positions.
 */
package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiblaTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application from TestData.init; the casts to Application in the tests
        // rely on it.
        context = TestData.init();
    }

    private static String text(QiblaCompassActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Samples every second column and row, about a quarter of the pixels, so a 400x400 bitmap
     * gives at most 200x200 = 40000 samples; any nonzero alpha counts.
     */
    private static int opaquePixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
            }
        }
        return count;
    }

    @Test
    public void locationFixShowsQiblaAngleAndDeclination() {
        // Granted before the activity is built; in withoutPermissionItIsRequested it is not, and
        // the activity asks for it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<QiblaCompassActivity> controller = Robolectric.buildActivity(QiblaCompassActivity.class).setup();
        QiblaCompassActivity activity = controller.get();
        // With no fix yet the angle text starts invisible; the menu clicks further down show that
        // its visibility is a toggle.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvKibleAcisi).getVisibility());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0082);
        location.setLongitude(28.9784);
        location.setAltitude(40);
        location.setAccuracy(5);
        // The fix reaches the registered listeners, and idling the main looper runs the posted
        // work, so the texts are set before they are read.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Kıble: 151.62°", text(activity, R.id.tvKibleAcisi));
        assertEquals("Enlem: 41.0082000", text(activity, R.id.tvEnlem));
        assertEquals("Hassasiyet: 5m", text(activity, R.id.tvHassasiyet));
        assertEquals("Rakım: 40m", text(activity, R.id.tvRakim));
        String declination = text(activity, R.id.tvManyetikSapma);
        // Every character except digits, dot and minus is dropped, so only the number is parsed,
        // whatever label or degree sign surrounds it.
        double degrees = Double.parseDouble(declination.replaceAll("[^0-9.-]", ""));
        // The expected value is computed with TSAGeoMag for the same coordinates and the current
        // calendar year, and must match the shown text to within 0.006 degrees.
        assertEquals(new TSAGeoMag().getDeclination(41.0082, 28.9784, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), 0.04), degrees, 0.006);
        // Istanbul's declination is a few degrees east
        assertTrue(declination, degrees > 3 && degrees < 9);

        // Each click on action_basit_gelismis flips the visibility, so the second click returns
        // the screen to where it started.
        shadowOf(activity).clickMenuItem(R.id.action_basit_gelismis);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvKibleAcisi).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_basit_gelismis);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvKibleAcisi).getVisibility());

        View compass = activity.findViewById(R.id.imgView);
        // The bitmap has the view's own size, and the opaque count shows that something was
        // actually drawn on it.
        Bitmap bitmap = Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888);
        compass.draw(new Canvas(bitmap));
        assertTrue(opaquePixels(bitmap) > 100);

        // the sensor and the location updates stop with the screen and start again with it
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // After pause and stop no listeners remain; after restart and resume there is exactly one
        // of each, so a resume registers once and does not add duplicates.
        controller.pause().stop();
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        assertEquals(0, shadowOf(sensorManager).getListeners().size());
        controller.restart().resume();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
    }

    @Test
    public void withoutPermissionItIsRequested() {
        // No permission is granted here, so ACCESS_FINE_LOCATION must be the first permission in
        // the last request.
        QiblaCompassActivity activity = Robolectric.buildActivity(QiblaCompassActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void compassBitmapHasTheMarkers() {
        // The angle 151.62 is the one the location test shows for the Istanbul fix.
        Bitmap bitmap = new QiblaCompassBitmap(context).getBitmap(400, 400, 151.62);
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        // The corner pixel stays transparent, so nothing is painted outside the dial.
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
        // the Kaaba marker sits on the ring (radius 166 around the centre 200, 200) at the qibla angle
        int kabe = bitmap.getPixel(200 + (int) (156 * Math.sin(Math.toRadians(151.62))), 200 - (int) (156 * Math.cos(Math.toRadians(151.62))));
        // ORing in 0xff000000 forces full alpha, so only the RGB of the marker is compared.
        assertEquals(Color.rgb(0x11, 0x11, 0x11), kabe | 0xff000000);
        // the north marker is rotated by the angle less its 40° correction
        double north = Math.toRadians(151.62 - 40);
        // With north = 111.62°, sin ≈ 0.9297 and cos ≈ -0.3685. The 10 px term steps sideways from
        // the radius, so x = 200 + (int) (145.03 - 3.69) = 341 and y = 200 - (int) (-57.49 - 9.30)
        // = 266.
        int k = bitmap.getPixel(200 + (int) (156 * Math.sin(north) + 10 * Math.cos(north)), 200 - (int) (156 * Math.cos(north) - 10 * Math.sin(north)));
        assertEquals(Color.parseColor("#ff8f8f"), k | 0xff000000);
    }
}
