// Stand-in for the init callback of the Yifan/Fineboost data SDK (com.fineboost.sdk:dataacqu), not served here.
package com.fineboost.sdk.dataacqu.listener;

public interface AcquInitCallBack {
    void onInitFailed(String message);

    void onInitSuccess();
}
