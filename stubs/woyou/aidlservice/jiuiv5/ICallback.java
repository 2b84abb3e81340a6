// Stand-in for the printer service's result callback. The app always passes null, so it is empty.
package woyou.aidlservice.jiuiv5;

public interface ICallback {
}
