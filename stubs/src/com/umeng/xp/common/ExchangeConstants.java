// Stand-in for the Umeng ad (exchange) SDK's settings: only the flag AdUtil sets.
package com.umeng.xp.common;

public class ExchangeConstants {
    public static boolean TIPS_DOWNLOAD;
}
