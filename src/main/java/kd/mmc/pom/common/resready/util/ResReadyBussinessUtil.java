package kd.mmc.pom.common.resready.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Readiness levels: each ready status has a level per org, and statuses combine to the one of the higher level.
 */
public class ResReadyBussinessUtil {
    /** Stored readiness levels: org, status and its level. */
    public static final String LEVEL_ENTITY = "pom_resreadylevel";
    /** The levels when the org has stored none: A, B, C, D in this order. */
    private static final String[] DEFAULT_ORDER = {"A", "B", "C", "D"};

    /** Status to level, from the org's stored readiness levels or else the default order. */
    public static Map<String, Integer> getLeveMap(long orgId) {
        Map<String, Integer> levels = new HashMap<>(8);
        for (DynamicObject level : QueryServiceHelper.query(LEVEL_ENTITY, "status,level",
                new QFilter[] {new QFilter("org", "=", orgId)})) {
            levels.put(level.getString("status"), level.getInt("level"));
        }
        // Defaults apply only when the org stored no levels at all; with a partial set, the
        // unlisted statuses have no level.
        if (levels.isEmpty()) {
            for (int i = 0; i < DEFAULT_ORDER.length; i++) {
                levels.put(DEFAULT_ORDER[i], i + 1);
            }
        }
        return levels;
    }

    /** The status of the higher level (the earlier one on a tie or when neither has a level); an empty one yields the other. */
    public static String getLevelToStatus(String preStatus, String status, Map<String, Integer> levelMap) {
        if (StringUtils.isEmpty(preStatus)) {
            return status;
        }
        if (StringUtils.isEmpty(status)) {
            return preStatus;
        }
        // A status without a level counts as 0. With the defaults, B and D give D, and an unknown
        // status with A gives A.
        return levelMap.getOrDefault(status, 0) > levelMap.getOrDefault(preStatus, 0) ? status : preStatus;
    }
}
