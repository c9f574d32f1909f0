/*
 * Test harness that registers one local receiver for the given broadcast actions and then drives
 * Robolectric's main looper and its queue of started services by hand. run alternates idling the
 * looper with delivering the next started intent until both are empty, and runUntil repeats that
 * while polling a condition. Intents for AudioCacheService go to one lazily built instance, and
 * any other component is built as a fresh IntentService for each intent. A test builds one host,
 * drives it, and must call close at the end.
 */
package com.cydevia.lagumaherzain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: hands each intent that the app starts to its service,
 * AudioCacheService kept as one running instance, and records the local broadcasts it is told to
 * listen for.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records each intent before calling the onBroadcast hook, so a subclass overriding the hook
     * already finds the intent in broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            onBroadcast(intent);
        }
    };
    private ServiceController<AudioCacheService> cacheService;
    private int startId;

    AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only intents whose categories it all has, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager outlives a test, so its receivers go: the host's and the running
     * AudioCacheService's, which is destroyed.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (cacheService != null) {
            cacheService.destroy();
        }
    }

    /** Called for each recorded broadcast as it arrives. */
    void onBroadcast(Intent intent) {
    }

    /**
     * Built and created on first use only; later calls, including the one made while delivering
     * START, return the same instance, so its state lasts across intents.
     */
    AudioCacheService cacheService() {
        if (cacheService == null) {
            cacheService = Robolectric.buildService(AudioCacheService.class).create();
        }
        return cacheService.get();
    }

    /** Delivers started services and main-thread work until none is left. */
    void run() {
        while (true) {
            // Idling first lets queued main-thread work, such as local broadcast delivery, run and
            // start further services before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
    }

    /** Runs until done holds, giving background tasks up to five seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds; if done never holds, the method simply
        // returns and the caller's assertions fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            // Start ids rise from 1 with each delivery, as Android would number them, and flags
            // are always 0.
            cacheService().onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            // A class that is not an IntentService fails here with ClassCastException; only a
            // missing class is rethrown as IllegalStateException.
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent);
            // Each intent gets its own instance, which is created, handles just that intent and is
            // destroyed.
            controller.create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recorded broadcasts' actions, each cut to what follows "broadcast.". */
    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // For example "com.cydevia.lagumaherzain.AudioCache.broadcast.ERROR" becomes "ERROR".
            result.add(action.substring(action.indexOf("broadcast.") + "broadcast.".length()));
        }
        return result;
    }
}
