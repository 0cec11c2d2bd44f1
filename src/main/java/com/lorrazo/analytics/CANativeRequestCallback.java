/*
 * Lets the request's owner veto retries and receive the final outcome.
 */
package com.lorrazo.analytics;

interface CANativeRequestCallback {
    boolean onRetry(int tries, int maxTries);
    void onResult(PostResult result);
}
