package com.mivorio.dev628627.app956934;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric, which only records startService and bindService calls: it
 * runs the app's real services, one instance per class, hands each started intent to its
 * onStartCommand, binds the bind intents it was told of to onBind, destroys a service that
 * stopped itself after its last intent, and runs the main looper with its clock.
 */
final class ServiceHost {
    static final String P = "com.mivorio.dev628627.app956934.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int nextStartId = 1;

    /** The running instance of cls, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Lets bindService with this action reach the running instance of cls. */
    ServiceHost bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
        return this;
    }

    /** Delivers what the app started and idles until done holds or timeoutMillis pass. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                Service service = service(classOf(intent));
                int startId = nextStartId++;
                lastStartIds.put(service, startId);
                service.onStartCommand(intent, 0, startId);
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                destroy(intent.getComponent().getClassName());
            }
            // The host's clock runs on with real time, so timers, frames and players advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Service service : services.values().toArray(new Service[0])) {
                int stopId = shadowOf(service).getStopSelfId();
                if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.getOrDefault(service, 0))) {
                    destroy(service.getClass().getName());
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Keeps delivering and idling for timeoutMillis. */
    void runFor(long timeoutMillis) {
        runUntil(() -> false, timeoutMillis);
    }

    /** Ends every running service. */
    void close() {
        for (String className : services.keySet().toArray(new String[0])) {
            destroy(className);
        }
    }

    private void destroy(String className) {
        Service service = services.remove(className);
        if (service != null) {
            lastStartIds.remove(service);
            service.onDestroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
