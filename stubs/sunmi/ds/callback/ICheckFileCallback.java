// Stand-in for the customer display vendor's client library: the answer to a file check.
package sunmi.ds.callback;

public interface ICheckFileCallback {

    void onCheckFail();

    void onResult(boolean exist);
}
