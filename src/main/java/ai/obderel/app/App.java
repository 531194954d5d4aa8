package ai.obderel.app;

import android.app.Application;
import android.content.Context;

/**
 * The application. Its context is kept for the classes that have none of their own, such as Pref.
 */
public class App extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
