package com.dorvavex.ssshaifai;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, as the app's receivers get them. */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it holds every category of the intent, so intents carrying the
        // default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        Broadcasts broadcasts = new Broadcasts();
        // LocalBroadcastManager delivers through the main looper, which is why last() idles it
        // first.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    void stop() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Delivers what is posted to the main thread, then the last broadcast of the action, or null. */
    Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Searches newest first, so an action sent several times gives its latest intent.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
