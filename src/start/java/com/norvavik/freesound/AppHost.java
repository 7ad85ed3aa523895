package com.norvavik.freesound;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;

/**
 * Runs the app as its host does here: the API stand-in on 127.0.0.1 with the app's API setting
 * pointed at it, MainActivity under Robolectric, and the system's part for the services the app
 * starts. The start command and the tests go through it.
 */
public class AppHost {

    /**
     * Starts the stand-in and the app, and waits for the filter list, which a first run shows
     * once MainService has stored the default filters.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        ApiServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> controller.get().getSupportFragmentManager().findFragmentByTag("FilterFragment") != null);
        return controller;
    }

    /**
     * Plays the system until done holds: runs each service the app started, and moves the main
     * thread's clock in small steps so that replies, image loads and the player's events arrive.
     */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                run(intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Creates and starts the service; an IntentService is let finish its work on its own thread,
     * then destroyed, as the system does once it stops itself.
     */
    @SuppressWarnings("unchecked")
    private static void run(Intent intent) {
        try {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                controller.destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
