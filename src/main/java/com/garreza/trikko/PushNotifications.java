package com.garreza.trikko;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Push settings from the game: asks for the notification permission or opens the system's
 * notification settings, and keeps the session binding in step with whether reminders can show.
 */
final class PushNotifications {
    private static final int REQUEST_CODE = 7301;

    private final Activity activity;

    PushNotifications(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same pattern as the other native actions: without a gesture it opens only after the user
     * confirms.
     */
    void settings(boolean userInitiated) {
        if (!userInitiated) {
            new AlertDialog.Builder(activity)
                    .setTitle("Recordatorios")
                    .setMessage("¿Querés elegir los avisos de TRIKKO que recibís en este teléfono?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("CONTINUAR", (dialog, which) -> settings(true))
                    .show();
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && !permitted()) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
    }

    /**
     * Other request codes belong to other requests and are ignored.
     */
    void permissionResult(int code) {
        if (code == REQUEST_CODE) refresh();
    }

    /**
     * Binds the current session while reminders can be shown, and unbinds otherwise.
     */
    void refresh() {
        boolean enabled = activity.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || permitted());
        PushState.bind(activity, enabled ? PushState.currentSession() : null);
    }

    private boolean permitted() {
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
