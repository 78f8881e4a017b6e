// Stand-in for the host platform's data of a report list: its last query and rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    ReportQueryParam getReportQueryParam();

    DynamicObject getRowData(int row);
}
