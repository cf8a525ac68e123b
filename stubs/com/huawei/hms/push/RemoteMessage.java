// Stands in for Huawei HMS Push Kit's com.huawei.hms.push.RemoteMessage (a received data message).
package com.huawei.hms.push;

public class RemoteMessage {
}
