/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry here
 * serves. Only the members that this app calls are written.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers broadcasts to the receivers registered in this process, on the main thread.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the one instance of the application that the context belongs to.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        // A different application context gets a new, empty instance; the support library keeps
        // its first instance for the whole process.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.receivers.add(receiver);
        this.filters.add(filter);
    }

    /**
     * Removes every registration of the receiver.
     */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int indx = this.receivers.size() - 1; indx >= 0; indx--) {
            if (this.receivers.get(indx) == receiver) {
                this.receivers.remove(indx);
                this.filters.remove(indx);
            }
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches it; returns whether any did.
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (int indx = 0; indx < this.receivers.size(); indx++) {
            if (this.filters.get(indx).match(this.appContext.getContentResolver(), intent, false,
                    "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = this.receivers.get(indx);
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(appContext, intent);
                    }
                });
                matched = true;
            }
        }
        return matched;
    }
}
