// Stand-in for the rewarded-video ad service, which is not rebuilt here. A plain dialog stands for
// the video: the player watches it to the end or closes it, and the listener is told which.
package com.example.ads;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

public final class RewardedVideo {
    private RewardedVideo() {
    }

    /**
     * Reports true when the video was watched to the end, false when it was closed early.
     */
    public static void show(Activity activity, Consumer<Boolean> finished) {
        new AlertDialog.Builder(activity)
                .setTitle("Video de recompensa")
                .setMessage("Mirá el video completo para recibir la recompensa.")
                .setCancelable(false)
                .setNegativeButton("CERRAR", (dialog, which) -> finished.accept(false))
                .setPositiveButton("VER HASTA EL FINAL", (dialog, which) -> finished.accept(true))
                .show();
    }
}
