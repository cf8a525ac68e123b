// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.platform.message.SubTagsStatus (a status report).
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
