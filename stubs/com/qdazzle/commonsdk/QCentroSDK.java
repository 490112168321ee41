// Stand-in for the platform's common SDK (sign-in, payment, community pages, anti-addiction),
// which cannot be had here. Every call logs under the tag QCentroSDK. Sign-in gives a guest,
// payment pays nothing, and the platform's own notices are delivered through the kept callback.
package com.qdazzle.commonsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class QCentroSDK
{
    private static final String TAG = "QCentroSDK";
    private static final QCentroSDK instance = new QCentroSDK();

    /** The game's callback, kept by initSDK. */
    public ICommonCallback callback;

    public static QCentroSDK getInstance()
    {
        return instance;
    }

    public void initSDK(Activity activity, String appId, String appKey, ICommonCallback callback)
    {
        Log.i(TAG, "initSDK " + appId + " " + appKey);
        this.callback = callback;
    }

    public void loginSDK()
    {
        Log.i(TAG, "loginSDK");
        String guest = UUID.randomUUID().toString();
        Bundle params = new Bundle();
        params.putString("uid", guest);
        params.putString("comsdk_token", UUID.randomUUID().toString());
        params.putString("comsdk_time", String.valueOf(System.currentTimeMillis() / 1000));
        params.putString("sdk_uid", "guest_" + guest);
        callback.commonCallFunc(115, 0, "login", params);
    }

    public void logoutSDK()
    {
        Log.i(TAG, "logoutSDK");
        callback.commonCallFunc(120, 0, "logout", null);
    }

    public void exitSDK()
    {
        Log.i(TAG, "exitSDK");
        callback.commonCallFunc(144, 0, "exit", null);
    }

    public void exitGame()
    {
        Log.i(TAG, "exitGame");
    }

    public void pay(PayData payData)
    {
        Log.i(TAG, "pay " + payData);
    }

    public void sendStatistics(GAME_ACTION action)
    {
        Log.i(TAG, "sendStatistics " + action);
    }

    public void uploadUserData(UserData userData)
    {
        Log.i(TAG, "uploadUserData " + userData);
    }

    public void checkAntiStatus()
    {
        Log.i(TAG, "checkAntiStatus");
    }

    public void openWebus(HashMap params)
    {
        Log.i(TAG, "openWebus " + params);
    }

    public void openRealView()
    {
        Log.i(TAG, "openRealView");
    }

    public void openPayLimit()
    {
        Log.i(TAG, "openPayLimit");
    }

    public void onResume()
    {
        Log.i(TAG, "onResume");
    }

    public void onPause()
    {
        Log.i(TAG, "onPause");
    }

    public void onStart()
    {
        Log.i(TAG, "onStart");
    }

    public void onStop()
    {
        Log.i(TAG, "onStop");
    }

    public void onRestart()
    {
        Log.i(TAG, "onRestart");
    }

    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent)
    {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + intent);
    }
}
