/*
 * A plain holder with public fields and no behaviour; both result flags start false, so a
 * permission counts as neither granted nor refused for good until something sets them.
 */
package com.gardabex.s2.androidu3d_qdazzle;

/**
 * One runtime permission the game asks for at start-up, with the name shown to the player and
 * what the last request found.
 */
public class GamePermission
{
    public String nativePermission;
    public String cnName;
    public int requestCode;
    public boolean isAllow = false;
    public boolean neverAllow = false;

    public GamePermission(String nativePermission, String cnName, int requestCode)
    {
        this.nativePermission = nativePermission;
        this.cnName = cnName;
        this.requestCode = requestCode;
    }
}
