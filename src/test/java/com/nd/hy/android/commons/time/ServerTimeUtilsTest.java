/*
 * Robolectric tests of ServerTimeUtils, with App acting as both the application and the server
 * time source. The fake server returns local time plus AHEAD times the query count, so the offset
 * that getTime reports shows which query landed last: after n queries it is about n*AHEAD. The
 * tests poll while idling the main looper, because offsets change only after asynchronous queries.
 * setUp clears the utility's static state and the query counter, and every test ends by waiting
 * until no fetch is in flight.
 */
package com.nd.hy.android.commons.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = ServerTimeUtilsTest.App.class)
public class ServerTimeUtilsTest {

    private static final long AHEAD = 60_000;

    // The server moves AHEAD with each query; queries can be held or refused.
    public static class App extends Application implements QueryTimeable {
        /**
         * These are read and written by both the test thread and query threads, hence volatile.
         * sRefusals counts down, so each refusal fails exactly one query.
         */
        static volatile int sQueries, sRefusals;
        static volatile boolean sHeld;

        @Override
        public Long queryTime() {
            sQueries++;
            // While sHeld is set, a query spins here after it has already been counted, which lets
            // a test keep one fetch in flight.
            while (sHeld) { Thread.yield(); }
            if (sRefusals-- > 0) { throw new IllegalStateException("server down"); }
            // For example, the third query returns now + 180000 ms, so offset() reads about
            // 3*AHEAD.
            return System.currentTimeMillis() + AHEAD * sQueries;
        }
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        App.sQueries = 0;
        // Start each test uninitialised.
        ReflectionHelpers.setStaticField(ServerTimeUtils.class, "hasInit", false);
        ReflectionHelpers.setStaticField(ServerTimeUtils.class, "sFetcher", null);
        ReflectionHelpers.setStaticField(ServerTimeUtils.class, "sOffsetTime", Long.MAX_VALUE);
    }

    @After
    public void finishQueries() throws Exception {
        // Waiting here stops a late query from a finished test incrementing sQueries after the
        // next setUp has reset it.
        await(() -> !fetching());
    }

    @Test
    public void initBindsTheFirstFetcherOnly() throws Exception {
        ServerTimeUtils.init(app, app);
        awaitOffset(AHEAD);
        // The second source would return 0. The offset reaching 2*AHEAD shows that updateTime
        // still asked App.
        ServerTimeUtils.init(app, () -> 0L);
        ServerTimeUtils.updateTime();
        awaitOffset(2 * AHEAD);
    }

    @Test
    public void initWithAPlainContextKeepsTheLocalClock() {
        ServerTimeUtils.init(new ContextWrapper(app));
        assertEquals(0, offset(), 1000);
    }

    @Test
    public void getTimeIsLocalUntilAnOffsetAndStartsOneQuery() throws Exception {
        assertEquals(0, offset(), 1000);
        App.sRefusals = 1;
        // With sRefusals at 1 the first query throws, leaving the offset at zero.
        ServerTimeUtils.init(app);
        assertEquals(0, offset(), 1000);
        // The refused query blocks none: getTime starts another.
        awaitOffset(2 * AHEAD);
    }

    @Test
    public void getTimeSyncInitsWithTheAppAndQueriesAtOnce() {
        long time = ServerTimeUtils.getTimeSync(new ContextWrapper(app));
        // Checking against AHEAD/2 rather than AHEAD tolerates clock drift between the two reads
        // while still requiring that a server answer was used.
        assertTrue(time - System.currentTimeMillis() > AHEAD / 2);
    }

    @Test
    public void clockChangesRequeryOneAtATime() throws Exception {
        ServerTimeUtils.init(app);
        awaitOffset(AHEAD);
        broadcast(Intent.ACTION_TIME_CHANGED);
        awaitOffset(2 * AHEAD);
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        awaitOffset(3 * AHEAD);
        // Holding the fourth query keeps it in flight, so the second tick must start no fifth one.
        // sQueries staying at 4 after release confirms this.
        App.sHeld = true;
        broadcast(Intent.ACTION_TIME_TICK);
        await(() -> App.sQueries == 4);
        broadcast(Intent.ACTION_TIME_TICK);
        App.sHeld = false;
        awaitOffset(4 * AHEAD);
        assertEquals(4, App.sQueries);
    }

    @Test
    public void destroyUnregistersAndFallsBackToTheLocalClock() throws Exception {
        ServerTimeUtils.init(app);
        awaitOffset(AHEAD);
        ServerTimeUtils.destroy();
        broadcast(Intent.ACTION_TIME_TICK);
        assertFalse(fetching());
        assertEquals(0, offset(), 1000);
        // The getTime call inside offset() above can start the second query, so this waits for it.
        // init then makes the third, hence 3*AHEAD.
        await(() -> !fetching());
        ServerTimeUtils.destroy();
        ServerTimeUtils.init(app);
        awaitOffset(3 * AHEAD);
        broadcast(Intent.ACTION_TIME_TICK);
        awaitOffset(4 * AHEAD);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long offset() {
        // Two separate clock reads are compared, so callers allow a 1000 ms tolerance.
        return ServerTimeUtils.getTime() - System.currentTimeMillis();
    }

    private static boolean fetching() {
        return ReflectionHelpers.getStaticField(ServerTimeUtils.class, "sIsFetching");
    }

    private static void awaitOffset(long expected) throws Exception {
        await(() -> Math.abs(offset() - expected) < 1000);
    }

    // Idles the main looper until done holds.
    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds in all, idling the main looper each
        // time so that posted callbacks run before the next check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
