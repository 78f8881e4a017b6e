// Stand-in for the host platform's report list: runs its data plug-in on a query and keeps the rows (basedata columns as records).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.ReportView;
import kd.bos.standin.Store;

public class ReportList extends AbstractGrid {
    private final JSONObject meta;
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private ReportListModel model;

    /** A list from its metadata: plugin (the data plug-in's class), columns (key, type, entity). */
    public ReportList(JSONObject meta) {
        this.meta = meta;
        JSONArray list = meta.getJSONArray("columns");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            columns.add(new ReportColumn(c.getString("key"), c.getString("type"), c.getString("entity")));
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getDataSource() {
        return meta.getString("dataSource");
    }

    public String getDataSourceId() {
        return meta.getString("dataSourceId");
    }

    public String getReportPluginClassName() {
        return meta.getString("plugin");
    }

    public ReportListModel getReportModel() {
        if (model == null) {
            model = new ReportListModel(((ReportView) getView()).getPageId());
        }
        return model;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /**
     * Runs the data plug-in that the report cache names for this list (else the list's own) and keeps its rows;
     * a business exception shows its message and leaves the list empty.
     */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        ReportTaskParam task = ReportCacheManager.getInstance().getCache().getReportTaskParam(getReportModel().getPageId(), getKey());
        String className = task != null && task.getPluginClassName() != null ? task.getPluginClassName() : getReportPluginClassName();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            plugin.init(queryParam, columns);
            try (DataSet data = plugin.query(queryParam, selectedObj)) {
                plugin.getColumns(columns);
                DynamicObjectType rowType = new DynamicObjectType(getKey(), true);
                while (data.hasNext()) {
                    rows.add(row(rowType, data.next()));
                }
            }
        } catch (KDBizException e) {
            rows.clear();
            getView().showErrorNotification(e.getMessage());
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        getReportModel().setData(queryParam, rows);
        for (AbstractFormPlugin p : ((ReportView) getView()).plugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData(getKey(), rows, queryParam);
            }
        }
    }

    private DynamicObject row(DynamicObjectType rowType, Row data) {
        DynamicObject row = new DynamicObject(rowType);
        for (AbstractReportColumn c : columns) {
            ReportColumn column = (ReportColumn) c;
            Object v = data.get(column.getFieldKey());
            row.set(column.getFieldKey(), "basedata".equals(column.getFieldType()) ? Store.find(column.getEntity(), v) : v);
        }
        return row;
    }

    /** A user's double-click with these rows selected. */
    public void doubleClick(int... rows) {
        getEntryState().setSelectedRows(rows);
        RowClickEvent e = new RowClickEvent(this, rows.length == 0 ? -1 : rows[0]);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(e);
        }
    }
}
