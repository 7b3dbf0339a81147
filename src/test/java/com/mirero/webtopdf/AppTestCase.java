package com.mirero.webtopdf;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Runs each test on a freshly started MyApplication: the app's singletons and the event bus are
 * dropped after every test, and AsyncTasks run on the calling thread once the start has settled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void settleStart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The start's tasks run one after another: once this one has run, they have posted their
        // results.
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        waitFor(() -> started.getCount() == 0);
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
        Field providers = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        providers.setAccessible(true);
        ((java.util.Map<?, ?>) providers.get(null)).clear();
        for (Class<?> type : new Class<?>[]{History.class, Bookmarks.class, SaveLaterList.class}) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
    }

    /** An item of the popup menu that is showing (an androidx PopupMenu). */
    public static MenuItem popupItem(int itemId) {
        return (MenuItem) popupList().getAdapter().getItem(popupPosition(itemId));
    }

    /** Picks an item of the popup menu that is showing. */
    public static void clickPopupItem(int itemId) {
        ListView list = popupList();
        int position = popupPosition(itemId);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    private static int popupPosition(int itemId) {
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                return i;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static ListView popupList() {
        View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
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
