package com.welbenia.goodfeet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welbenia.goodfeet.stub.PartnerApiServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the partner API stand-in once and points the app's Config at it, before Config is read.
 */
public final class StandIn {

    private static PartnerApiServer server;
    private static Object application;

    private StandIn() {
    }

    public static synchronized PartnerApiServer server() {
        if (server == null) {
            server = new PartnerApiServer();
            try {
                server.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("goodfeet.server", server.getBaseUrl());
        }
        // Each test runs on a new Application and starts from the stand-in's data file.
        if (RuntimeEnvironment.getApplication() != application) {
            application = RuntimeEnvironment.getApplication();
            server.reset();
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds: the app's network callbacks arrive there.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }
}
