// Stand-in for the terminal's printer and its two-line LCD: it keeps and logs what it is sent.
// On a device the system serves the real binder; under Robolectric the host registers this one.
package woyou.aidlservice.jiuiv5;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterStandIn extends IWoyouService.Stub {
    private static final String TAG = "PrinterStandIn";

    /** Each print as typeface, size and text. */
    public final List<String> printed = new ArrayList<>();
    public int cuts;
    public final List<Integer> lcdCommands = new ArrayList<>();
    /** Each LCD write as its top and bottom line. */
    public final List<List<String>> lcdLines = new ArrayList<>();

    @Override
    public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) {
        String entry = typeface + " " + fontSize + " " + text;
        printed.add(entry);
        Log.i(TAG, "printed " + entry);
    }

    @Override
    public void cutPaper(ICallback callback) {
        cuts++;
        Log.i(TAG, "paper cut");
    }

    @Override
    public void sendLCDCommand(int flag) {
        lcdCommands.add(flag);
        Log.i(TAG, "LCD command " + flag);
    }

    @Override
    public void sendLCDDoubleString(String topText, String bottomText, ICallback callback) {
        lcdLines.add(Arrays.asList(topText, bottomText));
        Log.i(TAG, "LCD shows [" + topText + "] / [" + bottomText + "]");
    }
}
