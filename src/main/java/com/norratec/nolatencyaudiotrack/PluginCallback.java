/*
 * Receives the success flag once an asynchronous audio data load finishes.
 */
package com.norratec.nolatencyaudiotrack;

public interface PluginCallback {
    public void onFinish(boolean success);
}
