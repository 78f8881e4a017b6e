// Stand-in for the host platform's holder of a value a method hands back.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }
}
