// Replacement for the master-data product's defaults of new orders: row values from the row's BOM, and the quality org.
package kd.bd.mpdm.business.mftorder.validate;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderAutoSetDefaultValueService {
    /** Each row with a BOM takes the BOM's version. */
    public static void autoGenEntryByBom(DynamicObject[] orders, String entityNumber) {
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject bom = row.getDynamicObject("bomid");
                if (bom != null) {
                    row.set("bomversion", bom.get("version"));
                }
            }
        }
    }

    /** Each row's quality org: the one its order's org names (qualityorg), else that org itself. */
    public static void assignQualityOrg(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            DynamicObject org = order.getDynamicObject("org");
            Object qualityOrg = org == null || org.get("qualityorg") == null ? org : org.get("qualityorg");
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                row.set("qualityorg", qualityOrg);
            }
        }
    }
}
