/*
 * Checks the heartbeat and user-agent components through a ComponentRuntime built for each test
 * from the Robolectric application. The heartbeat test drives the once-a-day rule by shifting the
 * stored send times back a day. The user-agent test checks which entries appear and that versions
 * added to the process-wide registrar come after them.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.m.HeartBeatInfo;
import com.google.firebase.m.HeartBeatInfo.HeartBeat;
import com.google.firebase.m.d_2;
import com.google.firebase.p.GlobalLibraryVersionRegistrar;
import com.google.firebase.p.LibraryVersion;
import com.google.firebase.p.UserAgentPublisher;
import com.google.firebase.p.c_2;
import com.google.firebase.p.h;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirebasePiecesTest {
    private Application app;
    private ComponentRuntime runtime;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The direct executor runs any submitted work on the test thread, so results are ready
        // when each call returns; the last entry's value is the context's package name, which the
        // user-agent assertion expects.
        runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(app, Context.class), d_2.component(), c_2.component(),
                h.create("fire-core", "20.1.0"), h.fromContext("fire-app", Context::getPackageName));
    }

    @Test
    public void heartbeatIsDueOncePerDayForEachSdkAndGlobally() {
        HeartBeatInfo heartbeat = runtime.get(HeartBeatInfo.class);
        // Neither the SDK nor the global heartbeat has been stored yet, so both are due.
        assertEquals(HeartBeat.COMBINED, heartbeat.getHeartBeatCode("fire-core"));
        // Both were just recorded and less than a day has passed, so nothing is due.
        assertEquals(HeartBeat.NONE, heartbeat.getHeartBeatCode("fire-core"));
        // The global heartbeat was recorded a call earlier, but this SDK has none yet.
        assertEquals(HeartBeat.SDK, heartbeat.getHeartBeatCode("fire-iid"));
        SharedPreferences store = app.getSharedPreferences("FirebaseHeartBeat", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> sent : store.getAll().entrySet()) {
            // Moves each stored send time back exactly one day; the storage treats an age of a
            // full day or more as due.
            store.edit().putLong(sent.getKey(), (Long) sent.getValue() - TimeUnit.DAYS.toMillis(1)).apply();
        }
        // Both stored times are now a day old, so both heartbeats are due again.
        assertEquals(HeartBeat.COMBINED, heartbeat.getHeartBeatCode("fire-core"));
    }

    @Test
    public void userAgentListsRegisteredVersionsThenTheRegistrarsOnes() {
        UserAgentPublisher userAgent = runtime.get(UserAgentPublisher.class);
        String[] entries = userAgent.getUserAgent().split(" ");
        // Compared as sets because the order of these two entries is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "fire-app/com.ixdevan")), new HashSet<>(Arrays.asList(entries)));
        LibraryVersion kotlin = LibraryVersion.create("kotlin", "1.9.0");
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(kotlin);
        try {
            // The order the first two entries already have is kept, and the registrar's version is
            // appended after them.
            assertEquals(entries[0] + " " + entries[1] + " kotlin/1.9.0", userAgent.getUserAgent());
        } finally {
            // The registrar is process-wide, so the added version is removed to keep it out of
            // later tests.
            GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().remove(kotlin);
        }
    }
}
