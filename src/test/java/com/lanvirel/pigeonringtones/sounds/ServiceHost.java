/*
 * Test helpers that stand in for the Android system around services under Robolectric. start
 * checks the manifest and then creates and starts a service, idle drains the loopers, runStarted
 * replays the service starts that Robolectric only records, and sent and last filter the recorded
 * broadcasts by action. The helpers are static and share the one Robolectric application.
 */
package com.lanvirel.pigeonringtones.sounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

// Plays Android's part in the tests: creates services from their manifest entries, runs the
// services that they start (Robolectric only records startService) and reads what they broadcast.
final class ServiceHost {

    static final String EXTRA = "com.lanvirel.pigeonringtones.sounds.extra.";

    private ServiceHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Creates the service that the manifest declares and hands it the intent.
    static <T extends Service> T start(Class<T> cls, Intent intent) {
        // Setting the component makes resolveService match only this class, so the assert fails
        // when the manifest doesn't declare it.
        intent.setComponent(new ComponentName(app(), cls));
        assertNotNull("not in the manifest: " + cls, app().getPackageManager().resolveService(intent, 0));
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    // Lets every worker thread finish its queue, then delivers what was posted to the main thread.
    static void idle() {
        // Worker loopers are drained before the main one, so results they post to the main thread
        // are delivered within the same call.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs each service started so far, and those that they start in turn.
    static void runStarted() throws ClassNotFoundException {
        Intent next;
        // The loop repeats until no starts are left, including the starts that services make while
        // running.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
            idle();
        }
    }

    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Broadcasts come back in the order they were sent, so the last match is the most recent
        // one.
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (action.equals(i.getAction()))
                found.add(i);
        return found;
    }

    static Intent last(String action) {
        List<Intent> found = sent(action);
        assertFalse("no broadcast " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }
}
