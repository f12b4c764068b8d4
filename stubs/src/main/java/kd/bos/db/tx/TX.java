// Stand-in for the host platform's transaction scope: the stand-in's database commits each statement, so a
// scope only hands out a handle.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
