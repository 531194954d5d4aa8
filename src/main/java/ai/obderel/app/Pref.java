/*
 * Stores the app's account, VPN and tunnel settings in a private SharedPreferences file named
 * account_config. Each setter opens a fresh editor and commits it, and commit writes
 * synchronously, so the value is saved before the call returns. Each getter reads straight from
 * the preferences and falls back to a fixed default when the key is absent. Callers normally go
 * through the lazily built shared instance, and the custom methods can read, write or remove any
 * key in the same file.
 */
package ai.obderel.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {
    /**
     * Every Pref instance opens this same file, so separate instances see the same stored values.
     */
    private final String CONFIG_FILE_NAME = "account_config";
    private SharedPreferences mPreference;
    /**
     * Each setter builds its own editor before writing, so the editor made in the constructor is
     * not the one they commit.
     */
    private SharedPreferences.Editor mEditor;

    private final String Account_Remember = "account_remember";
    private final String Server_Id = "server_id";
    private final String Service_uuid = "service_mUUID";
    private final String IMSI = "IMSI";
    private final String vpn_username = "vpn_username";
    private final String vpn_password = "vpn_password";
    private final String vpn_host = "vpn_host";
    private final String tweak_option = "tweak";
    private final String profileURL = "profileURL";
    private final String authURL = "authURL";
    private final String accountURL = "accountURL";
    public void setprofileURL(String url) {
        mEditor = mPreference.edit();
        mEditor.putString(profileURL, url);
        mEditor.commit();
    }

    public String getprofileURL() {
        return mPreference.getString(profileURL, "");
    }
    /**
     * Uses a literal key rather than a field; MainActivity stores the fetched vpnProfile value
     * here.
     */
    public void setVPNProfileName(String profileName) {
        mEditor = mPreference.edit();
        mEditor.putString("vpnProfileName", profileName);
        mEditor.commit();
    }
    public String getVPNProfileName() {
        return mPreference.getString("vpnProfileName", "");
    }
    public void setauthURL(String url) {
        mEditor = mPreference.edit();
        mEditor.putString(authURL, url);
        mEditor.commit();
    }

    public String getauthURL() {
        return mPreference.getString(authURL, "");
    }
    public void setaccountURL(String url) {
        mEditor = mPreference.edit();
        mEditor.putString(accountURL, url);
        mEditor.commit();
    }

    public String getaccountURL() {
        return mPreference.getString(accountURL, "");
    }
    /**
     * Created on the first call to getShareIns and returned unchanged on every later call.
     */
    private static Pref ShareIns = null;

    /**
     * MODE_PRIVATE keeps the file private to this app.
     */
    public Pref(Context context) {
        mPreference = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mPreference.edit();
    }

    /**
     * Builds the instance from App.getAppContext(), so the first call needs that context to be
     * available; later calls return the same object.
     */
    public static Pref getShareIns() {
        if (ShareIns == null) {
            ShareIns = new Pref(App.getAppContext());
        }
        return ShareIns;
    }

    /**
     * Exposes the underlying preferences, so callers can read keys that have no dedicated getter.
     */
    public SharedPreferences getPreference() {
        return mPreference;
    }

    public void setAccountRemember(boolean remember) {
        mEditor = mPreference.edit();
        mEditor.putBoolean(Account_Remember, remember);
        mEditor.commit();
    }

    /**
     * Defaults to false, although MainActivity sets it to true on every launch.
     */
    public boolean isAccountRemember() {
        return mPreference.getBoolean(Account_Remember, false);
    }

    public void setTweak(int tweak_number) {
        mEditor = mPreference.edit();
        mEditor.putInt(tweak_option, tweak_number);
        mEditor.commit();
    }
    public int getTweak() {
        return mPreference.getInt(tweak_option, 0);
    }

    public void setStunnelPort(String port) {
        mEditor = mPreference.edit();
        mEditor.putString("stunnel_port", port);
        mEditor.commit();
    }

    /**
     * Falls back to "443" when no port has been stored; MainActivity overwrites it with the
     * fetched stunnelPort.
     */
    public String getStunnelPort() {
        return mPreference.getString("stunnel_port", "443");
    }

    public void setStunnelPEMUrl(String pemUrl) {
        mEditor = mPreference.edit();
        mEditor.putString("stunnel_pemUrl", pemUrl);
        mEditor.commit();
    }

    /**
     * Empty until set; MainActivity compares it, ignoring case, with the fetched pemURL to decide
     * whether to flag a new download.
     */
    public String getStunnelPEMUrl() {
        return mPreference.getString("stunnel_pemUrl", "");
    }

    public void setServiceUUID(String uuid) {
        mEditor = mPreference.edit();
        mEditor.putString(Service_uuid, uuid);
        mEditor.commit();
    }

    public String getServiceUUID() {
        return mPreference.getString(Service_uuid, "");
    }

    public void setIMSI(String imsi) {
        mEditor = mPreference.edit();
        mEditor.putString(IMSI, imsi);
        mEditor.commit();
    }

    public String getIMSI() {
        return mPreference.getString(IMSI, "");
    }
    public String getVPNUsername() {
        return mPreference.getString(vpn_username, "");
    }
    public void setVPNUsername(String mUsername) {
        mEditor = mPreference.edit();
        mEditor.putString(vpn_username, mUsername);
        mEditor.commit();
    }

    public String getVPNPassword() {
        return mPreference.getString(vpn_password, "");
    }

    public void setVPNPassword(String mPassword) {
        mEditor = mPreference.edit();
        mEditor.putString(vpn_password, mPassword);
        mEditor.commit();
    }
    public String getVPNHost() {
        return mPreference.getString(vpn_host, "");
    }

    public void setVPNHost(String mHost) {
        mEditor = mPreference.edit();
        mEditor.putString(vpn_host, mHost);
        mEditor.commit();
    }
    public void setScreenOff(Boolean value) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("screenoff", value);
        mEditor.commit();
    }

    public Boolean getScreenOff() {
        return mPreference.getBoolean("screenoff",false);
    }

    public void setNetChangeReconnect(Boolean value) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("netchangereconnect",value);
        mEditor.commit();
    }

    /**
     * The only named boolean here whose default is true, so reconnecting on a network change is on
     * until it is set false.
     */
    public Boolean getNetChangeReconnect() {
        return mPreference.getBoolean("netchangereconnect",true);
    }

    public Boolean getProxyMode() {
       return mPreference.getBoolean("proxy_mode",false);
    }

    public void setProxyMode(Boolean mode) {
        mEditor = mPreference.edit();
        mEditor.putBoolean("proxy_mode",mode);
        mEditor.commit();
    }

    public String getServerHostname() {
        return mPreference.getString("server_host","");
    }

    public void setServerHostname(String hostName) {
        mEditor = mPreference.edit();
        mEditor.putString("server_host",hostName);
        mEditor.commit();
    }

    /**
     * Shares the key space with the named setters, so passing "server_host" here overwrites what
     * setServerHostname stored.
     */
    public void setCustomString(String pref, String value) {
        mEditor = mPreference.edit();
        mEditor.putString(pref, value);
        mEditor.commit();
    }

    public String getCustomString(String pref, String defaultValue) {
        return mPreference.getString(pref,defaultValue);
    }

    public void setCustomLong(String pref, Long value) {
        mEditor = mPreference.edit();
        mEditor.putLong(pref, value);
        mEditor.commit();
    }

    public Long getCustomLong(String pref, Long defaultValue) {
        return mPreference.getLong(pref,defaultValue);
    }


    public void setCustomBool(String pref, Boolean value) {
        mEditor = mPreference.edit();
        mEditor.putBoolean(pref, value);
        mEditor.commit();
    }

    public Boolean getCustomBool(String pref, Boolean defaultValue) {
        return mPreference.getBoolean(pref,defaultValue);
    }

    /**
     * After removal the matching getter returns its default again, e.g. getStunnelPort gives "443"
     * once "stunnel_port" is removed.
     */
    public void removeAKey(String pref) {
        mEditor = mPreference.edit();
        mEditor.remove(pref);
        mEditor.commit();
    }
}
