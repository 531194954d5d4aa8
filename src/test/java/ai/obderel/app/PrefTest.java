/*
 * Checks that Pref's custom keys and its named getters read the same stored values, and that
 * removing a key brings the getter's default back.
 */
package ai.obderel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
    @Test
    public void customKeysShareTheFileAndRemovedKeysFallBackToDefaults() throws Exception {
        Host.install();
        Pref pref = Pref.getShareIns();
        pref.setCustomString("server_host", "vpn.example");
        assertEquals("vpn.example", pref.getServerHostname());

        // Defaults after removal: the port reads "443" and reconnecting on network change reads
        // true.
        pref.setStunnelPort("8443");
        pref.removeAKey("stunnel_port");
        assertEquals("443", pref.getStunnelPort());
        pref.setNetChangeReconnect(false);
        pref.removeAKey("netchangereconnect");
        assertTrue(pref.getNetChangeReconnect());
    }
}
