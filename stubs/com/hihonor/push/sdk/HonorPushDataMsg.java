// Stands in for the Honor Push SDK's com.hihonor.push.sdk.HonorPushDataMsg (a data message).
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
}
