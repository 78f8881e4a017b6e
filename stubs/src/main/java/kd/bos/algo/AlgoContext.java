// Stand-in for the host platform's data-set context, closed by try-with-resources.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {
    @Override
    void close();
}
