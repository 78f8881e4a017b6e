package kd.mmc.pom.business.resready;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.resready.util.ResReadyBussinessUtil;

/**
 * The detail rows of the resource readiness report: one per order resource line, from the stored readiness records.
 */
public class ResReadySearchBussiness {
    /** Stored readiness records: one per order resource line, with the org, the business angle and the columns. */
    public static final String ENTITY = "pom_resreadyrecord";
    private static final String FIELDS = "projectnumber,checkebill,projecttask,mrocard,progroup,mulbasedatafield,"
            + "materialcontrolgroup,area,functionlocation,atachapterno,remark,majorflag,execondition,restype,"
            + "readystatusrestype,readystatusmaterial";
    private static final String ORDER_STATUS = "readystatusmroorder";
    private static final String TASK_STATUS = "readystatusprotask";

    /**
     * The org's rows that the filters allow ({@code businessAngle}, when set, keeps that angle's rows). The order's
     * and the task's status are folded from all their rows (manpower, type 1, left out) through the org's levels;
     * filters on these two apply to the folded statuses. Basedata columns hold ids; {@code equipprojectnumber} is
     * the row's project. The rows are the same in either view dimension ({@code viewDimen}).
     */
    public DataSet getReportData(long orgId, QFilter[] filters, String businessAngle, String viewDimen) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        Map<String, Integer> levels = ResReadyBussinessUtil.getLeveMap(orgId);
        Map<String, String> orderStatus = new HashMap<>(16);
        Map<String, String> taskStatus = new HashMap<>(16);
        // Statuses fold over all the org's rows, before the user's filters and the angle, so an
        // order's status also covers rows the report then hides.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "checkebill,projecttask,restype,readystatusrestype",
                new QFilter[] {orgFilter})) {
            // Type 1 (manpower) never affects the folded statuses.
            if (StringUtils.equals("1", row.getString("restype"))) {
                continue;
            }
            String status = row.getString("readystatusrestype");
            fold(orderStatus, row.getString("checkebill"), status, levels);
            fold(taskStatus, row.getString("projecttask"), status, levels);
        }

        List<QFilter> query = new ArrayList<>(Arrays.asList(orgFilter));
        List<QFilter> byStatus = new ArrayList<>(2);
        // Status filters cannot go into the query because the folded values are not stored; they
        // are applied to each built row below.
        for (QFilter filter : filters) {
            boolean folded = ORDER_STATUS.equals(filter.getProperty()) || TASK_STATUS.equals(filter.getProperty());
            (folded ? byStatus : query).add(filter);
        }
        if (StringUtils.isNotEmpty(businessAngle)) {
            query.add(new QFilter("businessangle", "=", businessAngle));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, query.toArray(new QFilter[0]))) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : FIELDS.split(",")) {
                values.put(field, row.get(field));
            }
            values.put(ORDER_STATUS, orderStatus.get(row.getString("checkebill")));
            values.put(TASK_STATUS, taskStatus.get(row.getString("projecttask")));
            values.put("equipprojectnumber", row.get("projectnumber"));
            // Each status filter's value must be a collection, as an "in" filter gives. A row
            // passes only if every such collection holds its folded status, and a row with no
            // folded status has null there.
            if (byStatus.stream().allMatch(f -> ((Collection<?>) f.getValue()).contains(values.get(f.getProperty())))) {
                rows.add(values);
            }
        }
        return new ListDataSet(rows);
    }

    /**
     * The first status of a key is taken as it is; later ones replace it only at a higher level.
     */
    private static void fold(Map<String, String> statuses, String key, String status, Map<String, Integer> levels) {
        statuses.put(key, ResReadyBussinessUtil.getLevelToStatus(statuses.get(key), status, levels));
    }
}
