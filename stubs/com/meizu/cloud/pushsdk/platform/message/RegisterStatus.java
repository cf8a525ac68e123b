// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.platform.message.RegisterStatus: the
// outcome of registering with Meizu push, carrying the push id (the device token).
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private String pushId = "";
    private int expireTime;

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        return "RegisterStatus{pushId='" + pushId + "', expireTime=" + expireTime + "}";
    }
}
