// Stand-in for the customer display vendor's client library: the answer to a send.
package sunmi.ds.callback;

public interface ISendCallback {

    void onSendSuccess(long id);

    void onSendFail(int code, String message);

    void onSendProcess(long sent, long total);
}
