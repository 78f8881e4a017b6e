/*
 * Returns the ids of the users that pom_tradeuser lists for a trade.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协调单工种
 */
public class CoordinationTradeUpdateStatus {

    /**
     * 该工种登记的用户（pom_tradeuser：trade 工种，user 用户）
     */
    public static Set<Long> getShowParameterUser(String applyTrade) {
        Set<Long> users = new HashSet<>();
        QFilter filter = new QFilter("trade", "=", applyTrade);
        for (DynamicObject row : QueryServiceHelper.query("pom_tradeuser", "user", filter.toArray())) {
            // Collecting into a set keeps a user listed twice only once; no records give an empty
            // set.
            users.add(row.getLong("user"));
        }
        return users;
    }
}
