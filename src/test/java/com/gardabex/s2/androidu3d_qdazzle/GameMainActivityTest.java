package com.gardabex.s2.androidu3d_qdazzle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest
{
    private static final String[] INIT_PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final int[] ALL_DENIED = {PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private GameMainActivity launch(boolean granted)
    {
        if (granted)
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INIT_PERMISSIONS);
        }
        return Robolectric.buildActivity(GameMainActivity.class).setup().get();
    }

    /** What the log holds under the tag, one message each. */
    private static List<String> log(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private static UnityPlayer unityView(GameMainActivity activity)
    {
        return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startWithPermissionsShowsSplashAndInitialisesSdk()
    {
        GameMainActivity activity = launch(true);

        assertEquals(1, unityView(activity).getChildCount());
        assertEquals(activity._splashBg, unityView(activity).getChildAt(0));
        assertEquals(activity._splashImage, activity._splashBg.getChildAt(0));
        List<String> sdk = log("QCentroSDK");
        int init = sdk.indexOf("initSDK YOUR_QD_COMM_APPID YOUR_QD_COMM_APPKEY");
        assertTrue(init >= 0);
        assertEquals("openPayLimit", sdk.get(init + 1));
    }

    @Test
    public void refusedPermissionsAskAgainUntilGranted()
    {
        GameMainActivity activity = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100000, request.requestCode);
        assertArrayEquals(INIT_PERMISSIONS, request.requestedPermissions);
        assertFalse(log("QCentroSDK").toString().contains("initSDK"));

        for (String permission : INIT_PERMISSIONS)
        {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        activity.onRequestPermissionsResult(100000, INIT_PERMISSIONS, ALL_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏App需要获取设备状态、写入外部存储、读取外部存储等权限，请重新授权。",
                shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("重新授权", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(INIT_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(100000, INIT_PERMISSIONS, new int[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log("QCentroSDK").contains("initSDK YOUR_QD_COMM_APPID YOUR_QD_COMM_APPKEY"));
    }

    @Test
    public void permissionRefusedForGoodOffersOnlyExit()
    {
        GameMainActivity activity = launch(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(INIT_PERMISSIONS[0], true);

        activity.onRequestPermissionsResult(100000, INIT_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏App需要获取设备状态、读取外部存储等权限，请转到权限管理页面修改设置。",
                shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void engineLoadedRemovesSplashOnce()
    {
        GameMainActivity activity = launch(true);

        activity.OnUnityEngineLoaded();
        activity.OnUnityEngineLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, unityView(activity).getChildCount());
        assertNull(activity._splashBg);
    }
}
