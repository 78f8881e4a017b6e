// Stand-in for the host platform's log factory: a log that writes to standard error under the class name.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return t -> System.err.println("ERROR " + clazz.getName() + ": " + t);
    }
}
