/*
 * Runs the VPN login screen. It loads connection settings from Firebase Remote Config into Pref
 * and collects a username, password and host. It then starts a stunnel service and, once that
 * service reports it is up, starts the VPN it inherits from OpenVPNActivity. A broadcast receiver
 * registered in StartTunnel links those two steps, and the bConnected, bConfigOK and
 * bReceiverRegistered flags track progress through the sequence. Status and traffic callbacks from
 * the parent class update the labels and button, and StopTunnel stops the VPN before the stunnel
 * service, the reverse of the start order.
 */
package ai.obderel.app.gui;

import ai.obderel.app.App;
import ai.obderel.app.Pref;
import ai.obderel.app.R;
import ai.obderel.app.log;
import ai.obderel.app.service.StunnelIntentService;
import ai.obderel.app.service.StunnelProcessManager;
import ai.obderel.app.vpn.OpenVPNActivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OpenVPNActivity {

    public static final String CHANNEL_ID = "NOTIFY_CHANNEL_1";

    static final int PERMISSIONS_REQUEST_PHONE_STATE = 1;
    /**
     * Request code that onRequestPermissionsResult matches for the storage request.
     */
    static final int REQUESTCODE_PERMISSION = 2;
    private FirebaseRemoteConfig firebaseRemoteConfig;
    //manual binding
    Button btnConnect = null;
    TextView txtVpnStatus = null;
    /**
     * True from a Connect tap that reaches StartTunnel until the tunnel is stopped or the service
     * reports it stopped; the Connect button toggles between connecting and stopping on this flag.
     */
    boolean bConnected = false;

    EditText edUsername = null;
    EditText edPassword = null;
    EditText edHost = null;


    TextView durationTv = null;
    TextView lastPacketReceiveTv = null;
    TextView byteInTv = null;
    TextView byteOutTv = null;

    TextView tvExpired = null;
    TextView tvError = null;

    Button btnLog = null;
    boolean fieldsFilled = false;
    private boolean bContinue = true;
    /**
     * Set only after a vpnSetting JSON parses with all three keys; while it is false, a Connect
     * tap refetches the remote setting before starting.
     */
    private boolean bConfigOK = false;
    /**
     * Lets onDestroy unregister the receiver only when StartTunnel registered it and
     * stopStunnelService has not already removed it, because unregistering a receiver that is not
     * registered throws.
     */
    private boolean bReceiverRegistered = false;
    /**
     * Collects whichever of the two storage permissions are missing and asks for them in one
     * dialog, returning true only when a request was made. Below Android M, hasPermission reports
     * every permission as held, so the list stays empty and nothing is requested.
     */
    private boolean requestStoragePermissions() {
        boolean permissionRequested = false;
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (missingPermissions.size() > 0) {
                permissionRequested = true;
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), REQUESTCODE_PERMISSION);
            }
        }
        return permissionRequested;
    }

    private boolean hasPermission(String permission) {
        // Runtime permission checks exist only from Android M on; earlier versions grant manifest
        // permissions at install, so true is returned there.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
                (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The login fields are disabled on the connecting and connected statuses and re-enabled when
     * the tunnel is stopped or the login fails.
     */
    void EnableControls(Boolean bEnable) {
        edUsername.setEnabled(bEnable);
        edPassword.setEnabled(bEnable);
        edHost.setEnabled(bEnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        // The result is ignored, and the screen keeps loading while the permission dialog is open.
        requestStoragePermissions();
        TextView tv = findViewById(R.id.tvVersion);
        try {
            PackageInfo pInfo = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0);
            tv.setText("Version: " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Status
        txtVpnStatus = findViewById(R.id.txtVpnStatus);
        txtVpnStatus.setText("");

        edUsername = findViewById(R.id.edUsername);
        edHost = findViewById(R.id.edHost);
        edPassword = findViewById(R.id.edPassword);
        tvExpired = findViewById(R.id.tvExpired);
        tvError = findViewById(R.id.tvError);
        btnLog = findViewById(R.id.btnLog);



        durationTv = findViewById(R.id.durationTv);
        lastPacketReceiveTv = findViewById(R.id.lastPacketReceiveTv);
        byteInTv = findViewById(R.id.byteInTv);
        byteOutTv = findViewById(R.id.byteOutTv);
        // Set true before the check below, so the fields are always refilled from the saved custom
        // keys.
        Pref.getShareIns().setAccountRemember(true);


        // Remote config
        txtVpnStatus.setText("Fetching VPN Setting...");
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();

        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Values from default_map are used until fetched values are activated.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.default_map);
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Runs whether or not the fetch succeeded and reads whatever values are
                        // active. An empty string leaves bConfigOK false. The JSON must hold
                        // vpnProfile, stunnelPort and pemURL; a missing key throws JSONException,
                        // which skips the remaining steps, but values saved before that key stay
                        // stored.
                        String settingsStr = firebaseRemoteConfig.getString("vpnSetting");
                        if (!settingsStr.isEmpty()) {
                            try {
                                JSONObject vpnSettingJObj = new JSONObject(settingsStr);
                                String vpnProfileName = vpnSettingJObj.getString("vpnProfile");
                                Pref.getShareIns().setVPNProfileName(vpnProfileName);
                                String stunnelPort = vpnSettingJObj.getString("stunnelPort");
                                Pref.getShareIns().setStunnelPort(stunnelPort);

                                String stunnelPEMUrl = Pref.getShareIns().getStunnelPEMUrl();
                                String newpemUrl = vpnSettingJObj.getString("pemURL");
                                if (!stunnelPEMUrl.equalsIgnoreCase(newpemUrl)) {
                                    Pref.getShareIns().setCustomBool("HaveToDownloadPEM", true);
                                    Pref.getShareIns().setStunnelPEMUrl(newpemUrl);
                                }
                                bConfigOK = true;
                                txtVpnStatus.setText("VPN Setting is fetched!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });

        if (Pref.getShareIns().isAccountRemember()) {
            edUsername.setText(Pref.getShareIns().getCustomString("username", ""));
            edPassword.setText(Pref.getShareIns().getCustomString("password", ""));
            edHost.setText(Pref.getShareIns().getCustomString("host", ""));
        }
        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks when any of the three fields is empty.
                if (edUsername.getText().toString().matches("") || edPassword.getText().toString().matches("") || edHost.getText().toString().matches("")) {
                    tvError.setText("Please Put VPN Logins!");
                    return;
                }
                if (!bConnected) {
                    // Refetches with a zero minimum interval, bypassing cached values. Credentials
                    // are saved and the tunnel is started inside the callback, so nothing starts
                    // if vpnSetting is still empty or malformed.
                    if(!bConfigOK){
                        firebaseRemoteConfig.fetch(0L).addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String settingsStr = firebaseRemoteConfig.getString("vpnSetting");
                                if (!settingsStr.isEmpty()) {
                                    try {
                                        JSONObject vpnSettingJObj = new JSONObject(settingsStr);
                                        String vpnProfileName = vpnSettingJObj.getString("vpnProfile");
                                        Pref.getShareIns().setVPNProfileName(vpnProfileName);
                                        String stunnelPort = vpnSettingJObj.getString("stunnelPort");
                                        Pref.getShareIns().setStunnelPort(stunnelPort);

                                        String stunnelPEMUrl = Pref.getShareIns().getStunnelPEMUrl();
                                        String newpemUrl = vpnSettingJObj.getString("pemURL");
                                        if (!stunnelPEMUrl.equalsIgnoreCase(newpemUrl)) {
                                            Pref.getShareIns().setCustomBool("HaveToDownloadPEM", true);
                                            Pref.getShareIns().setStunnelPEMUrl(newpemUrl);
                                        }
                                        // Fills the credential fields inherited from
                                        // OpenVPNActivity before StartTunnel runs.
                                        mUsername = edUsername.getText().toString();
                                        mPassword = edPassword.getText().toString();
                                        mHostname = edHost.getText().toString();
                                        Pref.getShareIns().setServerHostname(edHost.getText().toString());
                                        bConfigOK = true;
                                        txtVpnStatus.setText("VPN Setting is fetched!");


                                        txtVpnStatus.setText("Checking Account ...");
                                        btnConnect.setText("Connecting");
                                        // Saved under the custom keys read by the remember block
                                        // in onCreate, and again under Pref's VPN keys.
                                        Pref.getShareIns().setCustomString("username", edUsername.getText().toString());
                                        Pref.getShareIns().setCustomString("password", edPassword.getText().toString());
                                        Pref.getShareIns().setCustomString("host", edHost.getText().toString());
                                        Pref.getShareIns().setServerHostname(edHost.getText().toString());
                                        Pref.getShareIns().setVPNUsername(edUsername.getText().toString());
                                        Pref.getShareIns().setVPNPassword(edPassword.getText().toString());
                                        bConnected = true;
                                        tvError.setText("");


                                        txtVpnStatus.setText("Creating Tunnel...");
                                        StartTunnel();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        tvError.setText("There is problem with VPN Setting!");

                                    }
                                }
                            }
                        });
                    }
                    else if (bConfigOK) {
                        txtVpnStatus.setText("Checking Account ...");
                        btnConnect.setText("Connecting");
                        Pref.getShareIns().setCustomString("username", edUsername.getText().toString());
                        Pref.getShareIns().setCustomString("password", edPassword.getText().toString());
                        Pref.getShareIns().setCustomString("host", edHost.getText().toString());
                        mUsername=edUsername.getText().toString();
                        mPassword=edPassword.getText().toString();
                        mHostname=edHost.getText().toString();
                        Pref.getShareIns().setServerHostname(edHost.getText().toString());
                        Pref.getShareIns().setVPNUsername(edUsername.getText().toString());
                        Pref.getShareIns().setVPNPassword(edPassword.getText().toString());
                        bConnected = true;
                        tvError.setText("");

                        txtVpnStatus.setText("Creating Tunnel...");
                        StartTunnel();
                    }

                } else {
                    // The catch keeps an exception thrown while stopping, such as unregistering a
                    // receiver that is not registered, from crashing the click handler.
                    try {
                        StopTunnel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(App.getAppContext(), log.class);
                startActivity(intent);
            }
        });
        Init();
    }


    @Override
    public void status(final String status) {
        super.status(status);
        Log.e("TEST", status);

        runOnUiThread(new Runnable() {
            public void run() {
                txtVpnStatus.setText("VPN status: " + status);
            }
        });


        // The "connect" status is treated as a failed login: the stunnel service and its receiver
        // are stopped, the form is unlocked and the account error is shown.
        if (status.equals("connect")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    EnableControls(true);
                    txtVpnStatus.setText("");
                    tvError.setText("");
                    btnConnect.setText("Connect");
                    stopStunnelService();
                    EnableControls(true);
                    bConnected = false;
                    tvError.setText("There is problem with your account!");
                }
            });
        } else if (status.equals("connecting")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    btnConnect.setText("Connecting");
                    EnableControls(false);
                }
            });
        } else if (status.equals("connected")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    btnConnect.setText("Disconnect");
                    EnableControls(false);
                }
            });
        } else if (status.equals("tryDifferentServer")) {
        } else if (status.equals("loading")) {
        } else if (status.equals("invalidDevice")) {
        } else if (status.equals("authenticationCheck")) {
        }

    }

    @Override
    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut) {
        super.updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut);
        durationTv.setText("Duration: " + duration);
        lastPacketReceiveTv.setText("Packet Received: " + lastPacketReceive + " second ago");
        byteInTv.setText("Bytes In: " + byteIn);
        byteOutTv.setText("Bytes Out: " + byteOut);
    }






    /**
     * setupConfig runs before the service starts, and the receiver is registered before start so
     * the service's first EVENT broadcast is not missed. RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app.
     */
    public void StartTunnel() {
        StunnelProcessManager.setupConfig(this);
        ContextCompat.registerReceiver(this, mEventFromSTunnelService,
                new IntentFilter(StunnelIntentService.EVENT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        bReceiverRegistered = true;
        StunnelIntentService.start(getApplicationContext());
    }

    public void StopTunnel() {
        // Also stops a tunnel that is still being set up, before the VPN is reported running.
        if (isRunning() || bConnected) {
            txtVpnStatus.setText("Stopping tunnel...");
            btnConnect.setText("Disconnecting");
            stopVpn();
            stopStunnelService();
            btnConnect.setText("Connect");
            bConnected = false;
            EnableControls(true);
        }
    }

    private void stopStunnelService() {
        // Must run only while the receiver is registered; clearing the flag keeps onDestroy from
        // unregistering a second time.
        unregisterReceiver(mEventFromSTunnelService);
        bReceiverRegistered = false;
        Intent it = new Intent(MainActivity.this, StunnelIntentService.class);
        stopService(it);
    }

    /**
     * Relays the stunnel service's state. A value of 1 means the tunnel is ready, and the VPN is
     * started. Any other value, including 0 when the extra is absent, resets the screen to
     * disconnected. It is registered without a handler, so it runs on the main thread and can
     * update views directly.
     */
    private BroadcastReceiver mEventFromSTunnelService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d(OpenVPNActivity.TAG, "mEventFromSTunnelService");
            if (intent == null)
                return;
            int state = intent.getIntExtra("state", 0);
            if (state == 1) {
                txtVpnStatus.setText("Setup VPN...");
                AppStartVPN();
            } else {
                txtVpnStatus.setText("Tunnel is stopped!");
                btnConnect.setText("Connect");
                bConnected = false;
            }
        }
    };

    /**
     * Runs after onCreate and on every return to the foreground, passing this activity to
     * StunnelIntentService.checkStatus each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        StunnelIntentService.checkStatus(this);
    }

    @Override
    protected void onDestroy() {
        if (bReceiverRegistered) {
            unregisterReceiver(mEventFromSTunnelService);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUESTCODE_PERMISSION: {
                // Only the first result is checked: with both permissions requested, a granted
                // write and a denied read show no toast.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permissions are denied", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }

    }
}
