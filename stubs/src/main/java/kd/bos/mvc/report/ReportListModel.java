// Stand-in for the host platform's data of a report list: the page it is on, its last query and its rows.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel implements IReportListModel {
    private final String pageId;
    private ReportQueryParam reportQueryParam;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ReportListModel(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    @Override
    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setData(ReportQueryParam reportQueryParam, DynamicObjectCollection rows) {
        this.reportQueryParam = reportQueryParam;
        this.rows = rows;
    }
}
