// Stand-in for the customer display vendor's client library: one thing for the display to show.
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {
    public static final String TITLED_TEXT = "titled text";
    public static final String SINGLE_TEXT = "single text";
    public static final String IMAGE = "image";

    /** TITLED_TEXT, SINGLE_TEXT or IMAGE. */
    public final String layout;
    /** The text as {"title", "content"} JSON, or the command that shows an image. */
    public final String json;
    /** The held file an IMAGE shows. */
    public final long fileId;
    public final ISendCallback callback;

    public DataPacket(String layout, String json, long fileId, ISendCallback callback) {
        this.layout = layout;
        this.json = json;
        this.fileId = fileId;
        this.callback = callback;
    }

    @Override
    public String toString() {
        return layout + (IMAGE.equals(layout) ? " file " + fileId : " " + json);
    }
}
