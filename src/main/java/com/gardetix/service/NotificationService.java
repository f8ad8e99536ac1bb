/*
 * On each start under Android O or later, registers one notification channel with a fixed id and
 * name at default importance; nothing here posts a notification.
 */
package com.gardetix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.apache.log4j.Logger;

public class NotificationService extends Service {

    protected static final Logger logger = Logger.getLogger(NotificationService.class);

    private void createNotificationChannel() {
        try {
            // The version is checked again here because NotificationChannel exists only from API
            // 26.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = "Notificação do Cifras offLine";
                String CHANNEL_ID = "ChannelCifrasoffLine";

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // Creating a channel whose id already exists does not make a duplicate, so
                // repeated start commands are harmless.
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // The base Service returns START_STICKY, so the system may restart this service after
        // killing it.
        return super.onStartCommand(intent, flags, startId);
    }
}
