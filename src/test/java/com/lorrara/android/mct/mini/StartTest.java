/*
 * Checks the launch path from end to end. Starting the app sends LCD commands 1 and 2 to the
 * printer. It copies the bundled splash.png to mct/img on external storage and sends those bytes
 * to the display. The display shows them as an image, and the held file id is stored in the MCT
 * preferences.
 */
package com.lorrara.android.mct.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunmi.ds.DSKernel;
import sunmi.ds.data.DataPacket;

/** The app's start, also the README's start command, with its log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startBindsPrinterAndShowsWelcomeSplash() throws Exception {
        start();

        assertEquals(Arrays.asList(1, 2), printer.lcdCommands);
        DataPacket shown = lastShown();
        assertEquals(DataPacket.IMAGE, shown.layout);
        byte[] splash = Files.readAllBytes(Paths.get("src/main/assets/img/splash.png"));
        assertArrayEquals(splash, Files.readAllBytes(new File(STORAGE, "mct/img/splash.png").toPath()));
        assertArrayEquals(splash, DSKernel.files.get(shown.fileId));
        // The key is WELCOME_ plus the version code, which is 1 under the default package info.
        // DSKernel ids start at 1, so the default of 0 cannot pass by accident.
        assertEquals(shown.fileId, RuntimeEnvironment.getApplication()
                .getSharedPreferences("MCT", Context.MODE_PRIVATE).getLong("WELCOME_1", 0));
    }
}
