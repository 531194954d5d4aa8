package ai.obderel.app.service;

import ai.obderel.app.Pref;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs stunnel on the worker thread with the config that StunnelProcessManager wrote. The PEM is
 * downloaded first when HaveToDownloadPEM is set or the file is missing. stunnel's output is
 * appended to the log, and its state is broadcast to this app: 1 once its configuration is
 * loaded, 0 when it ends or cannot start. Stopping the service ends the process.
 */
public class StunnelIntentService extends IntentService {
    public static final String EVENT = "ai.obderel.app.service.EVENT_FROM_STUNNEL_SERVICES";
    /** The whole log text, posted again on each change. */
    public static final MutableLiveData<String> logData = new MutableLiveData<>();
    private static final StringBuilder log = new StringBuilder();
    private static volatile Process process;
    private volatile boolean destroyed;

    public StunnelIntentService() {
        super("StunnelIntentService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, StunnelIntentService.class));
    }

    /** Broadcasts 1 while stunnel runs, else 0. */
    public static void checkStatus(Context context) {
        Process p = process;
        broadcast(context, p != null && p.isAlive() ? 1 : 0);
    }

    private static void broadcast(Context context, int state) {
        context.sendBroadcast(new Intent(EVENT).setPackage(context.getPackageName()).putExtra("state", state));
    }

    private static void appendLog(String line) {
        synchronized (log) {
            log.append(line).append('\n');
            logData.postValue(log.toString());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Pref pref = Pref.getShareIns();
        File pem = StunnelProcessManager.pemFile(this);
        try {
            if (pref.getCustomBool("HaveToDownloadPEM", false) || !pem.exists()) {
                try (InputStream in = new URL(pref.getStunnelPEMUrl()).openStream()) {
                    Files.copy(in, pem.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                pref.setCustomBool("HaveToDownloadPEM", false);
            }
            String stunnel = getApplicationInfo().nativeLibraryDir + "/libstunnel.so";
            Process p = process = new ProcessBuilder(stunnel, StunnelProcessManager.configFile(this).getPath())
                    .redirectErrorStream(true).start();
            if (destroyed) {
                p.destroy();
            }
            try (BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = output.readLine()) != null; ) {
                    appendLog(line);
                    if (line.contains("Configuration successful")) {
                        broadcast(this, 1);
                    }
                }
            }
            appendLog("stunnel ended with exit code " + p.waitFor());
        } catch (IOException | InterruptedException e) {
            appendLog(e.toString());
        }
        broadcast(this, 0);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
        super.onDestroy();
    }
}
