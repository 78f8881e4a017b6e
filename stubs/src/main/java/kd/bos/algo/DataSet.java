// Stand-in for the host platform's data set: rows read one after the other, closed when done.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
