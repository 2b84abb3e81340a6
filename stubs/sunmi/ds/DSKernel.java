// Stand-in for the customer display vendor's client library and for the display itself: it holds
// the files sent to it, shows what it is told to, and keeps and logs what it shows.
package sunmi.ds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sunmi.DataModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import sunmi.ds.callback.ICheckFileCallback;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IConnectionCallback.ConnState;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {
    private static final String TAG = "DSKernel";

    /** The display is one device: every instance sees the files it holds, by id. */
    public static final Map<Long, byte[]> files = new ConcurrentHashMap<>();
    /** What the display has shown, oldest first. */
    public static final List<DataPacket> shown = Collections.synchronizedList(new ArrayList<DataPacket>());
    private static final AtomicLong sLastId = new AtomicLong();

    public static DSKernel newInstance() {
        return new DSKernel();
    }

    public static String getDSDPackageName() {
        return "sunmi.ds.display";
    }

    /** The link comes up after init returns, state by state, as on the device. */
    public void init(Context context, final IConnectionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnState state : new ConnState[]{ConnState.AIDL_CONN, ConnState.VICE_SERVICE_CONN, ConnState.VICE_APP_CONN}) {
                    Log.i(TAG, "connection " + state);
                    callback.onConnected(state);
                }
            }
        });
    }

    public void sendFile(String packageName, String path, ISendCallback callback) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "cannot read " + path + ": " + e);
            callback.onSendFail(-1, "cannot read " + path);
            return;
        }
        long id = sLastId.incrementAndGet();
        files.put(id, bytes);
        Log.i(TAG, "holds file " + id + ": " + path + ", " + bytes.length + " bytes");
        callback.onSendProcess(bytes.length, bytes.length);
        callback.onSendSuccess(id);
    }

    public void checkFileExist(long fileId, ICheckFileCallback callback) {
        callback.onResult(files.containsKey(fileId));
    }

    /** SHOW_IMG_WELCOME shows the held file with that id. */
    public void sendCMD(String packageName, String json, long fileId, ISendCallback callback) {
        String model;
        try {
            model = new JSONObject(json).optString("dataModel");
        } catch (JSONException e) {
            model = "";
        }
        if (DataModel.SHOW_IMG_WELCOME.name().equals(model) && files.containsKey(fileId)) {
            sendData(new DataPacket(DataPacket.IMAGE, json, fileId, callback));
        } else {
            Log.i(TAG, "cannot show file " + fileId + " with " + json);
            callback.onSendFail(-1, "cannot show file " + fileId);
        }
    }

    public void sendData(DataPacket packet) {
        shown.add(packet);
        Log.i(TAG, "shows " + packet);
        packet.callback.onSendSuccess(shown.size());
    }
}
