/*
 * Wraps one private SharedPreferences file named "UserDefaults" with typed getters and setters for
 * links, ad timing, the login session, server lists and the chosen server. Setters only stage
 * values in the editor created with the object. Nothing reaches the file, or any other
 * UserDefaults, until save() applies them; apply updates memory at once and writes to disk in the
 * background. Unset string keys read as "", booleans as false and numbers as zero, while the
 * selected server is kept as Gson JSON.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import free.uae.kplabcpro.model.Server;

/* the app's settings and session; setters take effect on save() */
public class UserDefaults {

    private final SharedPreferences preferences;
    /**
     * One editor per instance, kept for the object's whole life. Each setter adds to it, save()
     * applies everything staged so far, and an instance that is never saved changes nothing.
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void save() {
        editor.apply();
    }

    /**
     * Every string getter goes through here, so callers see "" rather than null for a key that was
     * never set.
     */
    private String get(String key) {
        return preferences.getString(key, "");
    }

    private void set(String key, String value) {
        editor.putString(key, value);
    }

    public String getConfigURL() { return get("configURL"); }
    public void setConfigURL(String value) { set("configURL", value); }
    public String getPushUrl() { return get("pushUrl"); }
    public void setPushUrl(String value) { set("pushUrl", value); }
    public String getPrivacyUrl() { return get("privacyUrl"); }
    public void setPrivacyUrl(String value) { set("privacyUrl", value); }
    public void setAboutUrl(String value) { set("aboutUrl", value); }
    public void setTermUrl(String value) { set("termUrl", value); }
    public void setFaqUrl(String value) { set("faqUrl", value); }
    public String getDisclaimerUrl() { return get("disclaimerUrl"); }
    public void setDisclaimerUrl(String value) { set("disclaimerUrl", value); }

    public boolean isShowAds() { return preferences.getBoolean("showAds", false); }
    public void setShowAds(boolean value) { editor.putBoolean("showAds", value); }
    /**
     * Zero when unset, which lies before any current time, so against TimeInterval.getCurrentTime
     * it reads as already passed.
     */
    public long getNextAdTime() { return preferences.getLong("nextAdTime", 0); }
    public void setNextAdTime(long value) { editor.putLong("nextAdTime", value); }

    public String getUserName() { return get("userName"); }
    public void setUserName(String value) { set("userName", value); }
    public String getPassword() { return get("password"); }
    public void setPassword(String value) { set("password", value); }
    public String getUdid() { return get("udid"); }
    public void setUdid(String value) { set("udid", value); }
    public String getOneSignalID() { return get("oneSignalID"); }
    public String getValidity() { return get("validity"); }
    public void setValidity(String value) { set("validity", value); }
    public void setRemainingDays(String value) { set("remainingDays", value); }
    public boolean isLoggedIn() { return preferences.getBoolean("loggedIn", false); }
    public void setLoggedIn(boolean value) { editor.putBoolean("loggedIn", value); }
    public boolean shouldAutoLogout() { return preferences.getBoolean("shouldAutoLogout", false); }
    public void setShouldAutoLogout(boolean value) { editor.putBoolean("shouldAutoLogout", value); }

    public String getServerList() { return get("serverList"); }
    public void setServerList(String value) { set("serverList", value); }
    public String getDUServerList() { return get("duServerList"); }
    public void setDuServerList(String value) { set("duServerList", value); }
    public void setEtisalatServerList(String value) { set("etisalatServerList", value); }
    public void setEtiproserverList(String value) { set("etiproServerList", value); }
    public void setShowDu(boolean value) { editor.putBoolean("showDu", value); }
    public void setShowEtisalat(boolean value) { editor.putBoolean("showEtisalat", value); }
    public void setShowEtisalatPro(boolean value) { editor.putBoolean("showEtisalatPro", value); }

    public String getAnyConnectServer() { return get("anyConnectServer"); }
    public void setAnyConnectServer(String value) { set("anyConnectServer", value); }
    /* the address that the local SSL tunnel listens on */
    public String getEncServer() { return preferences.getString("encServer", "127.0.0.1"); }
    public String getSni() { return get("sni"); }
    /**
     * 0, the first entry, when nothing has been chosen yet.
     */
    public int getSelectedServerPosition() { return preferences.getInt("selectedServerPosition", 0); }
    public void setSelectedServerPosition(int value) { editor.putInt("selectedServerPosition", value); }

    /**
     * Reads the JSON written by setServerSelected. With nothing stored, Gson receives null and
     * returns null, so callers get no Server object.
     */
    public Server getServerSelected() {
        return new Gson().fromJson(preferences.getString("serverSelected", null), Server.class);
    }

    /**
     * Goes through the same editor as every other setter, so it takes effect only on save(). Gson
     * writes every field of Server, isConnected included.
     */
    public void setServerSelected(Server server) { set("serverSelected", new Gson().toJson(server)); }
}
