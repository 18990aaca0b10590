package progress.message.zclient;

import java.io.Serializable;

/**
 * Holds the user id and application id of a connection request.
 */
public class ConnectRequest implements Serializable {

    private final String uid;
    private final String appid;

    /**
     * Both values are stored as given; null is not rejected.
     */
    public ConnectRequest(String uid, String appid) {
        this.uid=uid;
        this.appid=appid;
    }

    public String getUid() {
        return uid;
    }

    public String getAppid() {
        return appid;
    }
}
