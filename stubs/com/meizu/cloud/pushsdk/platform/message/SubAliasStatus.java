// Stands in for the Meizu push SDK's com.meizu.cloud.pushsdk.platform.message.SubAliasStatus (a status report).
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
