package com.mirero.webtopdf;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs each test on a freshly started MyApplication: the app's singletons and the event bus are
 * dropped after every test, and AsyncTasks run on the calling thread once the start has settled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void settleStart() {
        waitFor(() -> {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
    }

    @After
    public void dropSingletons() throws Exception {
        com.mirero.webtopdf.helpers.DataBaseHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).close();
        for (String name : new String[]{"com.mirero.webtopdf.helpers.DataBaseHelper#singleton",
                "com.mirero.webtopdf.helpers.DriveHelper#sInstance", "com.mirero.webtopdf.AdsHelper#sInstance",
                "com.mirero.webtopdf.ViewSettings#mInstance", "org.greenrobot.eventbus.EventBus#defaultInstance"}) {
            String[] parts = name.split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> type : new Class<?>[]{History.class, Bookmarks.class, SaveLaterList.class}) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
    }

    /** Runs what the main looper holds. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
