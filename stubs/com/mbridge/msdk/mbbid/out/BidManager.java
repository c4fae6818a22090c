// Plain stand-in for the Mintegral SDK (not the real SDK), for building and running this project.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;
import android.util.Base64;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import java.util.Map;
import org.json.JSONObject;

public final class BidManager {
    private BidManager() {
    }

    /** The buyer uid is built from the package and the filter; null before init. */
    public static String getBuyerUid(Context context, Map<String, Object> filter) {
        if (MBridgeSDKFactory.getMBridgeSDK().getStatus() != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            return null;
        }
        // This stub builds the uid itself; Mintegral returns a token made inside its SDK.
        JSONObject token = new JSONObject();
        try {
            token.put("package", context.getPackageName());
            if (filter != null) {
                for (Map.Entry<String, Object> entry : filter.entrySet()) {
                    token.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            return null;
        }
        return Base64.encodeToString(token.toString().getBytes(), Base64.NO_WRAP);
    }
}
