package ai.obderel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part under Robolectric, as a device would do it: a fresh install with Debian's stunnel4
 * as the app's native libstunnel.so and the VPN consent given, the launcher's start of the activity
 * that the manifest names, and the start and stop of the services that the app asks for.
 */
public class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Pref.getShareIns().getPreference().edit().clear().commit();
        File lib = new File(app.getDataDir(), "lib");
        lib.mkdirs();
        Path stunnel = lib.toPath().resolve("libstunnel.so");
        Files.deleteIfExists(stunnel);
        Files.createSymbolicLink(stunnel, Paths.get("/usr/bin/stunnel4"));
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        ShadowVpnService.setPrepareResult(null);
    }

    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Runs the main looper and the app's service requests until the condition holds. */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            serveServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static void serveServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** Stops every service still running and waits until the programs they started have ended. */
    public static void stopServices() throws Exception {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }
}
