/*
 * Copies the version, the forceUpdateYn flag and the cryptoKey of the version-check answer into
 * public mutable fields at construction.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version check's answer; a missing field throws.
 */
public class VersionInfo {

    public String version;
    public String forceUpdateYn;
    public String cryptoKey;

    public VersionInfo(JSONObject json) throws JSONException {
        version = json.getString("version");
        forceUpdateYn = json.getString("forceUpdateYn");
        cryptoKey = json.getString("cryptoKey");
    }
}
