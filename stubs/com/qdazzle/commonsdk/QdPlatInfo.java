// Stand-in for the platform SDK's settings reader: the common app id and key from the manifest.
package com.qdazzle.commonsdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class QdPlatInfo
{
    public static String getCommAppid(Context context)
    {
        return metaData(context, "QD_COMM_APPID");
    }

    public static String getCommAppkey(Context context)
    {
        return metaData(context, "QD_COMM_APPKEY");
    }

    private static String metaData(Context context, String name)
    {
        try {
            return String.valueOf(context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
