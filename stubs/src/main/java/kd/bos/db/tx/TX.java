// Stand-in for the host platform's transactions: required() joins the open one or begins one over the store.
package kd.bos.db.tx;

public class TX {
    private static TXHandle current;

    public static synchronized TXHandle required(String name) {
        if (current == null) {
            current = new TXHandle(null);
            return current;
        }
        return new TXHandle(current);
    }

    static synchronized void ended(TXHandle handle) {
        if (current == handle) {
            current = null;
        }
    }
}
