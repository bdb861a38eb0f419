import java.util.Hashtable;

/**
 * The settings of a connection, string values by key; get gives "" for a key that is not set.
 */
public class ConnectionSettings {
    /** host or host:port */
    public static final String ADDRESS = "ADDRESS";
    public static final String USER = "USER";
    public static final String PASSWORD = "PASSWORD";
    /** UNIX, WINDOWS or MLSX; anything else detects it */
    public static final String LIST_TYPE = "LIST_TYPE";
    public static final String DEFAULT_ENCODING = "DEFAULT_ENCODING";
    public static final String UTF8 = "UTF8";
    public static final String MAX_PTS = "MAX_PTS";
    public static final String NO_CROWD = "NO_CROWD";

    private final Hashtable values = new Hashtable();

    public String get(String key) {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
