package com.garreza.trikko;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;
import android.widget.Toast;

import com.example.ads.RewardedVideo;

import java.nio.charset.StandardCharsets;

/**
 * Plays a rewarded video and claims the reward for the game's ticket once it is watched to the end.
 */
final class NativeRewards {
    private NativeRewards() {
    }

    /**
     * The claim is posted as a main-frame load, so the game shows the result itself.
     */
    static void show(Activity activity, String ticket, WebView web) {
        RewardedVideo.show(activity, watched -> {
            if (watched) {
                web.postUrl("https://" + MainActivity.HOST + "/api/rewards/claim",
                        ("ticket=" + ticket + "&app=android").getBytes(StandardCharsets.UTF_8));
            } else {
                Toast.makeText(activity, "Cerraste el video antes de terminar. No sumaste la recompensa.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lets a debuggable build try a reward without the game. Release builds ignore the extra.
     */
    static void debugIntent(Activity activity, Intent intent, WebView web) {
        if (intent == null || (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return;
        String ticket = intent.getStringExtra("debug_reward");
        if (RewardPolicy.isTicket(ticket)) show(activity, ticket, web);
    }
}
