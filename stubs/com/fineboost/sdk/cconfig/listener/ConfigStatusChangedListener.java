// Stand-in for the update listener of the Yifan/Fineboost remote config SDK (com.fineboost.sdk:cconfig), not served here.
package com.fineboost.sdk.cconfig.listener;

public interface ConfigStatusChangedListener {
    void onUpdateStatus(int status);
}
