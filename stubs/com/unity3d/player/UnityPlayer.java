// Plain stand-in for the Unity player (com.unity3d.player.UnityPlayer), not the real Unity engine,
// for building and running this project. It holds the current activity that the host sets and
// records each UnitySendMessage call instead of delivering it to a Unity scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    /** The activity that hosts the Unity player; set by the host before the plug-ins run. */
    public static Activity currentActivity;

    /** Every message passed to UnitySendMessage, in call order, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
        sentMessages.add(new String[]{gameObject, methodName, message});
    }
}
