/*
 * Drives the login screen as the launcher starts it: fetched settings, connect, counters,
 * disconnect and the log views. setUp starts two loopback servers on free ports. One is an HTTP
 * server holding the client PEM at /client.pem. The other is a TLS server that accepts one link,
 * puts its first line into logins, answers "OK" and reads until the link ends. serveSettings
 * points remote config at a temporary JSON document naming these ports, and Host.await runs the
 * main looper and the started services until each expected screen state shows.
 */
package ai.obderel.app.gui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.obderel.app.Host;
import ai.obderel.app.Pref;
import ai.obderel.app.R;
import ai.obderel.app.log;
import ai.obderel.app.service.StunnelIntentService;
import ai.obderel.app.service.StunnelProcessManager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen's jobs, as the launcher starts it, with the real stunnel between the VPN engine
 * and a TLS server on this machine that takes the logins, answers "OK" and holds the link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Opens both the PKCS12 store server.p12 and the key inside it.
     */
    private static final char[] KEYSTORE_PASSWORD = "secret".toCharArray();
    /**
     * Every text the status view takes, in order; await only sees the latest, so passing states
     * such as "Creating Tunnel..." are checked here.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Each first line the TLS server reads; through stunnel the engine sends "username:password"
     * there.
     */
    private final BlockingQueue<String> logins = new LinkedBlockingQueue<>();
    /**
     * Released once the server thread leaves its link, whether the peer closed it, the test closed
     * it, or accept failed at teardown.
     */
    private final CountDownLatch linkEnded = new CountDownLatch(1);
    /**
     * Written by the server thread and closed by the test to end the link from the server's side.
     */
    private volatile Socket link;
    private HttpServer pemServer;
    private SSLServerSocket vpnServer;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        byte[] pem = resource("/client.pem");
        // Port 0 picks a free port; a path such as /missing.pem matches no context and gets 404,
        // which makes the PEM download throw.
        pemServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pemServer.createContext("/client.pem", exchange -> {
            exchange.sendResponseHeaders(200, pem.length);
            exchange.getResponseBody().write(pem);
            exchange.close();
        });
        pemServer.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(getClass().getResourceAsStream("/server.p12"), KEYSTORE_PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Backlog 1 on a free loopback port; stunnel reaches it through the stunnelPort that
        // serveSettings publishes.
        vpnServer = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves a single link: accept is called once, then the thread ends.
        new Thread(() -> {
            try (Socket s = vpnServer.accept()) {
                link = s;
                // The logins are read before "OK\n" is written, and those 3 bytes are what the
                // engine counts as bytes in.
                logins.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                s.getOutputStream().write("OK\n".getBytes());
                // Holds the link open until the peer ends it: read returns -1 at end of stream, or
                // throws once the test closes the socket.
                while (s.getInputStream().read() >= 0) {
                }
            } catch (IOException e) {
                // The link was closed here, or the test ended.
            }
            linkEnded.countDown();
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Services go first: stopServices waits until stunnel and every other child process has
        // ended, and only then do the servers close.
        Host.stopServices();
        pemServer.stop(0);
        vpnServer.close();
    }

    private static byte[] resource(String name) throws IOException {
        return MainActivityTest.class.getResourceAsStream(name).readAllBytes();
    }

    /** Serves a settings document whose vpnSetting names the PEM at pemPath, or none if null. */
    private void serveSettings(String pemPath) throws Exception {
        // The settings are nested as a JSON string under the one key vpnSetting; put with a null
        // value leaves pemURL out.
        JSONObject vpnSetting = new JSONObject().put("vpnProfile", "obderel.ovpn")
                .put("stunnelPort", String.valueOf(vpnServer.getLocalPort()))
                .put("pemURL", pemPath == null ? null : pemUrl(pemPath));
        // A fresh file per call; setting the property makes every later fetch, including one made
        // on connect, read this document.
        File document = File.createTempFile("remote-config", ".json");
        Files.writeString(document.toPath(), new JSONObject().put("vpnSetting", vpnSetting.toString()).toString());
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, document.toURI().toString());
    }

    private String pemUrl(String path) {
        return "http://127.0.0.1:" + pemServer.getAddress().getPort() + path;
    }

    /**
     * The watcher is added after setup, so status texts set while the activity was created are not
     * in statuses.
     */
    private void launch() throws Exception {
        controller = Host.launch();
        activity = (MainActivity) controller.get();
        activity.txtVpnStatus.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                statuses.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private String status() {
        return activity.txtVpnStatus.getText().toString();
    }

    private void clickConnectWithLogins() {
        activity.edUsername.setText("alice");
        activity.edPassword.setText("secret");
        activity.edHost.setText("127.0.0.1");
        activity.btnConnect.performClick();
    }

    /**
     * Waits for the fetched settings before clicking, then until the button offers Disconnect.
     */
    private void connect() throws Exception {
        serveSettings("/client.pem");
        launch();
        Host.await(() -> status().equals("VPN Setting is fetched!"));
        clickConnectWithLogins();
        Host.await(() -> activity.btnConnect.getText().toString().equals("Disconnect"));
    }

    @Test
    public void startShowsSavedLoginsAndStoresFetchedSettings() throws Exception {
        // Saved logins under these keys must show in the fields on start.
        Pref pref = Pref.getShareIns();
        pref.setCustomString("username", "alice");
        pref.setCustomString("password", "secret");
        pref.setCustomString("host", "vpn.example");
        serveSettings("/client.pem");
        launch();
        // Launch asks for external storage, write before read.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Host.await(() -> status().equals("VPN Setting is fetched!"));
        assertEquals("Version: 1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("alice", activity.edUsername.getText().toString());
        assertEquals("secret", activity.edPassword.getText().toString());
        assertEquals("vpn.example", activity.edHost.getText().toString());
        assertEquals("obderel.ovpn", pref.getVPNProfileName());
        assertEquals(String.valueOf(vpnServer.getLocalPort()), pref.getStunnelPort());
        assertEquals(pemUrl("/client.pem"), pref.getStunnelPEMUrl());
        // A PEM URL not stored before marks the PEM for download at the next tunnel start.
        assertTrue(pref.getCustomBool("HaveToDownloadPEM", false));

        // A URL differing from the stored one only in letter case must not mark the PEM again.
        pref.setCustomBool("HaveToDownloadPEM", false);
        serveSettings("/CLIENT.PEM");
        launch();
        Host.await(() -> status().equals("VPN Setting is fetched!"));
        assertFalse(pref.getCustomBool("HaveToDownloadPEM", false));
    }

    @Test
    public void connectFetchesIncompleteSettingsAgainAndTunnelStopsWithoutPem() throws Exception {
        // Without pemURL the settings are incomplete: the port is stored, yet the status stays on
        // fetching.
        serveSettings(null);
        launch();
        Host.await(() -> Pref.getShareIns().getStunnelPort().equals(String.valueOf(vpnServer.getLocalPort())));
        assertEquals("Fetching VPN Setting...", status());

        // The click must fetch again; the service then gets 404 for /missing.pem, ends without
        // starting stunnel and broadcasts 0.
        serveSettings("/missing.pem");
        clickConnectWithLogins();
        Host.await(() -> status().equals("Tunnel is stopped!"));
        // The passing state is only visible through the watcher.
        assertTrue(statuses.contains("Creating Tunnel..."));
        assertEquals("Connect", activity.btnConnect.getText().toString());

        // Clearing the text shows that resuming asks for the tunnel state anew rather than keeping
        // the old text.
        activity.txtVpnStatus.setText("");
        controller.pause().resume();
        Host.await(() -> status().equals("Tunnel is stopped!"));
    }

    @Test
    public void connectRunsStunnelAndStartsTheVpnWithTheLogins() throws Exception {
        serveSettings("/client.pem");
        launch();
        // Launched without waiting for settings; the empty fields alone must block the start.
        activity.btnConnect.performClick();
        assertEquals("Please Put VPN Logins!", activity.tvError.getText().toString());
        // Nothing may be started, not even the stunnel service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        connect();
        // The logins reach the server through stunnel's TLS link within ten seconds.
        assertEquals("alice:secret", logins.poll(10, SECONDS));
        Pref pref = Pref.getShareIns();
        assertEquals("alice", pref.getCustomString("username", ""));
        assertEquals("secret", pref.getVPNPassword());
        assertEquals("127.0.0.1", pref.getServerHostname());
        assertFalse(activity.edUsername.isEnabled());
        assertTrue(statuses.contains("Setup VPN..."));
        // The downloaded PEM matches the served bytes, and the download flag is cleared.
        assertArrayEquals(resource("/client.pem"), Files.readAllBytes(StunnelProcessManager.pemFile(activity).toPath()));
        assertFalse(pref.getCustomBool("HaveToDownloadPEM", true));
        // This is the line on which the service broadcasts the running state.
        assertTrue(StunnelIntentService.logData.getValue().contains("Configuration successful"));
    }

    @Test
    public void vpnStatusShowsCountersAndAnAccountProblemWhenTheLinkGoes() throws Exception {
        connect();
        // Bytes In: 3 is the server's "OK\n"; Bytes Out: 13 is "alice:secret\n" (5 + 1 + 6 + 1).
        Host.await(() -> activity.byteInTv.getText().toString().equals("Bytes In: 3"));
        assertEquals("Bytes Out: 13", activity.byteOutTv.getText().toString());
        // Duration as formatElapsedTime gives it under an hour, for example 00:02.
        assertTrue(activity.durationTv.getText().toString().matches("Duration: \\d\\d:\\d\\d"));
        assertTrue(activity.lastPacketReceiveTv.getText().toString().matches("Packet Received: \\d+ second ago"));

        // Ends the link from the server side: stunnel closes the engine's socket, its read returns
        // -1 and it reports DISCONNECTED, which the screen shows as an account problem.
        link.close();
        Host.await(() -> activity.tvError.getText().toString().equals("There is problem with your account!"));
        assertEquals("Connect", activity.btnConnect.getText().toString());
        assertTrue(activity.edUsername.isEnabled());
        // stunnel must end too, leaving no live child process.
        Host.await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }

    @Test
    public void disconnectEndsTheLinkAndStunnel() throws Exception {
        connect();
        // disconnect() clears the engine's socket first, so the link's end reports no state and
        // tvError stays empty.
        activity.btnConnect.performClick();
        assertEquals("Connect", activity.btnConnect.getText().toString());
        assertTrue(activity.edPassword.isEnabled());
        // The server's link must end within ten seconds of the click.
        assertTrue(linkEnded.await(10, SECONDS));
        Host.await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        assertEquals("", activity.tvError.getText().toString());
    }

    @Test
    public void logButtonOpensTheLogScreenWhichShowsTheWholeLog() throws Exception {
        launch();
        activity.btnLog.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(log.class.getName(), intent.getComponent().getClassName());
        TextView logText = Robolectric.buildActivity(log.class, intent).setup().get().findViewById(R.id.logtext);
        // Each value replaces the whole text: the screen shows logData's latest value, not an
        // appended one.
        StunnelIntentService.logData.setValue("first\nsecond");
        assertEquals("first\nsecond", logText.getText().toString());
        StunnelIntentService.logData.setValue("third");
        assertEquals("third", logText.getText().toString());
    }

    @Test
    public void logFragmentShowsTheLog() throws Exception {
        launch();
        LogFragment fragment = LogFragment.newInstance();
        // commitNow builds the fragment's view at once, so it exists before logData changes.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        StunnelIntentService.logData.setValue("stunnel line");
        assertEquals("stunnel line", ((TextView) fragment.getView().findViewById(R.id.logtext)).getText().toString());
    }

    @Test
    public void deniedStoragePermissionShowsAToast() throws Exception {
        launch();
        // Calls the result handler directly with the write permission denied, as after a refusal.
        activity.onRequestPermissionsResult(MainActivity.REQUESTCODE_PERMISSION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions are denied", ShadowToast.getTextOfLatestToast());
    }
}
