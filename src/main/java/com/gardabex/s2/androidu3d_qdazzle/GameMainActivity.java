/*
 * Hosts the Unity player as the app's main activity and connects it to the QCentroSDK platform
 * library and to several device queries. onCreate sets up the cutout layout, crash reporting, an
 * optional fading splash layer and YvLoginInit. It then runs a runtime-permission pass, and
 * initSdk registers _commonCallback with the SDK only once every listed permission is granted.
 * From then on, SDK events arrive in that callback and are turned into "Tag#field|field" strings
 * sent to the Unity object _AppRoot through OnNativeMessage. The public methods take strings or
 * raw HashMaps to drive login, payment, user-data reports, dialogs, the clipboard, permission
 * checks and notch queries, and most of them hop onto the UI thread with runOnUiThread before
 * touching the SDK or views.
 */
package com.gardabex.s2.androidu3d_qdazzle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qdazzle.commonsdk.GAME_ACTION;
import com.qdazzle.commonsdk.ICommonCallback;
import com.qdazzle.commonsdk.PayData;
import com.qdazzle.commonsdk.QCentroSDK;
import com.qdazzle.commonsdk.QdPlatInfo;
import com.qdazzle.commonsdk.UserData;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends UnityPlayerActivity so the inherited mUnityPlayer view hosts the game; the lifecycle
 * overrides call the superclass first and then forward the same event to the QCentroSDK singleton.
 */
