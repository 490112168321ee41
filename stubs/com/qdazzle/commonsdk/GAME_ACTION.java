// Stand-in for the platform SDK's game events; Unity sends their ordinal, so the order matters.
package com.qdazzle.commonsdk;

public enum GAME_ACTION
{
    LOAD_RESOURCE,
    LOGIN_GAME,
    SELECT_SERVER,
    ENTER_SERVER,
    CREATE_ROLE,
    ROLE_LEVEL_UP
}
