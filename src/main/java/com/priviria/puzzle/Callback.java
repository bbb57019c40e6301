/*
 * Lets FileUtils.savePuzzle report to its caller whether saving succeeded or failed.
 */
package com.priviria.puzzle;

public interface Callback {
    void onSuccess();
    void onFailed();
}