public class GameMainActivity
    extends UnityPlayerActivity
{
    // All Activity Methods
    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        // The superclass call comes first because the inherited onCreate prepares mUnityPlayer,
        // which the splash code below adds views to.
        super.onCreate(saveInstanceState);

        // _context keeps this activity for getUdUsAppId and getUdUsAppSecret, which run later from
        // the SDK callback.
        _context = this;

        // 适配 android 刘海屏
        // 显示异形的内容延伸至刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, the stable fullscreen flags plus the short-edges cutout mode
            // let the window content extend into the cutout area along the short screen edges.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        // Started before the rest of setup, so every later step in onCreate already runs with
        // crash reporting active.
        CrashReport.initCrashReport(getApplicationContext());

        // 生成自定义开场图片
        int splashImageResId = this.getResources().getIdentifier("splash_screen", "drawable", getPackageName());
        // getIdentifier returns 0 when the app has no drawable named splash_screen; in that case
        // no splash view is created and _splashBg stays null.
        Log.d("onCreate", "SplashImageResId: " + splashImageResId);
        if (splashImageResId != 0) {
            _splashBg = new LinearLayout(this);
            _splashBg.setBackgroundColor(Color.rgb(0, 0, 0));
            LinearLayout.LayoutParams bgLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // A full-screen black layout is stacked on top of the Unity view and hides it until
            // OnUnityEngineLoaded removes it again.
            mUnityPlayer.addView(_splashBg, bgLayoutParams);

            _splashImage = new ImageView(this);
            _splashImage.setBackgroundColor(Color.rgb(0, 0, 0));
            // setBackgroundResource replaces the black color set on the line above with the splash
            // drawable, and the image is centered inside the full-screen black layout.
            _splashImage.setBackgroundResource(splashImageResId);
            _splashImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            imageLayoutParams.gravity = Gravity.CENTER;
            _splashBg.addView(_splashImage, imageLayoutParams);

            // The whole splash layer fades from fully transparent to opaque over 1000 ms;
            // OnUnityEngineLoaded clears this animation before it removes the view.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(1000);
            _splashBg.startAnimation(animation);
        }

        // YvLoginInit receives the application context rather than the activity, together with the
        // value of _imVoiceAppId.
        YvLoginInit.initApplicationOnCreate(this.getApplicationContext(), _imVoiceAppId);

        // Common SDK
        _commonAppId = QdPlatInfo.getCommAppid(_context);
        // The app id and key must be read before RequestInitPermissions. When nothing needs
        // requesting, that method reaches initSdk immediately, and initSdk passes these two fields
        // to the SDK.
        _commonAppKey = QdPlatInfo.getCommAppkey(_context);

        RequestInitPermissions();
    }

    /**
     * Checks each entry of _initPermissions, records its grant state on the shared GamePermission
     * object, indexes it by platform name in a fresh _initPermissionMap, and then asks for only
     * the missing ones in one batch. If all are already granted, or the device is below API 23
     * where grants happen at install, it goes straight to initSdk. It is also the retry path of
     * the denial dialog, so each call rebuilds the map and resets both counters.
     */
    private void RequestInitPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            _initPermissionMap = new HashMap<String, GamePermission>();

            List<String> tempPermissionList = new ArrayList<String>();

            for(int i = 0; i < _initPermissions.length; i++)
            {
                GamePermission tempPermission = _initPermissions[i];
                if ( checkSelfPermission(tempPermission.nativePermission) != PackageManager.PERMISSION_GRANTED )
                {
                    tempPermission.isAllow = false;
                    // shouldShowRequestPermissionRationale is false both for a permission never
                    // asked before and for one denied with do-not-ask-again. On a first launch
                    // this flag therefore reads true until OnRequestInitPermissionResult
                    // recomputes it after the prompt.
                    tempPermission.neverAllow = !shouldShowRequestPermissionRationale(tempPermission.nativePermission);

                    tempPermissionList.add(tempPermission.nativePermission);
                }
                else
                {
                    tempPermission.isAllow = true;
                }

                // Granted entries are stored as well, so the map holds every listed permission.
                // The same objects also sit in _initPermissions, so updates made through the map
                // show up when RequestInitPermissionFinish scans the array.
                _initPermissionMap.put(tempPermission.nativePermission, tempPermission);
            }

            if (tempPermissionList.size() > 0)
            {
                // _totalPermissionNum counts only the requested names, and the result handler
                // compares _finishPermissionNum against it. Example: with two of three permissions
                // missing the total is 2, and the finish step runs after the second result.
                _totalPermissionNum = tempPermissionList.size();
                _finishPermissionNum = 0;

                String[] requestPermissionArray = tempPermissionList.toArray(new String[tempPermissionList.size()]);
                // The batch uses the fixed _initPermissionReqCode, which is how
                // onRequestPermissionsResult routes these results to
                // OnRequestInitPermissionResult.
                requestPermissions(requestPermissionArray, _initPermissionReqCode);
            }
            else
            {
                initSdk();
            }
        }
        else
        {
            initSdk();
        }
    }

    /**
     * Only results for _initPermissionReqCode are handled; requests from RequestPermission use
     * higher codes and stop after the superclass call. The index check pairs each name with its
     * result and skips any name that has no matching entry in grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case _initPermissionReqCode:
            {
                for(int i = 0; i < permissions.length; i++)
                {
                    if (i < grantResults.length)
                    {
                        OnRequestInitPermissionResult(permissions[i], grantResults[i]);
                    }
                }
            }
            break;
        }
    }

    /**
     * Applies one permission result to its GamePermission and counts it. Names not in
     * _initPermissionMap are ignored and not counted. On denial, neverAllow is re-evaluated now
     * that the prompt has been shown, so a false rationale means the user chose not to be asked
     * again. When the counted results reach _totalPermissionNum, RequestInitPermissionFinish runs.
     */
    private void OnRequestInitPermissionResult(String permissionName, int result)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (_initPermissionMap.containsKey(permissionName))
            {
                GamePermission tempPermission = _initPermissionMap.get(permissionName);

                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    tempPermission.isAllow = true;
                }
                else
                {
                    tempPermission.isAllow = false;
                    tempPermission.neverAllow = !shouldShowRequestPermissionRationale(permissionName);
                }

                _finishPermissionNum += 1;
                if ( _finishPermissionNum == _totalPermissionNum )
                {
                    RequestInitPermissionFinish();
                }
            }
        }
    }

    /**
     * Decides from the final grant states whether the SDK may start. With every listed permission
     * granted it calls initSdk. Otherwise it builds a message naming the denied permissions by
     * cnName and shows a dialog on the UI thread.
     */
    private void RequestInitPermissionFinish()
    {
        List<GamePermission> deniedList = new ArrayList<GamePermission>();
        for(int i = 0; i < _initPermissions.length; i++)
        {
            GamePermission tempPermission = _initPermissions[i];
            if ( !tempPermission.isAllow )
            {
                deniedList.add(tempPermission);
            }
        }

        if (deniedList.size() > 0)
        {
            String tips = "游戏App需要";
            boolean neverAllow = false;

            for(int i = 0; i < deniedList.size(); i++)
            {
                GamePermission tempPermission = deniedList.get(i);
                // Display names are joined with an ideographic comma between entries and none
                // after the last; for example, two denied entries produce name1、name2 followed by
                // the suffix.
                tips += tempPermission.cnName;
                if( i < deniedList.size() - 1 )
                {
                    tips += "、";
                }

                // One permanently denied permission is enough to switch the dialog to the
                // settings-page wording and the exit-only button, because requesting it again
                // would not bring up a system prompt.
                neverAllow |= tempPermission.neverAllow;
            }

            if ( neverAllow )
            {
                tips += "等权限，请转到权限管理页面修改设置。";
            }
            else
            {
                tips += "等权限，请重新授权。";
            }

            final String alertTips = tips;
            final boolean alertNeverAllow = neverAllow;

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameMainActivity.this);
                    builder.setTitle("App权限获取失败");
                    builder.setMessage(alertTips);

                    // When asking again cannot help, the back key cannot dismiss the dialog, and
                    // its only button ends the process with System.exit(0).
                    if (alertNeverAllow)
                    {
                        builder.setCancelable(false);
                        builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                System.exit(0);
                            }
                        });
                    }
                    else
                    {
                        // Otherwise the retry button calls RequestInitPermissions again, which
                        // re-checks all three listed permissions and requests the ones still
                        // missing.
                        builder.setCancelable(true);
                        builder.setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RequestInitPermissions();
                            }
                        });
                        builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                System.exit(0);
                            }
                        });
                    }

                    AlertDialog dialog = builder.create();
                    // Touches outside the dialog never dismiss it, whichever branch built it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
        else
        {
            initSdk();
        }
    }

    /**
     * Starts the SDK on the UI thread with the stored app id, key and _commonCallback, then calls
     * openPayLimit. This is reached only when every permission in _initPermissions is granted, or
     * below API 23.
     */
    private void initSdk()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                QCentroSDK.getInstance().initSDK(GameMainActivity.this, _commonAppId, _commonAppKey, _commonCallback);

                QCentroSDK.getInstance().openPayLimit();
            }
        });
    }

    /**
     * Each lifecycle override below logs its name, lets UnityPlayerActivity handle the event
     * first, and then forwards the same event to the QCentroSDK singleton.
     */
    @Override
    protected void onResume()
    {
        Log.d("GameMainActivity", "onResume");
        super.onResume();

        QCentroSDK.getInstance().onResume();
    }

    @Override
    protected void onPause()
    {
        Log.d("GameMainActivity", "onPause");
        super.onPause();

        QCentroSDK.getInstance().onPause();
    }

    @Override
    protected void onStart()
    {
        Log.d("GameMainActivity", "onStart");
        super.onStart();

        QCentroSDK.getInstance().onStart();
    }

    @Override
    protected void onStop()
    {
        Log.d("GameMainActivity", "onStop");
        super.onStop();

        QCentroSDK.getInstance().onStop();
    }

    @Override
    protected void onRestart()
    {
        Log.d("GameMainActivity", "onRestart");
        super.onRestart();

        QCentroSDK.getInstance().onRestart();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("GameMainActivity", "onDestroy");
        super.onDestroy();

        QCentroSDK.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        Log.d("GameMainActivity", "onNewIntent");
        super.onNewIntent(newIntent);

        // The SDK receives the same intent object that was delivered to the activity.
        QCentroSDK.getInstance().onNewIntent(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d("GameMainActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);

        // All three values are forwarded unchanged, so results of activities started through this
        // activity reach the SDK as well.
        QCentroSDK.getInstance().onActivityResult(requestCode, resultCode, intent);
    }

    // Methods for Unity Calls
    private Context _context = null;
    /**
     * _splashBg and _splashImage are non-null only between onCreate, when the splash drawable
     * exists, and OnUnityEngineLoaded, which nulls them.
     */
    LinearLayout _splashBg = null;
    ImageView _splashImage = null;
    private String _imVoiceAppId = "YOUR_IM_VOICE_APP_ID";
    /**
     * Both start empty and are filled from QdPlatInfo in onCreate; _commonAppId is also echoed to
     * Unity inside the AuthSuccess message.
     */
    private String _commonAppId = "";
    private String _commonAppKey = "";
    /**
     * Receives SDK events as an integer type code along with a status, a description and a Bundle;
     * status and des are not read. Each handled code becomes one or more OnNativeMessage strings
     * for _AppRoot, or leads into the exit or quit-dialog path. Codes that are not listed are
     * dropped.
     */
    private ICommonCallback _commonCallback = new ICommonCallback()
    {
        @Override
        public void commonCallFunc(int type, int status, String des, Bundle params)
        {
            Log.i("ICommonCallback", "type:" + type);
            switch (type)
            {
                case 115:
                {
                    // Builds AuthSuccess from the Bundle plus local ids. For example, uid u1,
                    // token t, time 9, app id a, sdk_uid s, meta-data id g and secret k give
                    // AuthSuccess#u1|t|9|a|s|g|k, and any Bundle key that is missing shows up as
                    // the text null.
                    String uid = params.getString("uid");
                    String token = params.getString("comsdk_token");
                    String time = params.getString("comsdk_time");
                    String sdkUid = params.getString("sdk_uid");
                    String gameId = getUdUsAppId();
                    String gameSecret = getUdUsAppSecret();
                    String message = String.format("%s#%s|%s|%s|%s|%s|%s|%s", "AuthSuccess", uid, token, time,
                            _commonAppId, sdkUid, gameId, gameSecret);
                    UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage", message);

                    // After authentication the pay-limit check is opened again, as initSdk already
                    // did at startup.
                    QCentroSDK.getInstance().openPayLimit();
                }
                break;
                case 120:
                    UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage", "LogoutSuccess");
                    break;
                case 121:
                    UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage", "LogoutFail");
                    break;
                case 142:
                    // Type 142 exits directly, while type 144 only shows the confirmation dialog,
                    // whose exit button leads to the same Exitgame.
                    Exitgame();
                    break;
                case 144:
                    ShowQuitAlert();
                    break;
                case 1200:
                    // Type 1200 may carry either key or both, and each present key produces its
                    // own message. The switch value is compared as text, so only exactly true
                    // gives WebusStatus#1; anything else, including 1 or TRUE, gives
                    // WebusStatus#0.
                    if (params != null)
                    {
                        if (params.containsKey("webus_switch"))
                        {
                            String msgSwitch = String.valueOf(params.get("webus_switch"));
                            UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage",
                                    String.format("WebusStatus#%d", msgSwitch.equals("true") ? 1 : 0));
                        }
                        if (params.containsKey("webus_num"))
                        {
                            // The count is passed on as text, e.g. webus_num 3 becomes
                            // WebusNewMsg#3.
                            String msgNum = String.valueOf(params.get("webus_num"));
                            UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage",
                                    String.format("WebusNewMsg#%s", msgNum));
                        }
                    }
                    break;
                case 4000:
                    // PayLimit is sent only when pay_msg is present and type is non-null; for
                    // example, type 2 with pay_msg over gives PayLimit#2|over.
                    if (params != null && params.containsKey("pay_msg"))
                    {
                        String payType = params.getString("type");
                        String payMsg = params.getString("pay_msg");
                        if (payType != null)
                        {
                            UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage",
                                    String.format("PayLimit#%s|%s", payType, payMsg));
                        }
                    }
                    break;
                case 5001:
                {
                    // Each field starts as -1 and keeps that value when datatocp is absent or
                    // cannot be parsed.
                    String antiAddiction = "-1";
                    String boardType = "-1";
                    String antiExpSwitch = "-1";
                    String antiItemSwitch = "-1";
                    String antiTipsSwitch = "-1";
                    if (params.containsKey("datatocp"))
                    {
                        try
                        {
                            String dataToCp = params.getString("datatocp");
                            JSONObject jsonObject = new JSONObject(dataToCp);
                            // Fields are read in order and getString throws on the first missing
                            // key, so earlier fields keep their parsed values and later ones stay
                            // -1. If board_type is missing, anti_addiction is set but the other
                            // four remain -1.
                            antiAddiction = jsonObject.getString("anti_addiction");
                            boardType = jsonObject.getString("board_type");
                            antiExpSwitch = jsonObject.getString("anti_exp_switch");
                            antiItemSwitch = jsonObject.getString("anti_item_switch");
                            antiTipsSwitch = jsonObject.getString("anti_tips_switch");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // user_type and gift_qualification come from the Bundle itself, not from
                    // datatocp, and print as null when absent. The message order is
                    // anti_addiction, user_type, board_type, gift_qualification, then the three
                    // switches.
                    String userType = (String) params.get("user_type");
                    String giftQualification = (String) params.get("gift_qualification");
                    UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage",
                            String.format("AntiSign#%s|%s|%s|%s|%s|%s|%s", antiAddiction, userType, boardType,
                                    giftQualification, antiExpSwitch, antiItemSwitch, antiTipsSwitch));
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * The permissions checked at startup, each with the display name used in the denial dialog.
     * The objects are mutable and are reused across retries.
     */
    private GamePermission[] _initPermissions = new GamePermission[]
    {
        new GamePermission("android.permission.READ_PHONE_STATE", "获取设备状态", 10001),
        new GamePermission("android.permission.WRITE_EXTERNAL_STORAGE", "写入外部存储", 10002),
        new GamePermission("android.permission.READ_EXTERNAL_STORAGE", "读取外部存储", 10003)
    };
    private HashMap<String, GamePermission> _initPermissionMap = null;
    /**
     * Declared final with a literal so it is a compile-time constant and can serve as the case
     * label in onRequestPermissionsResult.
     */
    private final int _initPermissionReqCode = 100000;
    private int _totalPermissionNum = 0;
    private int _finishPermissionNum = 0;
    /**
     * Starts at the init code and is incremented before each use, so single requests get 100001,
     * 100002 and so on and never match the init case.
     */
    private int _permissionReqCode = _initPermissionReqCode;

    public String GetSdkTag()
    {
        return "qdazzle";
    }

    /**
     * Posts a short toast to the UI thread, so callers on any thread can use it.
     */
    public void ShowToast(final String text)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(GameMainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The continue button's handler is empty and only dismisses the dialog, as does the back key
     * since the dialog is cancelable; only the exit button calls Exitgame.
     */
    public void ShowQuitAlert()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameMainActivity.this);
                builder.setTitle("退出游戏");
                builder.setMessage("确定要退出游戏吗？");
                builder.setCancelable(true);
                builder.setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });
                builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Exitgame();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Login, logout and the two exit calls each post one SDK call to the UI thread and return
     * without waiting for it.
     */
    public void CallSdkLogin()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QCentroSDK.getInstance().loginSDK();
            }
        });
    }

    public void CallSdkLogout()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QCentroSDK.getInstance().logoutSDK();
            }
        });
    }

    public void CallExitSdk()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QCentroSDK.getInstance().exitSDK();
            }
        });
    }

    /**
     * Makes the same exitSDK call as CallExitSdk; it does not go through Exitgame.
     */
    public void CallExitGame()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QCentroSDK.getInstance().exitSDK();
            }
        });
    }

    /**
     * Tells the SDK to exit the game and then sends QuitGame to Unity. It runs on the caller's
     * thread: the SDK callback's thread for type 142, or the UI thread from the quit dialog.
     */
    private void Exitgame()
    {
        QCentroSDK.getInstance().exitGame();

        UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage", "QuitGame");
    }
    /**
     * Key lists checked by CheckParamList before a HashMap argument is used: the action key alone
     * for any user-data report, and the full role set for role events.
     */
    private static String[] UserDataActionParamNames = new String[] {
            "action",
    };
    private static String[] UserDataRoleParamNames = new String[] {
            "action",
            "roleId",
            "roleName",
            "userId",
            "userName",
            "serverId",
            "serverName",
            "roleCTime",
            "roleLevel"
    };

    /**
     * Returns true when every name is a key of params, so an empty name list passes. A key mapped
     * to null still counts as present, and values are never checked.
     */
    private boolean CheckParamList(HashMap params, String[] paramNames)
    {
        for(int i = 0; i < paramNames.length; i++)
        {
            if ( !params.containsKey(paramNames[i]) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the action text as an integer and uses it as an index into GAME_ACTION.values(), so
     * its meaning follows the enum's declaration order. Non-numbers are logged; out-of-range
     * numbers are dropped silently. The three statistic actions go to sendStatistics, the three
     * role actions upload a UserData and call checkAntiStatus, and any other action does nothing.
     */
    public void CallSendUserData(HashMap params)
    {
        if ( CheckParamList(params, UserDataActionParamNames) )
        {
            try
            {
                int action = Integer.parseInt((String)params.get("action"));
                // For example, "1" selects values()[1], while "-1", or a number equal to the
                // constant count, fails this range check.
                if (action >= 0 && action < GAME_ACTION.values().length) {
                    final GAME_ACTION gameAction = GAME_ACTION.values()[action];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (gameAction) {
                                case LOAD_RESOURCE:
                                case LOGIN_GAME:
                                case SELECT_SERVER:
                                    QCentroSDK.getInstance().sendStatistics(gameAction);
                                    break;

                                case ENTER_SERVER:
                                case CREATE_ROLE:
                                case ROLE_LEVEL_UP:
                                    // The role key check runs on the UI thread after dispatch; if
                                    // any role key is missing, nothing at all is sent for that
                                    // action.
                                    if (CheckParamList(params, UserDataRoleParamNames)) {
                                        UserData userData = new UserData();
                                        userData.type = gameAction;
                                        userData.roleId = (String) params.get("roleId");
                                        userData.roleName = (String) params.get("roleName");
                                        userData.userId = (String) params.get("userId");
                                        userData.userName = (String) params.get("userName");
                                        userData.serverId = (String) params.get("serverId");
                                        userData.serverName = (String) params.get("serverName");
                                        userData.roleCTime = (String) params.get("roleCTime");
                                        userData.roleLevel = (String) params.get("roleLevel");

                                        QCentroSDK.getInstance().uploadUserData(userData);

                                        QCentroSDK.getInstance().checkAntiStatus();
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
            catch(NumberFormatException e)
            {
                Log.d("CallSendUserData", "action must be a number: " + params.get("action"));
            }
        }
    }

    /**
     * Every key listed here must be present for CallSdkPay to proceed, even those whose values are
     * only copied through.
     */
    private static String[] PayParamNames = new String[]
    {
            "price",
            "amount",
            "roleId",
            "userId",
            "serverId",
            "userName",
            "roleName",
            "serverName",
            "moneyName",
            "exchange",
            "desc",
            "order",
            "extra"
    };

    /**
     * Returns Class.toString of the argument, e.g. class java.lang.String for a String value; a
     * null argument throws NullPointerException.
     */
    private String GetType(Object obj)
    {
        return obj.getClass().toString(); //使用toString()
    }

    /**
     * Parses price and amount as integers and exchange as a float on the calling thread, so a
     * malformed number is logged and no payment starts. For example, price 6.0 fails parseInt,
     * while exchange 10 parses to 10.0. The string fields are read from params later on the UI
     * thread, when PayData is built and passed to pay.
     */
    public void CallSdkPay(HashMap params)
    {
        if (CheckParamList(params, PayParamNames))
        {
            try {
                final int price = Integer.parseInt((String) params.get("price"));
                final int amount = Integer.parseInt((String) params.get("amount"));
                final float exchange = Float.parseFloat((String) params.get("exchange"));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PayData payData = new PayData();
                        payData.price = price;                             // 商品单价
                        payData.amount = amount;                            // 商品数量
                        payData.roleId = (String) params.get("roleId");
                        payData.userId = (String) params.get("userId");
                        payData.serverId = (String) params.get("serverId");
                        payData.userName = (String) params.get("userName");
                        payData.roleName = (String) params.get("roleName");
                        payData.serverName = (String) params.get("serverName");
                        payData.moneyName = (String) params.get("moneyName");
                        payData.exchange = exchange;
                        payData.desc = (String) params.get("desc");         // 商品描述
                        payData.order = (String) params.get("order");       // 订单号
                        payData.extra = (String) params.get("extra");       // 透传

                        QCentroSDK.getInstance().pay(payData);
                    }
                });
            }
            catch (NumberFormatException e)
            {
                Log.d("CallSdkPay", String.format("price && amount && exchange must be a number: %s %s %s", (String) params.get("price"), (String) params.get("amount"), (String) params.get("exchange")));
            }
        }
    }

    /**
     * Forwards the whole params map to openWebus, but only when it contains webusAction; otherwise
     * the call is ignored.
     */
    public void OpenWebus(HashMap params)
    {
        if (params.containsKey("webusAction"))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    QCentroSDK.getInstance().openWebus(params);
                }
            });
        }
    }

    /**
     * Each of these three methods posts a single argument-free SDK call to the UI thread and
     * returns nothing.
     */
    public void CheckAntiStatus()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                QCentroSDK.getInstance().checkAntiStatus();
            }
        });
    }

    public void OpenRealView()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                QCentroSDK.getInstance().openRealView();
            }
        });
    }

    public void OpenPayLimit()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                QCentroSDK.getInstance().openPayLimit();
            }
        });
    }

    /**
     * Reads the QD_US_APPID manifest meta-data through _context and returns its toString, so
     * numeric meta-data comes back as decimal text, e.g. 1001 as "1001". If the package lookup
     * fails, it returns the empty string.
     */
    public String getUdUsAppId(){
        Object o="";
        try {
            ApplicationInfo info = _context.getPackageManager()
                    .getApplicationInfo(_context.getPackageName(),
                            PackageManager.GET_META_DATA);
            o = info.metaData.get("QD_US_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same lookup for QD_US_APPKEY; both this value and the app id are added to the AuthSuccess
     * message.
     */
    public String getUdUsAppSecret(){
        Object o="";
        try {
            ApplicationInfo info = _context.getPackageManager()
                    .getApplicationInfo(_context.getPackageName(),
                            PackageManager.GET_META_DATA);
            o =info.metaData.get("QD_US_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Posts the view intent to the UI thread, whereas OpenUrl below starts the same kind of intent
     * directly on the calling thread.
     */
    public void OpenUrlOnDefaultBrowser(final String url) {

        runOnUiThread(new Runnable() {
            public void run() {
                Uri content_url = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                startActivity(intent);
            }
        });
    }

    public void OpenUrl(String url)
    {
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        startActivity(intent);
    }

    /**
     * Copies the input entry of params as plain text under the clip label playerId; the map is
     * read only when the task runs on the UI thread.
     */
    public void CopyToClipboard(final HashMap params)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String input = (String)params.get("input");
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("playerId", input);
                cmb.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * Returns an empty string on API 23 and above unless READ_PHONE_STATE is granted. Below 23 it
     * reads the device id without a runtime check, since permissions are granted at install there.
     */
    public String GetImei()
    {
        String deviceId = "";

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                deviceId = telephonyManager.getDeviceId();
            }
        }
        else
        {
            deviceId = telephonyManager.getDeviceId();
        }

        return deviceId;
    }

    /**
     * Converts the system brightness setting from its 0 to 255 range to 0 to 1, e.g. 128 gives
     * about 0.502; any failure to read it returns 0.5.
     */
    public float GetScreenBrightness() {
        float value = 0.5f;
        try {
            value = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Exception e) {
            // ignore
        }
        return value;
    }

    /**
     * Removes the splash layer on the UI thread. The null check, plus nulling both fields, turns
     * repeated calls, or calls when no splash was created, into no-ops.
     */
    public void OnUnityEngineLoaded()
    {
        Log.d("GameMainActivity", "OnUnityEngineLoaded");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("GameMainActivity", "RemoveSplashImage");
                if (_splashBg != null)
                {
                    _splashBg.clearAnimation();
                    mUnityPlayer.removeView(_splashBg);
                    _splashBg = null;
                    _splashImage = null;
                }
            }
        });
    }

    /**
     * Always true below API 23. From 23 on it returns false when the permission key is missing,
     * and otherwise reflects checkSelfPermission for the named permission.
     */
    public boolean IsPermissionAllow(HashMap params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (params.containsKey("permission")) {
                String permissionName = (String) params.get("permission");

                if (checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Negates shouldShowRequestPermissionRationale, which is false both before the first request
     * and after a do-not-ask-again denial, so true here does not by itself mean a refusal. Below
     * API 23, or without the permission key, it returns false.
     */
    public boolean IsPermissionNeverAllow(HashMap params) {
        boolean neverAllow = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (params.containsKey("permission")) {
                String permissionName = (String) params.get("permission");

                neverAllow = !shouldShowRequestPermissionRationale(permissionName);
            }
        }

        return neverAllow;
    }

    /**
     * Requests one permission only when it is not granted yet, using a fresh code from
     * _permissionReqCode. Its result skips OnRequestInitPermissionResult, so nothing in this class
     * records it.
     */
    public void RequestPermission(HashMap params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (params.containsKey("permission")) {
                String permissionName = (String) params.get("permission");
                if (checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
                    _permissionReqCode += 1;
                    requestPermissions(new String[]{permissionName}, _permissionReqCode);
                }
            }
        }
    }

    /**
     * Feature flag passed to isFeatureSupport in HasNotchAtVivo.
     */
    public static final int VIVO_NOTCH = 0x00000020;
    /**
     * Returns 1 or 0 by matching the lowercased Build.MANUFACTURER against four brand substrings,
     * each with its own probe; any other manufacturer gets 0. The first brand also requires the
     * display_notch_status secure setting to be 0, which is also the default when the setting is
     * absent. That setting is read through this activity's resolver, while the context argument
     * supplies the class loader and package manager.
     */
    public int GetNotchSupport(Context context) {
        int result = 0;
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("huawei")) {
            // display_notch_status 0: the player has not hidden the notch.
            result = HasNotchInScreenEMUI(context)
                    && Settings.Secure.getInt(getContentResolver(), "display_notch_status", 0) == 0 ? 1 : 0;
        } else if (manufacturer.contains("xiaomi")) {
            result = GetNotchMIUI(context) ? 1 : 0;
        } else if (manufacturer.contains("vivo")) {
            result = HasNotchAtVivo(context) ? 1 : 0;
        } else if (manufacturer.contains("oppo")) {
            result = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism") ? 1 : 0;
        }
        return result;
    }

    /**
     * Each bounding rect overwrites result, so the height of the last rect in the list is
     * returned; for example, heights 80 and 60 give 60. It returns 0 below API 28, or when insets,
     * cutout or rects are unavailable. getRootWindowInsets is null until the decor view is
     * attached.
     */
    public int GetNotchHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = getWindow().getDecorView();
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets == null) {
                // 没有刘海信息
            } else {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout == null) {
                    // 没有刘海信息
                } else {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects == null || rects.size() <= 0) {
                        // 没有刘海信息
                    } else {
                        for(Rect rect : rects) {
                            result = rect.height();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Calls the utility's static hasNotchInScreen by reflection. The Class object passed as
     * receiver is ignored for a static method, and any missing class, missing method or other
     * exception is logged and leaves false.
     */
    public boolean HasNotchInScreenEMUI(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        }
        finally {
            return ret;
        }
    }

    /**
     * Reflective call to the same utility's getNotchSize; it returns {0, 0} unless the call
     * succeeds, in which case the returned array is used as it is.
     */
    public int[] GetNotchSizeEMUI(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        }
        finally {
            return ret;
        }
    }

    /**
     * Reads the integer system property named in params through the hidden SystemProperties.getInt
     * with a default of 0. It returns true only when the value is exactly 1, and any reflection
     * failure leaves 0 and returns false.
     */
    public boolean GetNotchMIUI(Context ctx) {
        int result = 0;
        try {
            ClassLoader classLoader = ctx.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = {String.class, int.class};
            Method getInt = SystemProperties.getMethod("getInt", paramTypes);
            //参数
            Object[] params = {"ro.miui.notch", 0};
            result = (Integer) getInt.invoke(SystemProperties, params);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result == 1;
    }

    /**
     * Asks FtFeature.isFeatureSupport about VIVO_NOTCH by reflection; like the other probes, it
     * logs any failure and returns false.
     */
    public boolean HasNotchAtVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) method.invoke(FtFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        }
        finally {
            return ret;
        }
    }
}
