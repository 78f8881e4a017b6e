/*
 * Answers two seal questions: whether an org's MRO parameter has seal authorization on, and which
 * users hold a supplementary work sheet (SWS) or NRC seal.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 补充工作单/NRC 印章
 */
public class MRONRCUtils {

    /**
     * 组织的 MRO 参数是否启用印章授权（pom_mroparameter：org 组织，sealauth 启用印章授权）
     */
    public static boolean getSysIsAuth(DynamicObject org) {
        // A null org counts as not authorized, and no query is run.
        if (org == null) {
            return false;
        }
        DynamicObject param = QueryServiceHelper.queryOne("pom_mroparameter", "sealauth",
                new QFilter("org", "=", org.getPkValue()).toArray());
        // An org with no parameter record also counts as not authorized.
        return param != null && param.getBoolean("sealauth");
    }

    /**
     * 持有补充工作单或 NRC 印章的用户（pom_seal：user 用户，sealtype 印章类型 SWS/NRC）
     */
    public static List<Long> getSwsAndNrcSealUserIds() {
        List<Long> users = new ArrayList<>();
        QFilter filter = new QFilter("sealtype", "in", new String[] {"SWS", "NRC"});
        for (DynamicObject row : QueryServiceHelper.query("pom_seal", "user", filter.toArray())) {
            // A user holding both seal types is listed once, in the order first seen.
            if (!users.contains(row.getLong("user"))) {
                users.add(row.getLong("user"));
            }
        }
        return users;
    }
}
