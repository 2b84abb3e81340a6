// Stand-in for the customer display vendor's client library: builds commands and text packets.
package com.sunmi;

import org.json.JSONObject;

import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

public final class UPacketFactory {

    private UPacketFactory() {
    }

    /** The command JSON: {"dataModel": the command, "data": its argument}. */
    public static String createJson(DataModel model, String data) {
        return "{\"dataModel\":\"" + model + "\",\"data\":" + JSONObject.quote(data) + "}";
    }

    /** A packet that shows the JSON's "title" above its "content". */
    public static DataPacket buildShowText(String packageName, String json, ISendCallback callback) {
        return new DataPacket(DataPacket.TITLED_TEXT, json, 0, callback);
    }

    /** A packet that shows the JSON's "content" alone. */
    public static DataPacket buildShowSingleText(String packageName, String json, ISendCallback callback) {
        return new DataPacket(DataPacket.SINGLE_TEXT, json, 0, callback);
    }
}
