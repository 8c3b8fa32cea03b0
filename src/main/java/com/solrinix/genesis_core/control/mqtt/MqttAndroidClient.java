/*
 * Wraps one Paho MqttAsyncClient with in-memory persistence and forwards connect, subscribe,
 * publish and disconnect to it. If the client could not be built, each later call throws that
 * failure as an MqttException. Paho events go to a private relay callback, installed once in the
 * constructor, which passes them to whatever callback was set last. Only connectComplete is held
 * back: if it arrives while no callback is set, it is stored, and setCallback replays it if the
 * client is still connected. unregisterResources clears the callback and closes the client on a
 * background thread, after any disconnect started by disconnect() has ended.
 */
package com.solrinix.genesis_core.control.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT client the core's services use. It hands every call on to Paho's
 * {@link MqttAsyncClient} (in-memory persistence).
 * <p>
 * A callback may be set after connect(): a connectComplete that arrived before it is replayed
 * when it is set, so the "online" message is not lost.
 */
public class MqttAndroidClient {

    private final Context context;
    private final String clientId;
    private MqttAsyncClient client;
    /**
     * Set only when construction failed; client() rethrows it on every later call instead of a
     * generic exception.
     */
    private MqttException createError;
    /**
     * Volatile because the relay reads it without the lock on Paho's callback thread.
     */
    private volatile MqttCallback userCallback;
    /**
     * Kept so unregisterResources can wait for this disconnect before it closes the client.
     */
    private IMqttToken disconnectToken;
    // A connectComplete seen before any callback was set: {reconnect, serverURI}.
    private Object[] pendingConnect;

    public MqttAndroidClient(Context context, String serverUri, String clientId) {
        this.context = context;
        this.clientId = clientId;
        try {
            // The constructor never throws: a bad server URI that Paho rejects with
            // IllegalArgumentException is wrapped below, so callers only ever see an
            // MqttException.
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            client.setCallback(relay);
        } catch (MqttException ex) {
            ex.fillInStackTrace();
            createError = ex;
        } catch (IllegalArgumentException ex) {
            ex.fillInStackTrace();
            createError = new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION, ex);
        }
    }

    private MqttAsyncClient client() throws MqttException {
        if (client == null) {
            throw createError != null ? createError : new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION);
        }
        return client;
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        return client().connect(options, userContext, callback);
    }

    public void setCallback(MqttCallback callback) {
        Object[] pending;
        // Shares the lock with relay.connectComplete, so a connect arriving during the swap is
        // either stored here first or sees the new callback, and is never lost.
        synchronized (this) {
            userCallback = callback;
            pending = pendingConnect;
            pendingConnect = null;
        }
        // The replay runs on the caller's thread, outside the lock. For example, a connect that
        // completes with no callback stores {false, uri}; a later setCallback then calls
        // connectComplete(false, uri). A plain MqttCallback, or a client no longer connected,
        // discards the stored entry.
        if (pending != null && callback instanceof MqttCallbackExtended && isConnected()) {
            ((MqttCallbackExtended) callback).connectComplete((Boolean) pending[0], (String) pending[1]);
        }
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) throws MqttException {
        return client().subscribe(topic, qos, userContext, callback);
    }

    public boolean isConnected() {
        try {
            // Any exception from the client reads as not connected.
            return client != null && client.isConnected();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            return false;
        }
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        return client().publish(topic, message);
    }

    /** Disconnects (and stops automatic reconnects). Already disconnected or closed is not an error. */
    public IMqttToken disconnect() throws MqttException {
        try {
            disconnectToken = client().disconnect();
            return disconnectToken;
        } catch (MqttException ex) {
            // For these two reason codes the method returns null instead of throwing, so callers
            // must allow a null token.
            if (ex.getReasonCode() == MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED
                    || ex.getReasonCode() == MqttException.REASON_CODE_CLIENT_CLOSED) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * Releases the client. The close waits (on its own thread) for a disconnect in progress to end.
     */
    public void unregisterResources() {
        // Takes a snapshot of the fields for the closer thread; clearing the callback makes the
        // relay drop every later event.
        final MqttAsyncClient c = client;
        final IMqttToken token = disconnectToken;
        userCallback = null;
        if (c == null) {
            return;
        }
        Thread closer = new Thread(() -> {
            try {
                if (token != null) {
                    // Waits at most 5000 ms; if it is still connected after that, it is forced off
                    // (1000 ms quiesce, 1000 ms wait) before close.
                    token.waitForCompletion(5000);
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
            try {
                if (c.isConnected()) {
                    c.disconnectForcibly(1000, 1000);
                }
                c.close();
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }, "mqtt-close-" + clientId);
        // Daemon, so a stuck close cannot keep the process alive.
        closer.setDaemon(true);
        closer.start();
    }

    private final MqttCallbackExtended relay = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            MqttCallback cb;
            synchronized (MqttAndroidClient.this) {
                cb = userCallback;
                if (cb == null) {
                    // Only the most recent connectComplete is kept; an earlier stored entry is
                    // overwritten.
                    pendingConnect = new Object[]{reconnect, serverURI};
                    return;
                }
            }
            if (cb instanceof MqttCallbackExtended) {
                ((MqttCallbackExtended) cb).connectComplete(reconnect, serverURI);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            MqttCallback cb = userCallback;
            if (cb != null) {
                cb.connectionLost(cause);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            MqttCallback cb = userCallback;
            if (cb != null) {
                cb.messageArrived(topic, message);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            MqttCallback cb = userCallback;
            if (cb != null) {
                cb.deliveryComplete(token);
            }
        }
    };
}
