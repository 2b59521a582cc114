/*
 * Logs the action of each broadcast it receives under the PowerConnectionReceiver tag, and does
 * nothing more.
 */
package me.garrevo.android.sdk.core.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("PowerConnectionReceiver", intent.getAction());
    }
}
