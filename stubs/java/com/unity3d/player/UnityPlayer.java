/*
 * Stand-in for Unity's UnityPlayer: the Unity engine is a host program that is not rebuilt here.
 * It holds the current activity and prints each message the game would hear, one line each.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
        System.out.flush();
    }
}
