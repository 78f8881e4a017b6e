// Stand-in host: an open report form: filter fields, toolbars, report lists run by their data plug-ins, and the query.
package kd.bos.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {
    private static int pages;
    private final String pageId = "page" + (++pages);
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public static ReportView open(FormShowParameter parameter) {
        ReportView view = new ReportView(parameter, Metadata.form(parameter.getFormId()));
        view.start();
        return view;
    }

    private ReportView(FormShowParameter parameter, JSONObject meta) {
        super(parameter, meta, null);
    }

    @Override
    protected Control createControl(JSONObject c) {
        return "reportlist".equals(c.getString("type")) ? new ReportList(c) : super.createControl(c);
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * A user's query: the filter items of the fields take the fields' values (multi-basedata as records; items that
     * plug-ins added stay), every report plug-in's verifyQuery, the form's first report list, then afterQuery.
     */
    public void query() {
        FilterInfo filter = queryParam.getFilter();
        for (DynamicProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            Object v = model.getValue(p.getName());
            if ("mulbasedata".equals(p.getKind())) {
                DynamicObjectCollection records = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    records.add(row.getDynamicObject("fbasedataid"));
                }
                v = records;
            }
            FilterItemInfo item = filter.getFilterItem(p.getName());
            if (item == null) {
                filter.addFilterItem(p.getName(), v);
            } else {
                item.setValue(v);
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return;
            }
        }
        JSONArray list = meta.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            if ("reportlist".equals(list.getJSONObject(i).getString("type"))) {
                ((ReportList) getControl(list.getJSONObject(i).getString("key"))).submitTask(queryParam, null);
                break;
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        }
    }
}
