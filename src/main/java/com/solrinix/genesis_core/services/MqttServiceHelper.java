/*
 * Connects a context to MqttForegroundService through a binding and relays the service's local
 * broadcasts to a listener. startService binds with the topic and the caller's class name as
 * extras and registers two local receivers. Once the binding connects, the service is asked to
 * connect to the broker, and messages and status changes then reach the listener through the
 * receivers. publishMessage and publishStatus go through the bound service, and publishStatus
 * binds again when the service is missing or disconnected. stopService unbinds and removes the
 * receivers.
 */
package com.solrinix.genesis_core.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

public class MqttServiceHelper {
    private static final String TAG = "MqttServiceHelper";

    /**
     * Used for binding, unbinding and the local broadcast manager. Android requires unbindService
     * to be called on the same context that bound, so this one context serves both startService
     * and stopService.
     */
    private final Context context;
    private final MqttServiceListener listener;
    /**
     * Both flags gate startService and stopService. The constructor sets both to true, and
     * MqttWorker overwrites mqtt_enabled from the settings on each run.
     */
    public boolean valid_mqtt;
    public boolean mqtt_enabled = false;
    /**
     * Assigned only in onServiceConnected and cleared neither by stopService nor by
     * onServiceDisconnected, so a non-null value alone does not show a live binding. publishStatus
     * adds an isConnected check for this.
     */
    public MqttForegroundService myService;
    /**
     * Guards startService against binding twice. It is cleared on unbind, on a lost connection,
     * and by publishStatus to force a new binding.
     */
    private boolean isBound = false;

    public MqttServiceHelper(Context context, MqttServiceListener listener) {
        this.context = context;
        this.mqtt_enabled = true;
        this.valid_mqtt = true;
        this.listener = listener;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to reach the service instance, so binding to a service that
            // returns any other binder type would throw ClassCastException here.
            MqttForegroundService.MqttServiceBinder binder = (MqttForegroundService.MqttServiceBinder) service;
            myService = binder.getService();
            isBound = true;
            // Every new binding starts a broker connect, so a new binding made from publishStatus
            // also reconnects.
            myService.connectToMqttBroker();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // A lost process connection clears isBound so that the next startService binds again;
            // myService keeps the old reference.
            Log.e("MQTT","Disconnected Service:"+name);
            isBound = false;
        }
    };

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra gives null for a missing extra, and that null is passed on to the
            // listener as is.
            String topic = intent.getStringExtra("topic");
            String message = intent.getStringExtra("message");
            if (listener != null) {
                listener.onMessageReceived(topic, message);
            }
        }
    };

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    };

    /**
     * isBound turns true only in onServiceConnected, not when bindService returns, so a second call
     * before then binds again; the receivers are taken off before they are registered, so they are
     * registered once. Binding and receiver registration sit in separate tries, so one failing does
     * not skip the other.
     */
    public void startService(String topic) {
        try {
            if (mqtt_enabled && valid_mqtt && !isBound) {


                try {
                    Intent intent = new Intent(context, MqttForegroundService.class);
                    intent.putExtra("topic", topic);
                    intent.putExtra("intent_class", context.getClass().getCanonicalName());
                    context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
                catch (Exception Me){
                    Me.fillInStackTrace();
                }
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                    LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("MQTT_MESSAGE_RECEIVED"));
                    LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter("MQTT_STATUS_CHANGED"));

                }
                catch (Exception Me){
                    Me.fillInStackTrace();
                }
            }
        } catch (Throwable E) {
            E.fillInStackTrace();
        }
    }

    /**
     * Unbinding and receiver removal each have their own try. A failed unbind, such as when
     * nothing is bound and Android throws, still lets the receivers be removed. isBound is cleared
     * only when unbind succeeds.
     */
    public void stopService() {
        try {
            if(mqtt_enabled && valid_mqtt) {

                try {
                    Log.e("MQTT","Stop Service");
                    context.unbindService(connection);
                    isBound = false;
                }
                catch (Exception Me){
                    Me.fillInStackTrace();
                }
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                }
                catch (Exception Me){
                    Me.fillInStackTrace();
                }
            }
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }

    /**
     * The message is dropped without notice while MQTT is disabled or before the first binding has
     * connected.
     */
    public void publishMessage(String topic, String message) {
        try {
            if(mqtt_enabled && myService!=null) {

                myService.publishMessage(topic, message);
            }
        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }

    public void publishStatus(){
        try {
            // Runs when MQTT is off, nothing has been bound yet, or the service reports no broker
            // connection. isBound is cleared so that startService passes its guard and binds
            // again, and mqtt_enabled is forced on. The topic is the current profile's ServerCode,
            // or empty when there is no profile or no code. The restart goes through the shared
            // GLOBAL_SESSION helper, which may be a different instance from this one.
            if(!mqtt_enabled || myService == null || !myService.isConnected()){
                isBound = false;
                mqtt_enabled=true;
                String TOPIC = "";
                if(GLOBAL_SESSION.CurrentProfile!=null) {
                    if(GLOBAL_SESSION.CurrentProfile.ServerCode !=null)
                        TOPIC =  GLOBAL_SESSION.CurrentProfile.ServerCode;
                }
                GLOBAL_SESSION.mqttServiceHelper.startService(TOPIC);
            }
            if(mqtt_enabled) {
                // With a service reference, publishOnline is sent straight away, even while a new
                // binding from the block above is still pending. With no reference, startService
                // is called again with the same topic.
                if(myService!=null) {
                    myService.publishOnline();
                }
                else{
                    String TOPIC = "";
                    if(GLOBAL_SESSION.CurrentProfile!=null) {
                        if(GLOBAL_SESSION.CurrentProfile.ServerCode !=null)
                            TOPIC = GLOBAL_SESSION.CurrentProfile.ServerCode;
                    }
                    GLOBAL_SESSION.mqttServiceHelper.startService(TOPIC);
                }
            }
            else{
                Log.e("MqttServiceHelper","mqtt not enabled");
            }

        }
        catch (Exception Me){
            Me.fillInStackTrace();
        }
    }

    /**
     * Implemented by whoever creates the helper. Both methods receive the raw string extras from
     * the service's local broadcasts.
     */
    public interface MqttServiceListener {
        void onMessageReceived(String topic, String message);
        void onStatusChanged(String status);
    }
}
