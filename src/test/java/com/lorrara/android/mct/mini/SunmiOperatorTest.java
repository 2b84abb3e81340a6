/*
 * Calls each entry point of a SunmiOperator obtained from start() and checks the display packets
 * and LCD writes it leaves behind. Text screens are checked by packet layout and by the title and
 * content fields of the packet JSON. Balance images are checked by decoding the held PNG into
 * pixels. The last tests cover reconnecting after a disconnect and caching the welcome splash id
 * per version code.
 */
package com.lorrara.android.mct.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback.ConnState;
import sunmi.ds.data.DataPacket;

/** Each entry point of the started app's SunmiOperator, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SunmiOperatorTest extends AppTest {
    private SunmiOperator operator;
    private SharedPreferences preferences;

    @Before
    public void startApp() {
        operator = start();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MCT", Context.MODE_PRIVATE);
    }

    /**
     * optString with a null default gives null when the JSON has no title, which is how
     * SINGLE_TEXT packets are checked. getString throws if content is absent.
     */
    private static void assertShownText(String layout, String title, String content) throws Exception {
        DataPacket shown = lastShown();
        assertEquals(layout, shown.layout);
        JSONObject json = new JSONObject(shown.json);
        assertEquals(title, json.optString("title", null));
        assertEquals(content, json.getString("content"));
    }

    private void assertLcd(String top, String bottom) {
        assertEquals(Arrays.asList(top, bottom), lastLcdLines());
    }

    @Test
    public void printPrintsWithGhFontAndCutsAfterEach() {
        // Each print is recorded as typeface, size and text, so the expected entries show the gh
        // typeface at 26.0 with the text unchanged, line breaks included.
        operator.print("小票 A");
        operator.print("合计 12.34\n谢谢");
        assertEquals(Arrays.asList("gh 26.0 小票 A", "gh 26.0 合计 12.34\n谢谢"), printer.printed);
        assertEquals(2, printer.cuts);
    }

    @Test
    public void payPromptShowsAmountWithTwoDecimalsEvenNegative() throws Exception {
        // Amounts are in hundredths: 1234 becomes 12.34, and -50 becomes -0.50, keeping the sign
        // before the leading zero.
        operator.drawPayInfo(1234);
        assertShownText(DataPacket.TITLED_TEXT, "请刷卡支付", "12.34");
        assertLcd(" 请支付", " 12.34");
        operator.drawPayInfo(-50);
        assertShownText(DataPacket.TITLED_TEXT, "请刷卡支付", "-0.50");
        assertLcd(" 请支付", " -0.50");
    }

    @Test
    public void payResultShowsBothBalancesAndLcdThePersonalOne() throws Exception {
        // Only the last two arguments appear on screen: 250000 becomes 2500.00 and 1999 becomes
        // 19.99. The LCD carries only the second of these.
        operator.drawPayResult(500, 0, 250000, 1999);
        assertShownText(DataPacket.SINGLE_TEXT, null, "企业余额：2500.00\n个人余额：19.99");
        assertLcd("个人余额", "19.99");
        operator.drawPayResult(100, 0, 0, 5);
        assertShownText(DataPacket.SINGLE_TEXT, null, "企业余额：0.00\n个人余额：0.05");
        assertLcd("个人余额", "0.05");
    }

    @Test
    public void hiddenPayResultShowsSuccessOnly() throws Exception {
        operator.drawPayHiddenResult();
        assertShownText(DataPacket.SINGLE_TEXT, null, "支付成功");
        assertLcd("支付成功", "");
    }

    @Test
    public void balanceEnquirySendsLcdCommandFourThenPersonalBalance() throws Exception {
        operator.drawBalanceInfo(300, 4500);
        assertShownText(DataPacket.SINGLE_TEXT, null, "企业余额：3.00\n个人余额：45.00");
        // LCD commands accumulate from launch: 1 and 2 come from start, and 4 comes from this
        // call.
        assertEquals(Arrays.asList(1, 2, 4), printer.lcdCommands);
        assertLcd("个人余额", "45.00");
        operator.drawBalanceInfo(100000, 0);
        assertShownText(DataPacket.SINGLE_TEXT, null, "企业余额：1000.00\n个人余额：0.00");
        assertLcd("个人余额", "0.00");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void balanceImageIsRenderedSentAsDynamicAndShownUnderAFreshName() {
        // Emptying the folder lets the pay_ file count below see only the files written by this
        // test.
        File folder = new File(STORAGE, "mct/img");
        for (File old : folder.listFiles()) {
            old.delete();
        }
        Set<Long> shownIds = new HashSet<>();
        for (String info : new String[]{"企业余额：12.00", "个人余额：0.50\n今日消费：3.00"}) {
            operator.drawBalanceInfo(info);
            DataPacket shown = lastShown();
            assertEquals(DataPacket.IMAGE, shown.layout);
            // DYNAMIC_1 must hold the id of the image just shown.
            assertEquals(shown.fileId, preferences.getLong("DYNAMIC_1", 0));
            int[] pixels = shownPixels();
            boolean drawn = false;
            // Any pixel that differs from the top-left one counts as drawn text; a plain
            // background would leave every pixel equal.
            for (int pixel : pixels) {
                drawn |= pixel != pixels[0];
            }
            assertTrue("text drawn on the background", drawn);
            shownIds.add(shown.fileId);
        }
        // DSKernel.sendFile gives every successful send a new id, so two ids mean each draw sent
        // its own file.
        assertEquals(2, shownIds.size());
        // Two draws in a row never reuse a file name.
        String[] names = folder.list((dir, name) -> name.matches("pay_\\d+\\.png"));
        assertEquals(2, names.length);

        // A line wider than the display wraps and shrinks to fit inside the right padding.
        operator.drawBalanceInfo("企业余额：12.00，个人余额：0.50，今日消费：3.00，本月消费：45.00，上月消费：67.00，累计消费：890.00");
        int[] pixels = shownPixels();
        // Columns 1004 to 1023 are the 20 rightmost of the 1024, and every one of them must match
        // the background on every row.
        for (int y = 0; y < 600; y++) {
            for (int x = 1004; x < 1024; x++) {
                assertEquals("background at " + x + "," + y, pixels[0], pixels[y * 1024 + x]);
            }
        }
    }

    /**
     * Real pixel data needs the NATIVE graphics mode set on the test that calls this method.
     */
    private static int[] shownPixels() {
        byte[] png = DSKernel.files.get(lastShown().fileId);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1024, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
        int[] pixels = new int[1024 * 600];
        // The pixels are row-major with a stride of 1024, so pixel (x, y) is at index y * 1024 +
        // x.
        bitmap.getPixels(pixels, 0, 1024, 0, 0, 1024, 600);
        return pixels;
    }

    @Test
    public void refundResultTellsSuccessWithAmountAndFailureWithMessage() throws Exception {
        // Success shows the amount (500 becomes 5.00) and ignores the message, while failure shows
        // the message in place of the amount.
        operator.showRefundResult(true, 500, "");
        assertShownText(DataPacket.TITLED_TEXT, "退款成功", "5.00");
        operator.showRefundResult(false, 500, "余额不足");
        assertShownText(DataPacket.TITLED_TEXT, "退款失败", "余额不足");
    }

    @Test
    public void swipeCardPromptShowsOnDisplayAndLcd() throws Exception {
        operator.drawSwipeCard();
        assertShownText(DataPacket.SINGLE_TEXT, null, "请刷卡查询余额");
        assertLcd("请刷卡查询余额", "");
    }

    @Test
    public void payErrorShowsMessageWithoutTitle() throws Exception {
        operator.payError("卡已冻结");
        assertShownText(DataPacket.SINGLE_TEXT, null, "卡已冻结");
        // The LCD line is fixed whatever the message is, so the second call checks only the
        // display.
        assertLcd("支付失败", "");
        operator.payError("网络超时，请重试");
        assertShownText(DataPacket.SINGLE_TEXT, null, "网络超时，请重试");
    }

    @Test
    public void fileSendAfterDisconnectConnectsTheDisplayAgain() {
        long welcomeId = preferences.getLong("WELCOME_1", 0);
        // Both disconnect paths are covered, the onDisConnect callback and onConnected with
        // DIS_CONN, and each must behave the same.
        Runnable[] disconnects = {operator::onDisConnect, () -> operator.onConnected(ConnState.DIS_CONN)};
        for (Runnable disconnect : disconnects) {
            disconnect.run();
            operator.drawBalanceInfo("个人余额：1.00");
            long balanceId = lastShown().fileId;
            // A fresh DSKernel.init posts its states to the main looper, so the reconnection only
            // completes when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The new connection comes up and shows the welcome splash again, after the balance.
            assertEquals(welcomeId, lastShown().fileId);
            // The entry before the newest must be the balance image, which proves the balance was
            // shown first.
            assertEquals(balanceId, DSKernel.shown.get(DSKernel.shown.size() - 2).fileId);
        }
    }

    @Test
    public void welcomeIdIsCachedPerVersionCode() {
        long firstId = preferences.getLong("WELCOME_1", 0);
        // files is static and never cleared, so sends are counted relative to this baseline.
        int held = DSKernel.files.size();

        start();
        assertEquals(firstId, lastShown().fileId);
        assertEquals("same version: no second send", held, DSKernel.files.size());

        Application app = RuntimeEnvironment.getApplication();
        // This changes the version code the next launch reads, so the cache key becomes WELCOME_2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        start();
        long newId = preferences.getLong("WELCOME_2", 0);
        assertNotEquals(firstId, newId);
        assertEquals(newId, lastShown().fileId);
        // Exactly one file must be added: the splash, sent again under the new key.
        assertEquals(held + 1, DSKernel.files.size());
    }
}
