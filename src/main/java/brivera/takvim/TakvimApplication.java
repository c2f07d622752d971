/*
 * Application class that loads MultiDex support as soon as its base context is attached, and in
 * onCreate installs its own handler for uncaught exceptions before super.onCreate runs.
 */
package brivera.takvim;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class TakvimApplication extends MultiDexApplication {
    private final String TAG = "Takvimapp";

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(nUncaughtExceptionHandler);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files are available before onCreate or
        // later class loading needs them.
        MultiDex.install(this);
    }

    /*
    Uygulama çöktüğünde uncaughtException fonksiyonu tetiklenir ve süreç sonlandırılır.
    */
    private NUncaughtExceptionHandler nUncaughtExceptionHandler = new NUncaughtExceptionHandler(this);

    class NUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        private TakvimApplication app;

        NUncaughtExceptionHandler(TakvimApplication app) {
            this.app = app;
        }

        /**
         * Called for any uncaught exception on any thread once onCreate has installed it; it ends
         * the process with exit status 2.
         */
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Intent in = new Intent(app, ForegroundService.class);
            in.setPackage(app.getPackageName());
            in.setAction("com.turktakvim.action.crashed");
            System.exit(2);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, e);
        }
    }
}
