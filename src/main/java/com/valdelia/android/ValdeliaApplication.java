package com.valdelia.android;

import android.app.Application;

/**
 * The app's process start, named in the manifest. Before any screen it registers the
 * LifeCycleHandler, which the services and receivers ask whether the app is in front.
 */
public class ValdeliaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new LifeCycleHandler());
    }
}
