/*
 * Plain data holder for one server entry, read and written as JSON through Gson by UserDefaults;
 * no field is checked or defaulted here.
 */
package free.uae.kplabcpro.model;

public class Server {
    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public String config;
    public String countryName;
    public String countryCode;
    public String sslIP;
    public int type;
    public int network;
    public int connectType;
    public boolean isConnected;
}
