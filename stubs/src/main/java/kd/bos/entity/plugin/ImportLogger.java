// Stand-in for the host platform's import log of one entry: messages per row, failed and total counts.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();
    private int failed;
    private int total;

    public ImportLogger log(Integer rowIndex, String msg) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(msg);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
