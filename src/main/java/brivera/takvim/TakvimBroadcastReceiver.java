/*
 * Every broadcast this receiver gets, whatever its action, re-runs Utils.setAlarm and starts
 * WorkerUtils' chained tasks with null arguments.
 */
package brivera.takvim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import brivera.takvim.workers.WorkerUtils;

public class TakvimBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setAlarm(context);
        WorkerUtils.runChainedTasks(context, null, null);
    }
}
