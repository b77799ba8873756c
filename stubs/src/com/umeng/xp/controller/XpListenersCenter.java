// Stand-in for the Umeng ad (exchange) SDK's listener holder: the one listener AdUtil uses.
package com.umeng.xp.controller;

public class XpListenersCenter {
    public interface InitializeListener {
        void onStartRequestData(int viewType);

        void onReceived(int viewType);
    }
}
