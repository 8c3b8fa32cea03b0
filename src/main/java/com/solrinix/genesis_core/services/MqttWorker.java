/*
 * Runs on each periodic WorkManager run and keeps the MQTT service bound while the settings enable
 * it. The constructor makes sure the shared session and the shared MqttServiceHelper exist. doWork
 * reloads the session when needed, copies the enable flag from the settings into the helper, and
 * starts the service when neither this worker nor the session reports MQTT as running. onStopped
 * unbinds only what this worker itself started.
 */
package com.solrinix.genesis_core.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;

public class MqttWorker extends Worker {

    private Context mContext;
    /**
     * Belongs to one worker instance, and WorkManager builds a new worker for each run, so this
     * flag starts false every period. The guard that lasts across runs is
     * GLOBAL_SESSION.MQTT_STATUS.
     */
    private boolean isServiceRunning;


    public void IniMQTT() {
        try {
            // Loads the session when no database is open, so that the settings read in doWork are
            // present.
            if (GLOBAL_SESSION.myDB == null) {
                GLOBAL_SESSION.ini(mContext,GLOBAL_SESSION.CURRENT_APPID);
            }
            // The first worker makes the shared helper, whose listener does nothing; later workers
            // keep it, with its binding and receivers.
            if (GLOBAL_SESSION.mqttServiceHelper == null) {
                GLOBAL_SESSION.mqttServiceHelper = new MqttServiceHelper(mContext, new MqttServiceHelper.MqttServiceListener() {
                    @Override
                    public void onMessageReceived(final String topic, final String message) {
                    }

                    @Override
                    public void onStatusChanged(String status) {
                    }

                });
            }
        }
        catch (Throwable ex) {
            ex.fillInStackTrace();
        }
    }

    private void startMqttService() {
        try {
            if (GLOBAL_SESSION.mqttServiceHelper.mqtt_enabled) {
                // On its first call this worker binds through the helper. Later calls on the same
                // instance only publish the status.
                if (!isServiceRunning) {
                    GLOBAL_SESSION.mqttServiceHelper.startService("");
                    isServiceRunning = true;
                } else {
                    sendDeviceStatus();
                }
            }
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }

    public void stopMqttService() {
        try {
            // Unbinds only when this same worker started the service and MQTT is still enabled.
            if (isServiceRunning) {
                if (GLOBAL_SESSION.mqttServiceHelper.mqtt_enabled) {
                    GLOBAL_SESSION.mqttServiceHelper.stopService();
                    isServiceRunning = false;
                }
            }
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }

    public void sendMQTTMessage(String destination, String LpMessage){
        try {
            if(isServiceRunning ) {
                // An empty message is dropped. A null message throws, and the catch below absorbs
                // it.
                if(GLOBAL_SESSION.mqttServiceHelper.mqtt_enabled && !LpMessage.isEmpty())
                    GLOBAL_SESSION.mqttServiceHelper.publishMessage(destination,LpMessage);
            }
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }
    public void sendDeviceStatus() {
        try {
            if(isServiceRunning) {
                if(GLOBAL_SESSION.mqttServiceHelper.mqtt_enabled)
                    GLOBAL_SESSION.mqttServiceHelper.publishStatus();
            }
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }

    public MqttWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        try {
            mContext = context;
            IniMQTT();
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }
    @NonNull
    @Override
    public Result doWork() {


        try {
            if (!isStopped()) {

                if (GLOBAL_SESSION.NeedsRestart()) {
                    GLOBAL_SESSION.ini(mContext,GLOBAL_SESSION.CURRENT_APPID);
                }
                // Rewritten on every run before the start check: settings key 205 equal to "Y", in
                // any letter case, turns MQTT on, and any other value turns it off.
                GLOBAL_SESSION.mqttServiceHelper.mqtt_enabled = (Utils.Number_Map_String(GLOBAL_SESSION.SETTINGS, 205).equalsIgnoreCase("Y"));
                if(GLOBAL_SESSION.mqttServiceHelper.mqtt_enabled) {
                    // A set GLOBAL_SESSION.MQTT_STATUS means the service is already up, so no
                    // second binding is made.
                    if (!isServiceRunning && !GLOBAL_SESSION.MQTT_STATUS) {
                        startMqttService();
                    }
                }
            }
        } catch (Throwable ex) {
            ex.fillInStackTrace();
        }
        // Success is returned in every case, including after a caught exception, so WorkManager
        // schedules the next run at the normal period.
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // WorkManager calls this when it cancels or stops the run; only a binding made by this
        // instance is released.
        stopMqttService();

    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


}
