// Stand-in for the platform SDK's player record.
package com.qdazzle.commonsdk;

public class UserData
{
    public GAME_ACTION type;
    public String roleId;
    public String roleName;
    public String userId;
    public String userName;
    public String serverId;
    public String serverName;
    public String roleCTime;
    public String roleLevel;

    @Override
    public String toString()
    {
        return "type=" + type + " roleId=" + roleId + " roleName=" + roleName + " userId=" + userId
                + " userName=" + userName + " serverId=" + serverId + " serverName=" + serverName
                + " roleCTime=" + roleCTime + " roleLevel=" + roleLevel;
    }
}
