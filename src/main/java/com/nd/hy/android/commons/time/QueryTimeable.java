package com.nd.hy.android.commons.time;

// Asks the app's server for its time; the app implements it.
public interface QueryTimeable {

    // The server's current time in epoch milliseconds.
    Long queryTime();
}
