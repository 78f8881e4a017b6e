// Stand-in for the host platform's report cache manager: one cache in memory.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportTaskParam> tasks = new HashMap<>();
    private final IReportCache cache = new IReportCache() {
        @Override
        public synchronized void setReportTaskParam(String pageId, String ctrlId, ReportTaskParam param) {
            tasks.put(pageId + "/" + ctrlId, param);
        }

        @Override
        public synchronized ReportTaskParam getReportTaskParam(String pageId, String ctrlId) {
            return tasks.get(pageId + "/" + ctrlId);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
