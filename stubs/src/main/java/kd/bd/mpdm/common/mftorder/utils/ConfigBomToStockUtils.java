// Replacement for the master-data product's configured-BOM checks: on only when the transaction type (ischksuperbom) and the material (isuseconfigbom) say so.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ConfigBomToStockUtils {
    public static boolean transactionTypeChkSuperBom(DynamicObject transactionType) {
        return transactionType != null && transactionType.getBoolean("ischksuperbom");
    }

    /** Whether the material's rows come from its configured BOM: it uses one and the row has a configured code. */
    public static boolean chkUsedConfigBomInterface(DynamicObject masterMaterial, DynamicObject configuredCode) {
        return masterMaterial != null && configuredCode != null && masterMaterial.getBoolean("isuseconfigbom");
    }

    /** The manufacturing info id of a configured-tree node's parent: its own, else the org's one of its parent material, else 0. */
    public static Long getMaterialMftId(JSONObject resJson, long orgId, Map<Object, DynamicObject> mftCacheMap) {
        long mftId = resJson.getLongValue("pmaterialmftifoid");
        if (mftId != 0L) {
            return mftId;
        }
        DynamicObject mft = mftCacheMap.get(resJson.getLong("pmaterial"));
        return mft == null ? 0L : mft.getLong("id");
    }
}
