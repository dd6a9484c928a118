// Stand-in for the update listener of Umeng remote config (com.umeng.umsdk:abtest), not served here.
package com.umeng.cconfig.listener;

public interface OnConfigStatusChangedListener {
    void onUpdateStatus(int status);
}
