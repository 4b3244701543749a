package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast8185_SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast8185 activity;
    public Podcast8185_SetRingtoneReceiver(Podcast8185 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.GaltaRen.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            // Nothing to do once the ringtone has been set.
        } else if ("com.GaltaRen.SetRingtoneService.ERROR".equals(action)) {
            // Errors from the ringtone service are not reported here.
        }
    }
}
