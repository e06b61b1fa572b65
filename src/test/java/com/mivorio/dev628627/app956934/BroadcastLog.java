/*
 * Registers itself with the app's LocalBroadcastManager as it is built, for the given action names
 * with ServiceHost.P put in front of each, and keeps every received intent in intents in arrival
 * order. last scans that list from the end and extras from the start, and both match on the full
 * prefixed action.
 */
package com.mivorio.dev628627.app956934;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions (without the package prefix). */
final class BroadcastLog extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();

    BroadcastLog(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(ServiceHost.P + action);
        }
        // A filter matches only when it holds every category of the intent, so this admits
        // broadcasts that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is never unregistered, so each log keeps collecting for the rest of the
        // test.
        intents.add(intent);
    }

    /** The last broadcast of action, or null. */
    Intent last(String action) {
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getAction().equals(ServiceHost.P + action)) return intents.get(i);
        }
        return null;
    }

    /** The values of extra in the broadcasts of action, in order. */
    List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getAction().equals(ServiceHost.P + action)) {
                // Values go through String.valueOf, so an int extra compares as "500" and an
                // absent one as "null".
                values.add(String.valueOf(intent.getExtras().get(ServiceHost.P + "extra." + extra)));
            }
        }
        return values;
    }
}
