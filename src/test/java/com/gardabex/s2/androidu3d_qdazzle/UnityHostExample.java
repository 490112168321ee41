/*
 * Replays a text file of calls against a started GameMainActivity and prints what each call
 * causes, for reading rather than asserting. Each line names a public method and the rest of the
 * line becomes its arguments. After each call the main looper is idled so posted work runs, then
 * show prints only what is new; the closing lifecycle calls are printed the same way.
 */
package com.gardabex.s2.androidu3d_qdazzle;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts' part: Android (Robolectric) starts the activity for a player who allowed the init
 * permissions, then each line of the calls file is played as Unity's scripts would call it.
 * mvn -q test -Dtest=UnityHostExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Lines under other tags, such as the framework's own, are skipped.
     */
    private static final List<String> TAGS = Arrays.asList("Unity", "QCentroSDK", "GameMainActivity",
            "onCreate", "ICommonCallback", "CallSendUserData", "CallSdkPay", "Notch", "test");
    /**
     * Index into ShadowLog's whole list of the next line to consider, so each line is printed once
     * across calls to show.
     */
    private int printed = 0;
    /**
     * Last toast text, dialog and clip printed, so show reports each only when it changes.
     */
    private String toast = null;
    private AlertDialog dialog = null;
    private CharSequence clip = null;
    private GameMainActivity activity;

    @Test
    public void play() throws Exception
    {
        // Same three permissions as the start-up request, so the game starts already initialised.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityController<GameMainActivity> controller = Robolectric.buildActivity(GameMainActivity.class).setup();
        activity = controller.get();
        show();
        // The path comes from the system property calls; without it Paths.get receives null and
        // throws before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
        {
            // Splits at the first space only: "CallSdkPay price=600 amount=2" gives CallSdkPay and
            // "price=600 amount=2".
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty() || words[0].startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line.trim());
            Method method = null;
            // Matched by name only; with overloads the last match in getMethods order is used, and
            // that order is not fixed.
            for (Method m : GameMainActivity.class.getMethods())
            {
                if (m.getName().equals(words[0]))
                {
                    method = m;
                }
            }
            if (method == null)
            {
                System.out.println("  no such method");
                continue;
            }
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++)
            {
                Class<?> type = method.getParameterTypes()[i];
                // A Context gets the activity and a HashMap the line's key=value pairs; any other
                // type gets the raw rest of the line, and an IllegalArgumentException from a
                // non-String parameter is not caught and ends the run.
                if (type == Context.class)
                {
                    args[i] = activity;
                }
                else if (type == HashMap.class)
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (String pair : words.length > 1 ? words[1].trim().split("\\s+") : new String[0])
                    {
                        String[] kv = pair.split("=", 2);
                        // A pair with no = gets an empty value, a repeated key keeps the later
                        // value, and a=b=c keeps b=c.
                        map.put(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    args[i] = map;
                }
                else
                {
                    args[i] = words.length > 1 ? words[1] : "";
                }
            }
            Object result;
            try
            {
                result = method.invoke(activity, args);
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                // Exceptions thrown inside the method are printed as the result instead of ending
                // the run.
                result = "threw " + e.getCause();
            }
            shadowOf(Looper.getMainLooper()).idle();
            show();
            // Void methods print only when they threw; an int array is printed element by element.
            if (method.getReturnType() != void.class || result instanceof String)
            {
                System.out.println("  returned: " + (result instanceof int[] ? Arrays.toString((int[]) result) : result));
            }
        }
        controller.pause().stop().destroy();
        show();
    }

    /** Prints the new log lines of the project's tags, and what the player would see: a new toast,
     * dialog, clipboard text or started activity. */
    private void show()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++)
        {
            ShadowLog.LogItem item = logs.get(printed);
            if (TAGS.contains(item.tag))
            {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        // A new toast with the same text as the last one printed is not reported.
        if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals(toast))
        {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("  [toast] " + toast);
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity, so a new dialog with the same text is still printed.
        if (latest != null && latest != dialog)
        {
            dialog = latest;
            System.out.println("  [dialog] " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip() && !clipboard.getPrimaryClip().getItemAt(0).getText().equals(clip))
        {
            clip = clipboard.getPrimaryClip().getItemAt(0).getText();
            System.out.println("  [clipboard] " + clip);
        }
        // getNextStartedActivity removes what it returns, so each started intent prints once, but
        // only one per call to show.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
        {
            System.out.println("  [started] " + started);
        }
    }
}
