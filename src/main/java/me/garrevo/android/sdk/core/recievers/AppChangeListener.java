/*
 * Receives package broadcasts, sets up the tracker from the stored tracker id, and then passes the
 * package name to PackageEventHandler as an added, removed or replaced event. Broadcasts with no
 * intent or no action only run the setup.
 */
package me.garrevo.android.sdk.core.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.garrevo.android.sdk.core.Garrevo;
import me.garrevo.android.sdk.core.settings.AppSettings;
import me.garrevo.android.sdk.core.events.PackageEventHandler;

public class AppChangeListener extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any Throwable, such as one from an intent whose data URI is null, is caught and dropped,
        // so the receiver returns normally.
        try {
            // The context and tracker are set up on every broadcast, before any event is
            // dispatched to the handler.
            Garrevo.with(context.getApplicationContext());
            Garrevo.initTracker(AppSettings.getInstance(context).getTrackerId());
            if (intent != null && intent.getAction() != null) {
                PackageEventHandler eventHandler = new PackageEventHandler();
                // An update sends removed and added flagged as replacing before replaced, and only
                // the replacement is reported.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (!replacing && (Intent.ACTION_PACKAGE_INSTALL.equals(intent.getAction()) || Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))) {
                    // The package name is the URI's scheme-specific part, so
                    // "package:com.example.app" yields "com.example.app".
                    eventHandler.onPackageAdded(context, intent.getData().getEncodedSchemeSpecificPart());

                } else if (!replacing && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    eventHandler.onPackageRemoved(context, intent.getData().getEncodedSchemeSpecificPart());

                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                    // A replacement is reported whatever the replacing extra holds.
                    eventHandler.onPackageReplaced(context, intent.getData().getEncodedSchemeSpecificPart());

                }
            }
        } catch (Throwable ignore) {
        }

    }
}
