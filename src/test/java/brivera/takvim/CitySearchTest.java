package brivera.takvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dataserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {
    private Context context;
    private DataServer server;

    @Before
    public void setUp() throws Exception {
        context = TestData.init();
        server = TestData.startServer();
        // the search runs its request at once, as the phone's background thread would
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void next(Activity activity) {
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.etCity)).setText(name);
        activity.findViewById(R.id.btnSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list that shows the given "name, province". */
    private static void tap(Activity activity, String city) {
        ListView listView = activity.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            if (((TextView) row.findViewById(R.id.tvCityName)).getText().toString().equals(city)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(city + " is not listed");
    }

    private static ActivityController<SetupActivity> citySearchPage() {
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        next(setup);
        next(setup);
        ((RadioButton) setup.findViewById(R.id.rbCity)).setChecked(true);
        next(setup);
        return controller;
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void wizardFindsAndSavesAFixedCity() {
        SetupActivity setup = citySearchPage().get();
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.btnNext).getVisibility());
        search(setup, "ist");
        ListView listView = setup.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        tap(setup, "İstanbul, İstanbul");
        assertEquals(View.VISIBLE, setup.findViewById(R.id.btnNext).getVisibility());
        next(setup);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("const", preferences.getString("location_source", null));
        assertEquals(539, preferences.getInt("city_id", 0));
        assertEquals("İstanbul", preferences.getString("city_name", null));
        assertEquals("İstanbul", preferences.getString("city_province", null));
    }

    @Test
    public void searchPageSurvivesARotationAndAReusedRowShowsItsOwnCity() {
        ActivityController<SetupActivity> controller = citySearchPage();
        controller.recreate();
        SetupActivity setup = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.btnNext).getVisibility());
        search(setup, "ya");
        ListView listView = setup.findViewById(R.id.listView);
        View row = listView.getAdapter().getView(0, null, listView);
        row.performClick();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.btnNext).getVisibility());
        // scrolled away, the tapped row is reused for Konya; Antalya's new row is the selected one
        assertEquals(Color.WHITE, background(listView.getAdapter().getView(1, row, listView)));
        assertEquals(Color.parseColor("#bae7ff"), background(listView.getAdapter().getView(0, null, listView)));
        next(setup);
        assertEquals(511, PreferenceManager.getDefaultSharedPreferences(context).getInt("city_id", 0));
    }

    @Test
    public void shortNamesAndFailedRequestsShowAToast() {
        SetupActivity setup = citySearchPage().get();
        search(setup, "i");
        assertEquals(context.getString(R.string.invalid_city_name), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) setup.findViewById(R.id.listView)).getAdapter());

        server.stop();
        search(setup, "ankara");
        assertEquals(context.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) setup.findViewById(R.id.listView)).getAdapter());
    }

    @Test
    public void locationSettingChangesTheCityAndItsDataIsFetched() {
        TestData.configure(context, "const", 539);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_location_setting);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationSourceSettingActivity setting = Robolectric.buildActivity(LocationSourceSettingActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) setting.findViewById(R.id.rbCity)).setChecked(true);
        next(setting);
        search(setting, "ANK");
        tap(setting, "Ankara, Ankara");
        next(setting);
        assertTrue(setting.isFinishing());

        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        Cursor cursor = DBOpenHelper.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT count(*) FROM dates WHERE city_id = 506", null);
        cursor.moveToFirst();
        assertEquals(31, cursor.getInt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ankara, Ankara namaz vakitleri", ((TextView) main.findViewById(R.id.tvLocation)).getText().toString());
    }
}
