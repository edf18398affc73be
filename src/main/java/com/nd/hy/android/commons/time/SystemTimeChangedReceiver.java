/*
 * Time-set, time-zone and minute-tick broadcasts each make ServerTimeUtils query the server time
 * again.
 */
package com.nd.hy.android.commons.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemTimeChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServerTimeUtils.updateTime();

    }
}
