/*
 * Single-method interface that receives a Result; it can be written as a lambda.
 */
package com.bravaro.dev.android.notification;

public interface Callback {
    void onReply(Result result);
}
