package com.zaltefen.asb;

import android.content.BroadcastReceiver;

/**
 * Receiver type of Daftar's SMS field; nothing creates or registers one.
 */
public abstract class MySMSBroadcastReceiver extends BroadcastReceiver {
}
