// Stand-in for the Umeng ad (exchange) SDK's data service: holds the fields AdUtil sets;
// ExchangeViewManager answers its initializeListener.
package com.umeng.xp.controller;

public class ExchangeDataService {
    public int autofill;
    public XpListenersCenter.InitializeListener initializeListener;
}
