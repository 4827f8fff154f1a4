/*
 * Stand-in for Firebase Cloud Messaging's service base class (Firebase is not part of this build).
 * The service takes the MESSAGING_EVENT intent the manifest declares, reads the message from its
 * extras and hands it to onMessageReceived on a worker thread, as FCM does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvaren.base.util.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Base class of a service that receives push messages. */
public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private ExecutorService worker;

    /** Called on a worker thread for each message received. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d("FirebaseMessaging", "message received: "
                + (remoteMessage == null ? "none" : remoteMessage.getData()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        worker.execute(() -> {
            try {
                onMessageReceived(message);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /** Messages are delivered by starting the service; it cannot be bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
