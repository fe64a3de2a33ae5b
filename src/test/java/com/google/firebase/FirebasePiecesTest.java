package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.m.d_2;
import com.google.firebase.m.f;
import com.google.firebase.p.c_2;
import com.google.firebase.p.h;
import com.google.firebase.p.i;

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
        runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(app, Context.class), d_2.b(), c_2.b(),
                h.a("fire-core", "20.1.0"), h.b("fire-app", Context::getPackageName));
    }

    @Test
    public void heartbeatIsDueOncePerDayForEachSdkAndGlobally() {
        f heartbeat = runtime.get(f.class);
        assertEquals(f.a_2.COMBINED, heartbeat.a("fire-core"));
        assertEquals(f.a_2.NONE, heartbeat.a("fire-core"));
        assertEquals(f.a_2.SDK, heartbeat.a("fire-iid"));
        SharedPreferences store = app.getSharedPreferences("FirebaseHeartBeat", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> sent : store.getAll().entrySet()) {
            store.edit().putLong(sent.getKey(), (Long) sent.getValue() - TimeUnit.DAYS.toMillis(1)).apply();
        }
        assertEquals(f.a_2.COMBINED, heartbeat.a("fire-core"));
    }

    @Test
    public void userAgentListsRegisteredVersionsThenTheRegistrarsOnes() {
        i userAgent = runtime.get(i.class);
        String[] entries = userAgent.a().split(" ");
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "fire-app/com.ixdevan")), new HashSet<>(Arrays.asList(entries)));
        com.google.firebase.p.f kotlin = com.google.firebase.p.f.a("kotlin", "1.9.0");
        com.google.firebase.p.d_2.a().b().add(kotlin);
        try {
            assertEquals(entries[0] + " " + entries[1] + " kotlin/1.9.0", userAgent.a());
        } finally {
            com.google.firebase.p.d_2.a().b().remove(kotlin);
        }
    }
}
