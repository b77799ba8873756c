// Stand-in for the Tencent (QQ) sign-in SDK's error type; the stand-in never reports one.
package com.tencent.tauth;

public class UiError {
}
