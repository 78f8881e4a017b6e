// Stand-in for the host platform's data-set engine: the context that data sets run in.
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext() {
            @Override
            public void close() {
                // the stand-in's data sets are in memory and hold nothing to release
            }
        };
    }
}
