package ai.obderel.app.service;

import ai.obderel.app.Pref;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes stunnel's client config into the app's files. stunnel accepts the OpenVPN link on
 * 127.0.0.1:LOCAL_PORT, the port that the profile in assets names, and carries it over TLS to the
 * server, presenting the downloaded PEM as its certificate.
 */
public class StunnelProcessManager {
    public static final int LOCAL_PORT = 1194;

    static File configFile(Context context) {
        return new File(context.getFilesDir(), "stunnel.conf");
    }

    public static File pemFile(Context context) {
        return new File(context.getFilesDir(), "stunnel.pem");
    }

    public static void setupConfig(Context context) {
        Pref pref = Pref.getShareIns();
        try (FileWriter writer = new FileWriter(configFile(context))) {
            writer.write("foreground = yes\nsyslog = no\npid =\nclient = yes\n[vpn]\n"
                    + "accept = 127.0.0.1:" + LOCAL_PORT + "\n"
                    + "connect = " + pref.getServerHostname() + ":" + pref.getStunnelPort() + "\n"
                    + "cert = " + pemFile(context) + "\n");
        } catch (IOException e) {
            Log.e("StunnelProcessManager", "cannot write the stunnel config", e);
        }
    }
}
