// Replacement for the master-data product's standard BOM expansion: writes each expansion's JSON rows into the mmc-fmm-bomsearch cache.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CreateStockByBomUtils {
    /** The cache key of one expansion. */
    public static String getBomFilterStrType(long bomId, BigDecimal qty, Date date, String type, long auxPropertyId) {
        return "bomsearch_" + bomId + "_" + qty.stripTrailingZeros().toPlainString() + "_" + new SimpleDateFormat("yyyy-MM-dd").format(date)
                + "_" + type + "_" + auxPropertyId;
    }

    /** One expansion to run in getQueryDataRes. */
    public static JSONObject getBomFilterJsonType(long bomId, BigDecimal qty, Date date, String type, long auxPropertyId) {
        JSONObject filter = new JSONObject();
        filter.put("bomid", bomId);
        filter.put("qty", qty);
        filter.put("date", date.getTime());
        filter.put("type", type);
        filter.put("auxpropertyid", auxPropertyId);
        return filter;
    }

    /**
     * Runs the expansions of the JSON array and caches each one's rows under its key: every entry of the BOM and, for
     * type A, of the default BOMs of its materials below it, with quantities per unit of the top material.
     */
    public static void getQueryDataRes(String filterJson) {
        JSONArray filters = JSONArray.parseArray(filterJson);
        for (int i = 0; i < filters.size(); i++) {
            JSONObject f = filters.getJSONObject(i);
            Date date = new Date(f.getLongValue("date"));
            String key = getBomFilterStrType(f.getLongValue("bomid"), f.getBigDecimal("qty"), date, f.getString("type"), f.getLongValue("auxpropertyid"));
            JSONArray rows = new JSONArray();
            DynamicObject bom = Store.find("pdm_mftbom", f.getLongValue("bomid"));
            if (bom != null) {
                expand(bom, 1, BigDecimal.ONE, BigDecimal.ONE, date, "A".equals(f.getString("type")), rows);
            }
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").put(key, rows.toJSONString());
        }
    }

    private static void expand(DynamicObject bom, int depth, BigDecimal numerator, BigDecimal denominator, Date date, boolean allLevels,
                               JSONArray rows) {
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            DynamicObject mft = entry.getDynamicObject("entrymaterial");
            boolean fixed = "B".equals(entry.getString("entryqtytype"));
            BigDecimal num = fixed ? entry.getBigDecimal("entryqtynumerator") : numerator.multiply(entry.getBigDecimal("entryqtynumerator"));
            BigDecimal den = fixed ? entry.getBigDecimal("entryqtydenominator") : denominator.multiply(entry.getBigDecimal("entryqtydenominator"));
            JSONObject row = new JSONObject();
            row.put("entry_Id", entry.getLong("id"));
            row.put("level", "-".repeat(depth) + (depth + 1));
            row.put("entrymaterialattr", mft.getString("materialattr"));
            row.put("entrymaterialInfo", mft.getLong("id"));
            row.put("entrymaterialId", mft.getLong("masterid"));
            row.put("entryConfigCode", entry.getLong("entryconfiguredcode"));
            row.put("entryunit", entry.getLong("entryunit"));
            row.put("entryqtytype", fixed ? "B" : "A");
            row.put("entryqtynumerator", num);
            row.put("entryqtydenominator", den);
            row.put("entryscraprate", entry.getBigDecimal("entryscraprate"));
            row.put("entryfixscrap", entry.getBigDecimal("entryfixscrap"));
            row.put("entryisjumplevel", entry.getBoolean("entryisjumplevel"));
            rows.add(row);
            DynamicObject child = allLevels && depth < 20 ? MsBomQueryHelper.getBomFromCache(mft.getDynamicObject("masterid"),
                    bom.getLong("createorg"), null, Collections.singleton(bom.getLong("type")), date, "", "", null) : null;
            if (child != null) {
                expand(child, depth + 1, num, den, date, true, rows);
            }
        }
    }
}
