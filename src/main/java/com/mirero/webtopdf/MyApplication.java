/*
 * At process start, passes the application context to the History, Bookmarks and SaveLaterList
 * singletons, which starts the first History and SaveLaterList loads.
 */
package com.mirero.webtopdf;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        History.getInstance().init(getApplicationContext());
        Bookmarks.getInstance().init(getApplicationContext());
        SaveLaterList.getInstance().init(getApplicationContext());
    }


}
