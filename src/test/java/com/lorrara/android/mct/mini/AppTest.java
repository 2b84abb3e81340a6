/*
 * Provides the shared setup for the Robolectric tests. Before each test, io work is made to run at
 * once and external storage is pointed at one folder. The record of what DSKernel has shown is
 * cleared, and a fresh PrinterStandIn is registered as the binder for the printer intent. start()
 * launches MainActivity, runs the main looper's queued work and returns the activity's
 * SunmiOperator. DSKernel.files is not cleared, so its file ids keep growing from one test to the
 * next.
 */
package com.lorrara.android.mct.mini;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import sunmi.ds.DSKernel;
import sunmi.ds.data.DataPacket;
import woyou.aidlservice.jiuiv5.PrinterStandIn;

/**
 * The host's part: the printer stand-in is served for the printer intent, external storage is one
 * folder, and io work runs at once. start() launches the app as the launcher does.
 */
public abstract class AppTest {
    static final File STORAGE = new File("target/external-storage").getAbsoluteFile();
    PrinterStandIn printer;

    @Before
    public void setUpHost() {
        // With the immediate scheduler, io-scheduled work runs on the calling thread, so its
        // effects are already visible when the call returns.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // shown is static and outlives each test, so lastShown would otherwise return an earlier
        // test's packet.
        DSKernel.shown.clear();
        printer = new PrinterStandIn();
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), printer);
    }

    @After
    public void tearDownHost() {
        // Restores the default schedulers so the immediate hook does not leak into other tests.
        RxJavaHooks.reset();
    }

    SunmiOperator start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // DSKernel.init posts its connection states to the main looper, and idling here delivers
        // them before the operator is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the package info lookup in onCreate failed.
        return activity.mSunmiOperator;
    }

    static DataPacket lastShown() {
        // This throws if nothing has been shown yet, because the index would be -1.
        return DSKernel.shown.get(DSKernel.shown.size() - 1);
    }

    List<String> lastLcdLines() {
        return printer.lcdLines.get(printer.lcdLines.size() - 1);
    }
}
