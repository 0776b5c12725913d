package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

/**
 * Custom application to perform one-time initialization before the application starts.
 */
public class AndromoApplication extends AirBopApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // be loaded by everything that starts afterwards.
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the shared bus instance.
        bus = a.a;

        // Get the application resources.
        resources = getResources();

        // Get the application context.
        appContext = getApplicationContext();

        // Make sure the singletons are initialized.
        InAppBilling billing = InAppBilling.Holder.INSTANCE;
        // Reading each Holder.INSTANCE triggers that holder's class initialisation, so these
        // objects are built at startup rather than on first use.
        InAppBilling transistor = InAppBilling.Holder.INSTANCE;
        InAppBilling notificationUtil = InAppBilling.Holder.INSTANCE;
        InAppBilling util = InAppBilling.Holder.INSTANCE;
        CustomizableActionBarController.getInstance();
        AdvertManager ads = AdvertManager.Holder.INSTANCE;
        AdvertManager analytics = AdvertManager.Holder.INSTANCE;
    }

    // Provides access to the Application resources.
    private static Resources resources;

    // Shared bus instance obtained at startup.
    private a bus;

    // Provides access to the application context.
    static Context appContext;
}
