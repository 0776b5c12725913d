/*
 * Stands in for the system in tests. The constructor builds real AudioService and
 * AudioCacheService instances and registers their binders with Robolectric, so bind calls from the
 * screens connect to them. runStartedServices drains the queue of started services. It passes each
 * intent to onStartCommand of the matching instance, or to onHandleIntent of a newly built
 * IntentService, and idles the main looper between steps so that follow-up work runs.
 */
package com.belsanex.SurahAlFalaq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the app's services: hands the screens the AudioService and
 * AudioCacheService binders when they bind, and runs the services they start.
 */
final class AppHost {
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private final Application app = RuntimeEnvironment.getApplication();

    AppHost() {
        ShadowApplication shadow = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // A bind that uses the START action with this component receives the audio service's
        // binder.
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.belsanex.SurahAlFalaq.audio.action.START").setComponent(audioName),
                audioName, audio.onBind(null));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        // The cache service is bound with an intent that names the component and has no action.
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(cacheName), cacheName, cache.onBind(null));
    }

    /** Runs each service the app started, and what those start, until none is left. */
    void runStartedServices() throws Exception {
        // Idling first runs any posted work that may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is polled again on every pass, so services started while one intent is handled
        // are processed too.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            // Robolectric lists the screens' bind intents with the started ones; binding starts nothing.
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || "com.belsanex.SurahAlFalaq.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service must be an IntentService subclass; asSubclass throws
                // otherwise.
                IntentService service = Robolectric.buildService(
                        Class.forName(name).asSubclass(IntentService.class)).create().get();
                // onHandleIntent is protected, so reflection is used to call it directly on the
                // test thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Idling after each intent lets its broadcasts and callbacks run before the next
            // intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
