// Stand-in for the terminal's printer service interface (printer and two-line LCD), which the
// system serves on a device. Only the members that the app calls.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void sendLCDCommand(int flag) throws RemoteException;

    void sendLCDDoubleString(String topText, String bottomText, ICallback callback) throws RemoteException;

    /** A binder that is its own local interface, so asInterface hands the same object back. */
    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder) {
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
