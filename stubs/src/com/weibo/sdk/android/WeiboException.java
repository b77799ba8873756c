// Stand-in for the Sina Weibo sign-in SDK's exception; the stand-in never reports one.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
