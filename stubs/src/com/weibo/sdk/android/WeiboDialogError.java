// Stand-in for the Sina Weibo sign-in SDK's dialog error; the stand-in never reports one.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
