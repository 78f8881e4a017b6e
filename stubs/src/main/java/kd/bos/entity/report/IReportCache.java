// Stand-in for the host platform's report cache: the task of each report list of a page.
package kd.bos.entity.report;

public interface IReportCache {
    void setReportTaskParam(String pageId, String ctrlId, ReportTaskParam param);

    ReportTaskParam getReportTaskParam(String pageId, String ctrlId);
}
