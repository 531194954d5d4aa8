package ai.obderel.app.vpn;

import ai.obderel.app.Pref;

import android.content.Intent;
import android.net.VpnService;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import openvpn.OpenVPNEngine;

/**
 * A screen joined to the VPN engine. The engine's states reach status() as "connecting",
 * "connected" and "connect" (the link is gone); its counters reach updateConnectionStatus(). Both
 * are called on the UI thread.
 */
public class OpenVPNActivity extends AppCompatActivity implements OpenVPNEngine.Listener {
    public static final String TAG = "OpenVPNActivity";
    private static final int REQUEST_VPN_PERMISSION = 70;

    protected String mUsername = "";
    protected String mPassword = "";
    protected String mHostname = "";
    private OpenVPNEngine engine;

    protected void Init() {
        engine = new OpenVPNEngine(this);
    }

    /**
     * Asks for the VPN permission, then starts the profile that Pref names with mUsername and
     * mPassword. Does nothing while the VPN runs.
     */
    public void AppStartVPN() {
        if (isRunning()) {
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, REQUEST_VPN_PERMISSION);
        } else {
            onActivityResult(REQUEST_VPN_PERMISSION, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VPN_PERMISSION || resultCode != RESULT_OK) {
            return;
        }
        try (InputStream profile = getAssets().open(Pref.getShareIns().getVPNProfileName())) {
            engine.connect(profile, mUsername, mPassword);
        } catch (IOException e) {
            Log.e(TAG, "cannot start the VPN profile", e);
        }
    }

    public void stopVpn() {
        engine.disconnect();
    }

    public boolean isRunning() {
        return engine.isRunning();
    }

    @Override
    public void onState(String state) {
        String status = state.equals(OpenVPNEngine.DISCONNECTED) ? "connect" : state.toLowerCase(Locale.ROOT);
        runOnUiThread(() -> status(status));
    }

    @Override
    public void onCounters(long durationSeconds, long secondsSinceLastPacket, long bytesIn, long bytesOut) {
        runOnUiThread(() -> updateConnectionStatus(DateUtils.formatElapsedTime(durationSeconds),
                String.valueOf(secondsSinceLastPacket), String.valueOf(bytesIn), String.valueOf(bytesOut)));
    }

    /** Called with each state of the engine. */
    public void status(String status) {
    }

    /** Called with the engine's counters about once a second. */
    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut) {
    }
}
