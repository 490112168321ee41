/*
 * Drives GameMainActivity under Robolectric and judges it only by what it leaves behind: lines
 * logged by QCentroSDK and by UnitySendMessage, dialogs, toasts, the clipboard, started intents
 * and permission requests. Every test starts through launch, which either grants the three
 * start-up permissions first or leaves them refused so the permission flow runs. Work posted to
 * the main thread shows only after the main looper is idled, so most tests idle it before
 * asserting. Platform notices are injected through the callback that QCentroSDK kept at initSDK.
 */
package com.gardabex.s2.androidu3d_qdazzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Toast;

import com.qdazzle.commonsdk.QCentroSDK;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * Same order as the start-up request; refusedPermissionsAskAgainUntilGranted compares it with
     * assertArrayEquals, so reordering either side fails that test.
     */
    private static final String[] INIT_PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * One result per entry of INIT_PERMISSIONS, matched by index, as onRequestPermissionsResult
     * pairs permissions with results.
     */
    private static final int[] ALL_DENIED = {PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /**
     * setup() runs create, start, post-create, resume and visible, so the start-up permission
     * check, and initSDK when granted, have happened before this returns. Grants must come before
     * the build for the activity's first check to see them.
     */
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

    /** The messages Unity received, without the "_AppRoot.OnNativeMessage: " before each. */
    private static List<String> sent()
    {
        List<String> messages = new ArrayList<String>();
        for (String message : log("Unity"))
        {
            // Every line under the tag Unity is cut by the prefix's length with no check, so these
            // tests expect all messages to go to _AppRoot.OnNativeMessage.
            messages.add(message.substring("_AppRoot.OnNativeMessage: ".length()));
        }
        return messages;
    }

    /** Delivers one of the platform's own notices, as the SDK does through the kept callback. */
    private static void notice(int type, Bundle params)
    {
        // Reaches whichever activity last passed its callback to initSDK on the shared instance;
        // status 0 and an empty description are sent, so only the type and bundle can shape the
        // reply.
        QCentroSDK.getInstance().callback.commonCallFunc(type, 0, "", params);
        // Any reply the activity posts to the main thread runs here, before the test reads the
        // log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads arguments as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps the later value.
     */
    private static HashMap<String, String> map(String... pairs)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
        {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static UnityPlayer unityView(GameMainActivity activity)
    {
        // The content frame's first child is the UnityPlayer that UnityPlayerActivity.onCreate
        // passed to setContentView.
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
        // openPayLimit is expected as the very next SDK call after initSDK, so any SDK call added
        // between them at start-up fails this test.
        int init = sdk.indexOf("initSDK YOUR_QD_COMM_APPID YOUR_QD_COMM_APPKEY");
        assertTrue(init >= 0);
        assertEquals("openPayLimit", sdk.get(init + 1));
    }

    @Test
    public void refusedPermissionsAskAgainUntilGranted()
    {
        GameMainActivity activity = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without grants the activity asks for all three in one request under code 100000, and
        // initSDK is not reached while they stay refused.
        assertEquals(100000, request.requestCode);
        assertArrayEquals(INIT_PERMISSIONS, request.requestedPermissions);
        assertFalse(log("QCentroSDK").toString().contains("initSDK"));

        // With a rationale to show for every permission the refusal counts as temporary, and the
        // test expects a dialog offering exit or a fresh request.
        for (String permission : INIT_PERMISSIONS)
        {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        activity.onRequestPermissionsResult(100000, INIT_PERMISSIONS, ALL_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // All three were denied, so the message names device status, external storage writing and
        // external storage reading, in request order.
        assertEquals("游戏App需要获取设备状态、写入外部存储、读取外部存储等权限，请重新授权。",
                shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("重新授权", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button must issue a new request for the same three permissions;
        // assertNotSame tells it apart from the first request object.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(INIT_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // new int[3] is all zeros, the value of PERMISSION_GRANTED, so this answer grants
        // everything and lets initSDK finally run.
        activity.onRequestPermissionsResult(100000, INIT_PERMISSIONS, new int[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log("QCentroSDK").contains("initSDK YOUR_QD_COMM_APPID YOUR_QD_COMM_APPKEY"));
    }

    @Test
    public void permissionRefusedForGoodOffersOnlyExit()
    {
        GameMainActivity activity = launch(false);
        // Only READ_PHONE_STATE gets a rationale, so READ_EXTERNAL_STORAGE, denied below, has
        // none, and the test expects that to count as refused for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(INIT_PERMISSIONS[0], true);

        // WRITE_EXTERNAL_STORAGE is granted here, so the expected message names only device status
        // and external storage reading.
        activity.onRequestPermissionsResult(100000, INIT_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏App需要获取设备状态、读取外部存储等权限，请转到权限管理页面修改设置。",
                shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive exit button is the only way out: no negative button is shown and the dialog
        // cannot be cancelled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void engineLoadedRemovesSplashOnce()
    {
        GameMainActivity activity = launch(true);

        // The second call comes after the splash is already gone and must neither fail nor leave
        // anything behind once the looper runs.
        activity.OnUnityEngineLoaded();
        activity.OnUnityEngineLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, unityView(activity).getChildCount());
        assertNull(activity._splashBg);
    }

    @Test
    public void lifecycleIsPassedOnToSdk()
    {
        // Not granted, since only lifecycle forwarding is checked; setup() supplies the leading
        // onStart and onResume, and restart adds onRestart before a second onStart.
        ActivityController<GameMainActivity> controller = Robolectric.buildActivity(GameMainActivity.class).setup();
        controller.pause().stop().restart().resume();
        controller.get().onNewIntent(new Intent("again"));
        controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();

        List<String> calls = new ArrayList<String>();
        for (String call : log("QCentroSDK"))
        {
            // openPayLimit and openWebus start with o but not on, so this keeps only the lifecycle
            // forwards.
            if (call.startsWith("on"))
            {
                calls.add(call.split(" ")[0]);
            }
        }
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
                "onResume", "onNewIntent", "onActivityResult", "onPause", "onStop", "onDestroy"), calls);
        // RESULT_OK is -1 and the null intent prints as null, giving this exact line.
        assertTrue(log("QCentroSDK").contains("onActivityResult 7 -1 null"));
    }

    @Test
    public void loginSendsAuthSuccessAndOpensPayLimit()
    {
        GameMainActivity activity = launch(true);
        // Drops start-up lines such as initSDK and openPayLimit, so only the login's own calls
        // remain.
        ShadowLog.clear();

        activity.CallSdkLogin();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent().size());
        // The first UUID is captured and must reappear after guest_, tying uid to sdk_uid; between
        // them come the token UUID, the time in whole seconds and the app id, and the line ends
        // with a fixed 10001 and the US app key.
        assertTrue(sent().get(0), sent().get(0).matches("AuthSuccess#([-0-9a-f]{36})\\|[-0-9a-f]{36}\\|\\d+"
                + "\\|YOUR_QD_COMM_APPID\\|guest_\\1\\|10001\\|YOUR_QD_US_APPKEY"));
        // Logging in is expected to call openPayLimit straight after loginSDK.
        assertEquals(Arrays.asList("loginSDK", "openPayLimit"), log("QCentroSDK"));
    }

    @Test
    public void logoutAnswersSuccessOrFail()
    {
        GameMainActivity activity = launch(true);

        // logoutSDK answers at once with type 120, which gives LogoutSuccess; the injected type
        // 121 then gives LogoutFail.
        activity.CallSdkLogout();
        shadowOf(Looper.getMainLooper()).idle();
        notice(121, null);

        assertEquals(Arrays.asList("LogoutSuccess", "LogoutFail"), sent());
    }

    @Test
    public void exitAsksFirstThenQuits()
    {
        GameMainActivity activity = launch(true);

        // exitSDK answers with type 144, after which a confirm dialog is expected; its positive
        // button keeps the game running, calls no exitGame and sends nothing to Unity.
        activity.CallExitSdk();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("继续游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(log("QCentroSDK").contains("exitGame"));
        assertTrue(sent().isEmpty());

        // The negative button here ends the game: exitGame is the last SDK call and QuitGame goes
        // to Unity.
        activity.CallExitGame();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sdk = log("QCentroSDK");
        assertEquals("exitGame", sdk.get(sdk.size() - 1));
        assertEquals(Arrays.asList("QuitGame"), sent());

        // 142: the platform has asked already, so the game exits without a dialog.
        notice(142, null);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The log is not cleared in this test, so the second QuitGame follows the first.
        assertEquals(Arrays.asList("QuitGame", "QuitGame"), sent());
    }

    @Test
    public void sdkNoticesReachUnity()
    {
        launch(true);
        Bundle webus = new Bundle();
        // A boolean true gives WebusStatus#1, and webus_num 3 adds WebusNewMsg#3; later bundles
        // without webus_num add no such message.
        webus.putBoolean("webus_switch", true);
        webus.putInt("webus_num", 3);
        notice(1200, webus);
        webus = new Bundle();
        // The string true also gives WebusStatus#1.
        webus.putString("webus_switch", "true");
        notice(1200, webus);
        // The string on and the null bundle below together add only one WebusStatus#0, so one of
        // those two sends nothing.
        webus.putString("webus_switch", "on");
        notice(1200, webus);
        notice(1200, null);

        Bundle payLimit = new Bundle();
        payLimit.putString("pay_msg", "limit reached");
        // With no type the first notice sends nothing; the second sends PayLimit#type|pay_msg,
        // here PayLimit#2|limit reached.
        notice(4000, payLimit);
        payLimit.putString("type", "2");
        notice(4000, payLimit);

        Bundle anti = new Bundle();
        anti.putString("user_type", "adult");
        anti.putString("gift_qualification", "1");
        anti.putString("datatocp", "{anti_addiction:1,board_type:2,anti_exp_switch:3,anti_item_switch:4,anti_tips_switch:5}");
        // Fields go out as anti_addiction|user_type|board_type|gift_qualification, then the exp,
        // item and tips switches: 1|adult|2|1|3|4|5.
        notice(5001, anti);
        // Dropping anti_exp_switch turns all three switch fields to -1, not only the missing one.
        anti.putString("datatocp", "{anti_addiction:1,board_type:2,anti_item_switch:4,anti_tips_switch:5}");
        notice(5001, anti);

        assertEquals(Arrays.asList("WebusStatus#1", "WebusNewMsg#3", "WebusStatus#1", "WebusStatus#0",
                "PayLimit#2|limit reached", "AntiSign#1|adult|2|1|3|4|5", "AntiSign#1|adult|2|1|-1|-1|-1"), sent());
    }

    private static final String[] ROLE = {"roleId", "r1", "roleName", "Hero", "userId", "u1", "userName", "player",
            "serverId", "s1", "serverName", "One", "roleCTime", "1700000000", "roleLevel", "12"};

    @Test
    public void userDataGoesToStatisticsOrUpload()
    {
        GameMainActivity activity = launch(true);
        ShadowLog.clear();

        // Actions are GAME_ACTION ordinals: 1 is LOGIN_GAME and goes to sendStatistics, while 5 is
        // ROLE_LEVEL_UP and uploads the whole role as UserData.
        activity.CallSendUserData(map("action", "1"));
        HashMap<String, String> role = map(ROLE);
        role.put("action", "5");
        activity.CallSendUserData(role);
        role.remove("roleLevel");
        role.put("action", "3");
        // From this and the three calls after it only one SDK line, checkAntiStatus, is expected,
        // and the non-number action is reported under the tag CallSendUserData.
        activity.CallSendUserData(role);
        activity.CallSendUserData(map("action", "x"));
        activity.CallSendUserData(map("action", "6"));
        activity.CallSendUserData(map("roleId", "r1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("sendStatistics LOGIN_GAME", "uploadUserData type=ROLE_LEVEL_UP roleId=r1 roleName=Hero"
                + " userId=u1 userName=player serverId=s1 serverName=One roleCTime=1700000000 roleLevel=12",
                "checkAntiStatus"), log("QCentroSDK"));
        assertEquals(Arrays.asList("action must be a number: x"), log("CallSendUserData"));
    }

    @Test
    public void payTakesWholeNumbersOnly()
    {
        GameMainActivity activity = launch(true);
        ShadowLog.clear();
        // Every field is given; exchange 10 prints as 10.0 because PayData.exchange is a float.
        HashMap<String, String> order = map("price", "600", "amount", "2", "roleId", "r1", "userId", "u1",
                "serverId", "s1", "userName", "player", "roleName", "Hero", "serverName", "One",
                "moneyName", "gem", "exchange", "10", "desc", "60 gems", "order", "o1", "extra", "x");

        activity.CallSdkPay(order);
        // 6.00 is not a whole number, so no second pay is logged and one line goes to the tag
        // CallSdkPay instead.
        order.put("price", "6.00");
        activity.CallSdkPay(order);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("pay price=600 amount=2 roleId=r1 userId=u1 serverId=s1 userName=player"
                + " roleName=Hero serverName=One moneyName=gem exchange=10.0 desc=60 gems order=o1 extra=x"), log("QCentroSDK"));
        assertEquals(1, log("CallSdkPay").size());
    }

    @Test
    public void sdkPagesOpen()
    {
        GameMainActivity activity = launch(true);
        ShadowLog.clear();

        // Only the map keyed webusAction reaches openWebus; the one keyed page logs no SDK call.
        activity.OpenWebus(map("webusAction", "home"));
        activity.OpenWebus(map("page", "home"));
        activity.CheckAntiStatus();
        activity.OpenRealView();
        activity.OpenPayLimit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("openWebus {webusAction=home}", "checkAntiStatus", "openRealView", "openPayLimit"),
                log("QCentroSDK"));
    }

    @Test
    public void linksOpenInBrowser()
    {
        GameMainActivity activity = launch(true);

        activity.OpenUrlOnDefaultBrowser("https://example.com/a");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the first one is taken before
        // OpenUrl starts the second.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        activity.OpenUrl("https://example.com/b");

        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a", browser.getDataString());
        assertEquals("https://example.com/b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void copyPutsInputOnClipboard()
    {
        GameMainActivity activity = launch(true);

        activity.CopyToClipboard(map("input", "player-42"));
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("player-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceImeiAndBrightness()
    {
        // Not granted, so GetImei is expected to give an empty string; with no brightness setting
        // stored, GetScreenBrightness gives 0.5.
        GameMainActivity activity = launch(false);
        assertEquals("", activity.GetImei());
        assertEquals(0.5f, activity.GetScreenBrightness(), 0f);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
        // Brightness is on the 0 to 255 scale, so 51 gives 51 / 255 = 0.2.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals("861234567890123", activity.GetImei());
        assertEquals(0.2f, activity.GetScreenBrightness(), 0.0001f);
    }

    @Test
    public void runtimePermissions()
    {
        GameMainActivity activity = launch(true);
        String camera = "android.permission.CAMERA";

        // The permission name is read from the key permission; a map keyed otherwise gives false.
        assertTrue(activity.IsPermissionAllow(map("permission", "android.permission.READ_PHONE_STATE")));
        assertFalse(activity.IsPermissionAllow(map("permission", camera)));
        assertFalse(activity.IsPermissionAllow(map("name", "android.permission.READ_PHONE_STATE")));
        // Neither granted nor given a rationale counts as never allowed; setting a rationale makes
        // it false.
        assertTrue(activity.IsPermissionNeverAllow(map("permission", camera)));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertFalse(activity.IsPermissionNeverAllow(map("permission", camera)));

        // A granted permission sends no request, and launch granted everything, so nothing has
        // been requested at all.
        activity.RequestPermission(map("permission", "android.permission.READ_PHONE_STATE"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Request codes continue from the start-up 100000: 100001 here, then 100002 even when the
        // same permission is asked again.
        activity.RequestPermission(map("permission", camera));
        assertEquals(100001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.RequestPermission(map("permission", camera));
        assertEquals(100002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void toastShowsText()
    {
        GameMainActivity activity = launch(true);

        activity.ShowToast("Welcome back!");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Welcome back!", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void notchFoundByMakersCheckOnly()
    {
        GameMainActivity activity = launch(true);
        // The OPPO notch feature is on, yet it only counts when the maker is OPPO; with samsung
        // the same feature gives 0.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);

        ShadowBuild.setManufacturer("OPPO");
        assertEquals(1, activity.GetNotchSupport(activity));
        ShadowBuild.setManufacturer("samsung");
        assertEquals(0, activity.GetNotchSupport(activity));
    }
}
