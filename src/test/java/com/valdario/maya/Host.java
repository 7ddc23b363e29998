/*
 * Drives the app under Robolectric in rounds until a condition holds. Each round idles the main
 * looper, starts every service the app requested meanwhile, then checks the condition, sleeping 10
 * ms between rounds and failing after 10 seconds. start keeps one ServiceController per component
 * class name. It creates a service on the first request and sends each later intent to that same
 * instance, with a start id shared by all services.
 */
package com.valdario.maya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * This app's host under Robolectric: it runs the main looper and starts the services that the app
 * asks for, one instance per service class, as Android does.
 */
final class Host {
    /**
     * Keyed by class name, so a second start of the same class reuses the created instance and
     * onCreate runs once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Runs the app until done, failing after ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the work the app posted, which may itself ask for services; the
            // queue is drained after it so those starts are not missed.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                start(intent);
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        // computeIfAbsent builds and creates the service only for an unseen class name, and the
        // checked ClassNotFoundException is wrapped because the lambda cannot throw it. Every
        // intent then reaches startCommand with an id of 1, 2, 3 and so on across all services.
        services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name))
                        .create();
            } catch (ClassNotFoundException ex) {
                throw new AssertionError(ex);
            }
        }).withIntent(intent).startCommand(0, ++startId);
    }
}
