// Stand-in for the platform SDK's callback, through which it answers the game.
package com.qdazzle.commonsdk;

import android.os.Bundle;

public interface ICommonCallback
{
    void commonCallFunc(int type, int status, String des, Bundle params);
}
