/*
 * When the device finishes booting, this cancels any earlier MQTT scheduling and enqueues one
 * periodic MqttWorker run every 15 minutes under the unique name "MQTTWorker". It ignores every
 * other broadcast action.
 */
package com.solrinix.genesis_core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            IniMQTT(context);
        }
    }
    /**
     * Both cancels run first, each in its own try so that one failing does not stop the other. The
     * name is used both as a tag and as the unique work name. Because the old work is cancelled
     * first, the KEEP policy at the end finds no pending work under the name and enqueues the new
     * request.
     */
    public void IniMQTT(Context lpContext) {
        try {

            try {
                WorkManager.getInstance(lpContext).cancelAllWorkByTag("MQTTWorker");
            } catch (Exception Me) {
                Me.fillInStackTrace();
            }
            try {
                WorkManager.getInstance(lpContext).cancelUniqueWork("MQTTWorker");
            } catch (Exception Me) {
                Me.fillInStackTrace();
            }

            // Initialize the PeriodicWorkRequest
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(MqttWorker.class,
                    15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .build();
            WorkManager.getInstance(lpContext).enqueueUniquePeriodicWork("MQTTWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);

        }  catch (Throwable ex) {
            ex.fillInStackTrace();
        }
    }

}
