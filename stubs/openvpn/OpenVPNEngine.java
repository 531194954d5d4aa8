package openvpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the OpenVPN engine: no OpenVPN library is served and no VPN device is built here.
 * It opens a TCP connection to the profile's "remote", sends "username:password" as its first line,
 * reports CONNECTING, then CONNECTED once the server answers, counts the bytes both ways and the
 * seconds since the last packet, and reports DISCONNECTED when the link closes or fails. A link
 * ended by disconnect() reports nothing more.
 */
public class OpenVPNEngine {
    public static final String CONNECTING = "CONNECTING";
    public static final String CONNECTED = "CONNECTED";
    public static final String DISCONNECTED = "DISCONNECTED";

    public interface Listener {
        void onState(String state);

        void onCounters(long durationSeconds, long secondsSinceLastPacket, long bytesIn, long bytesOut);
    }

    private final Listener listener;
    private volatile Socket socket;

    public OpenVPNEngine(Listener listener) {
        this.listener = listener;
    }

    public void connect(InputStream profile, String username, String password) throws IOException {
        String[] remote = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(profile, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().startsWith("remote ")) {
                remote = line.trim().split("\\s+");
            }
        }
        if (remote == null || remote.length < 3) {
            throw new IOException("the profile names no remote host and port");
        }
        Socket s = socket = new Socket();
        InetSocketAddress address = new InetSocketAddress(remote[1], Integer.parseInt(remote[2]));
        byte[] logins = (username + ":" + password + "\n").getBytes(StandardCharsets.UTF_8);
        new Thread(() -> run(s, address, logins), "OpenVPNEngine").start();
    }

    private void run(Socket s, InetSocketAddress address, byte[] logins) {
        long start = System.currentTimeMillis(), lastPacket = start, bytesIn = 0;
        try {
            report(s, CONNECTING);
            s.connect(address, 10000);
            s.setSoTimeout(1000);
            OutputStream out = s.getOutputStream();
            out.write(logins);
            out.flush();
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n = 0; n >= 0; ) {
                try {
                    n = in.read(buffer);
                    if (n > 0) {
                        if (bytesIn == 0) {
                            report(s, CONNECTED);
                        }
                        bytesIn += n;
                        lastPacket = System.currentTimeMillis();
                    }
                } catch (SocketTimeoutException e) {
                    // No packet this second: the counters below are still reported.
                }
                long now = System.currentTimeMillis();
                if (socket == s) {
                    listener.onCounters((now - start) / 1000, (now - lastPacket) / 1000, bytesIn, logins.length);
                }
            }
        } catch (IOException e) {
            // The link failed: reported below as gone.
        }
        close(s);
        if (socket == s) {
            socket = null;
            listener.onState(DISCONNECTED);
        }
    }

    private void report(Socket s, String state) {
        if (socket == s) {
            listener.onState(state);
        }
    }

    public void disconnect() {
        Socket s = socket;
        socket = null;
        close(s);
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    public boolean isRunning() {
        return socket != null;
    }
}
