/*
 * Calls the SDK the way an app would and prints each result. It sets up the SDK with a key, waits
 * for test info, runs a test, reads a variable, sets and reads a user attribute, tracks an event
 * and flushes. Nothing is asserted, so the output is for reading only.
 */
package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does with the SDK, run under Robolectric: mvn -B test -Dtest=ApptimizeExample */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeExample {
    public static class CheckoutButton extends ApptimizeTest {
        /**
         * Stays null unless runTest calls baseline or greenButton, so the printed value shows
         * which one ran.
         */
        String shown;

        @Override
        public void baseline() {
            shown = "blue button";
        }

        public void greenButton() {
            shown = "green button";
        }
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "example-app-key");
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, and stops early once
        // getTestInfo returns non-null. If it is still null, the run carries on anyway.
        for (int i = 0; i < 500 && Apptimize.getTestInfo() == null; i++) {
            Thread.sleep(10);
        }
        System.out.println("started, test infos: " + Apptimize.getTestInfo());

        CheckoutButton test = new CheckoutButton();
        Apptimize.runTest("checkout button", test);
        System.out.println("runTest ran: " + test.shown);

        ApptimizeVar<String> greeting = ApptimizeVar.create("greeting", "String", null, "Hello");
        System.out.println("variable greeting: " + greeting.value());

        Apptimize.setUserAttribute("plan", "premium");
        System.out.println("user attribute plan: " + Apptimize.getUserAttribute("plan"));

        Apptimize.track("purchase", 9.99);
        System.out.println("track purchase 9.99: handed to the SDK");
        Apptimize.flushEvents();
        System.out.println("flushEvents: checkpointed the trackers' local storage, no upload");
    }
}
