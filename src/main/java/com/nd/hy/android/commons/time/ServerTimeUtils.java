/*
 * Keeps an offset between a server clock, read through a QueryTimeable fetcher, and the device
 * clock, so callers get server-adjusted time. init binds one context and fetcher, registers a
 * receiver for clock broadcasts and starts an asynchronous query. getTime adds the offset once
 * known, otherwise returns device time and starts a query. getTimeSync queries on the calling
 * thread instead. All state is static and shared, and Long.MAX_VALUE in sOffsetTime means no
 * offset yet.
 */
package com.nd.hy.android.commons.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.nd.hy.android.commons.util.SafeAsyncTask;

public class ServerTimeUtils {

    private static boolean hasInit;

    public static void init(@NonNull Context context) {
        // A context that implements QueryTimeable becomes its own fetcher; otherwise no fetcher is
        // bound, no query ever runs and returned time stays the device clock.
        if (context instanceof QueryTimeable) {
            init(context, (QueryTimeable) context);
        } else {
            init(context, null);
        }
    }

    public static void init(@NonNull Context context, QueryTimeable fetcher) {
        if (!hasInit) {
            sContext = context;
            bindFetcher(fetcher);
            registerReceiver();
            updateTime();
            // Set last, so init calls until destroy are ignored and the first context and fetcher
            // stay bound.
            hasInit = true;
        }
    }

    public static void destroy() {
        if (hasInit) {
            sContext.unregisterReceiver(sBroadcastReceiver);
            // Back to the sentinel, so getTime falls back to device time; sFetcher and sContext
            // stay set.
            sOffsetTime = Long.MAX_VALUE;
            hasInit = false;
        }
    }

    // 获取时间时若未初始化,则直接返回系统时间,不尝试无意义初始化
    public static long getTime() {
        if (hasInit && hasOffsetTime()) {
            return System.currentTimeMillis() + sOffsetTime;
        }
        // Each call without an offset tries a query, unless one is already in flight.
        updateTime();
        return System.currentTimeMillis();
    }

    // 若尚无时间偏移,会在当前线程同步查询服务器时间
    public static long getTimeSync(Context context) {
        if (!hasInit) { init(context.getApplicationContext()); }
        if (sFetcher == null) return System.currentTimeMillis();
        if (!hasOffsetTime()) {
            // The query blocks the calling thread.
            resetOffsetTime(sFetcher.queryTime());
        }
        return System.currentTimeMillis() + sOffsetTime;
    }

    private static boolean hasOffsetTime() {return sOffsetTime != Long.MAX_VALUE;}

    private static void resetOffsetTime(Long date) {
        // Example: server returns 1,000,500 while the device reads 1,000,000, so the offset is 500
        // and later reads add 500.
        sOffsetTime = date - System.currentTimeMillis();
    }

    private static void registerReceiver() {
        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                filter.addAction(Intent.ACTION_TIME_TICK);
                // Registration runs on a background task, so it may finish after init returns.
                sContext.registerReceiver(sBroadcastReceiver, filter);
                return null;
            }
        }.execute();

    }

    private static void bindFetcher(QueryTimeable fetcher) {
        sFetcher = fetcher;
    }

    public static void updateTime() {
        // Allows one query at a time; onFinally clears the flag.
        if (sIsFetching) { return; }
        if (sFetcher != null) {
            sIsFetching = true;
            new SafeAsyncTask<Long>() {
                @Override
                public Long call() throws Exception {
                    return sFetcher.queryTime();
                }

                @Override
                protected void onSuccess(Long date) throws Exception {
                    super.onSuccess(date);
                    // Each successful query replaces the previous offset.
                    resetOffsetTime(date);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    sIsFetching = false;
                }
            }.execute();
        }
    }

    private static QueryTimeable       sFetcher;
    private static long                sOffsetTime       = Long.MAX_VALUE;
    private static BroadcastReceiver   sBroadcastReceiver = new SystemTimeChangedReceiver();
    private static Context             sContext;
    private static volatile boolean sIsFetching;
}
