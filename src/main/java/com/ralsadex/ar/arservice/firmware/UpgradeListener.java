/*
 * Callbacks reporting firmware upgrade progress, failure and completion.
 */
package com.ralsadex.ar.arservice.firmware;

public interface UpgradeListener {
    void onProgress(int progress);
    void onError();
    void onFinish();
}
