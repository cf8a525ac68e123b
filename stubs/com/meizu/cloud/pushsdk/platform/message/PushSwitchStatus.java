// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus (a status report).
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
