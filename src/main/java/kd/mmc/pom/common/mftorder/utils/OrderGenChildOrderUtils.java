package kd.mmc.pom.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Rules for generating child orders from a production order row: bill, business and transaction type defaults, inward
 * orgs, planning values, the configured BOM, and the child orders made earlier. A child order's rows name their source:
 * the order (treeentryentity.srcorderid) and the order row (treeentryentity.srcorderentryid).
 */
public class OrderGenChildOrderUtils {
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** The default business type of the bill type on the entity (bill type parameter records with isdefault), or null. */
    public static DynamicObject getDefalutBizType(String entityNumber, Long billTypeId, String paramEntity) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(paramEntity, "biztype", new QFilter[] {
                new QFilter("billformid", "=", entityNumber), new QFilter("billtype", "=", billTypeId),
                new QFilter("isdefault", "=", true)});
        return param == null ? null : param.getDynamicObject("biztype");
    }

    /** The transaction types of the business type for the order kind (P production, O outsourcing) that the org may use. */
    public static List<DynamicObject> getTranscationTypes(Object bizTypeId, String orderType, long orgId) {
        // The base data filter keeps only the types the org may use. The returned list is
        // fixed-size, so callers cannot add or remove types.
        return Arrays.asList(BusinessDataServiceHelper.load("mpdm_transactproduct", "id,isdefault,isconsiderloss", new QFilter[] {
                new QFilter("biztype", "=", bizTypeId), new QFilter("ordertype", "=", orderType),
                BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId)}));
    }

    /** The default one (isdefault) of those transaction types, or null. */
    public static DynamicObject getDefaultTranscationType(Object bizTypeId, String orderType, long orgId) {
        // The first default in load order is returned.
        for (DynamicObject type : getTranscationTypes(bizTypeId, orderType, orgId)) {
            if (type.getBoolean("isdefault")) {
                return type;
            }
        }
        return null;
    }

    /** The orgs that take in what the org produces (stored bos_org_inwardrel records: org, inwardorg). */
    public static List<Long> getInwareOrgFilter(Long orgId) {
        List<Long> ids = new ArrayList<>();
        // Empty when the org has no inward relations.
        for (DynamicObject rel : QueryServiceHelper.query("bos_org_inwardrel", "inwardorg", new QFilter("org", "=", orgId).toArray())) {
            ids.add(rel.getLong("inwardorg"));
        }
        return ids;
    }

    /** The quantity expected to be scrapped: the row's quantity times (100 - planning yield %); 0 without a yield. */
    public static BigDecimal calEstscrapqty(DynamicObject orderEntry, DynamicObject materialPlan) {
        BigDecimal yield = materialPlan == null ? null : materialPlan.getBigDecimal("yield");
        // A missing, zero or negative yield means no expected scrap.
        if (yield == null || yield.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: qty 200 at yield 95 gives 200 × 5 / 100 = 10.0000, kept to 4 places, half up.
        return orderEntry.getBigDecimal("qty").multiply(HUNDRED.subtract(yield)).divide(HUNDRED, 4, RoundingMode.HALF_UP);
    }

    /** The planned finish (today when none) less the planning lead time in days. */
    public static Date getPlanBeginDate(DynamicObject materialPlan, DynamicObject orderEntry) {
        Date finish = orderEntry.getDate("planfinishtime");
        // Without a planned finish, the lead time counts back from now.
        long start = finish == null ? System.currentTimeMillis() : finish.getTime();
        int leadTime = materialPlan == null ? 0 : materialPlan.getInt("leadtime");
        // The long factor keeps the product from int overflow past about 24 days. Days are fixed
        // 24-hour spans, so a lead time of 3 moves the finish back 259,200,000 ms.
        return new Date(start - leadTime * 86400000L);
    }

    /** Deletes the orders of the entity made earlier from that order row (their source order and row). */
    public static void deleteChildOrder(String entityNumber, Long orderId, Object billNo, Object entryId, String entrySeq) {
        DynamicObject[] children = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] {
                new QFilter("treeentryentity.srcorderid", "=", orderId), new QFilter("treeentryentity.srcorderentryid", "=", entryId)});
        OperationServiceHelper.executeOperate("delete", entityNumber, children, OperateOption.create());
    }

    /** The cache key of a configured-BOM expansion. */
    public static String getConfigBomFilterStr(Date date, Long configCodeId, BigDecimal qty, boolean flag, long auxPropertyId, String model,
                                               Long materialId, long orgId) {
        // Callers must build the key from the same arguments to hit a stored expansion. Trailing
        // zeros are stripped, so qty 2 and 2.00 share a key. The date counts only to the day, in
        // the default time zone.
        return "configbom_" + model + "_" + materialId + "_" + configCodeId + "_" + qty.stripTrailingZeros().toPlainString() + "_"
                + new SimpleDateFormat("yyyy-MM-dd").format(date) + "_" + flag + "_" + auxPropertyId + "_" + orgId;
    }

    /**
     * Expands the material's BOM of the configured code into a tree ({"treeentryentity": nodes}, the material at pid 0, one
     * node per BOM entry below it) and keeps it in the map and the cache under its key; nothing when there is no such BOM.
     */
    public static void getExpandConfigBom(DistributeSessionlessCache cache, Date date, boolean flag, Long configCodeId, BigDecimal qty,
                                          long auxPropertyId, Map<String, String> resultMap, String model, Long materialId, long orgId) {
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "id");
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(material, orgId, null, Collections.emptySet(), date, "", "", null, configCodeId);
        // When the config code has no BOM, neither the map nor the cache gets an entry.
        if (bom == null) {
            return;
        }
        JSONArray nodes = new JSONArray();
        JSONObject root = new JSONObject();
        // The material is the root, id 1 with pid 0; entry nodes are numbered 2, 3, … in BOM entry
        // order.
        root.put("id", 1L);
        root.put("pid", 0L);
        root.put("pmaterial", materialId);
        nodes.add(root);
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            DynamicObject mft = entry.getDynamicObject("entrymaterial");
            JSONObject node = new JSONObject();
            node.put("id", nodes.size() + 1L);
            // Every entry hangs directly under the root, so the tree is one level deep.
            node.put("pid", 1L);
            node.put("pmaterial", materialId);
            node.put("pmaterialmftifoid", 0L);
            node.put("superbomentryid", entry.getLong("id"));
            node.put("entrymaterialattr", mft.getString("materialattr"));
            node.put("configcode", entry.getLong("entryconfiguredcode"));
            node.put("entryunit", entry.getLong("entryunit"));
            node.put("entryqtytype", entry.getString("entryqtytype"));
            node.put("entryqtynumerator", entry.getBigDecimal("entryqtynumerator"));
            node.put("entryqtydenominator", entry.getBigDecimal("entryqtydenominator"));
            node.put("entryscraprate", entry.getBigDecimal("entryscraprate"));
            node.put("entryfixscrap", entry.getBigDecimal("entryfixscrap"));
            node.put("entryisjumplevel", entry.getBoolean("entryisjumplevel"));
            nodes.add(node);
        }
        JSONObject tree = new JSONObject();
        tree.put("treeentryentity", nodes);
        String key = getConfigBomFilterStr(date, configCodeId, qty, flag, auxPropertyId, model, materialId, orgId);
        // The map and the cache get the same JSON under the same key.
        resultMap.put(key, tree.toJSONString());
        cache.put(key, tree.toJSONString());
    }

    /** The row numbers (seq) of those rows of the bill that already have child orders, in row order. */
    public static List<String> queryExistsChildOrder(String entityNumber, Object billId, Object billNo, List<Object> entryIds) {
        QFilter childFilter = new QFilter("treeentryentity.srcorderid", "=", billId)
                .and(new QFilter("treeentryentity.srcorderentryid", "in", entryIds));
        // The linked set drops repeats when several child rows name the same source row, and keeps
        // the order they were found in.
        Set<Object> withChild = new LinkedHashSet<>();
        for (DynamicObject child : QueryServiceHelper.query(entityNumber, "treeentryentity.srcorderentryid", childFilter.toArray())) {
            withChild.add(child.get("treeentryentity.srcorderentryid"));
        }
        List<String> seqs = new ArrayList<>();
        // With no child orders, the second query is skipped.
        if (withChild.isEmpty()) {
            return seqs;
        }
        QFilter rowFilter = new QFilter("billno", "=", billNo).and(new QFilter("treeentryentity.id", "in", withChild));
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "treeentryentity.seq", rowFilter.toArray())) {
            seqs.add(row.getString("treeentryentity.seq"));
        }
        return seqs;
    }

    /** The show parameter of the child-expansion form: modal, its closing heard by the plug-in under the operation key. */
    public static FormShowParameter createShowParameter(Object nullArg, IFormPlugin plugin, String operationKey, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plug-in's closed callback receives the operation key as its action id.
        parameter.setCloseCallBack(new CloseCallBack(plugin, operationKey));
        return parameter;
    }
}
