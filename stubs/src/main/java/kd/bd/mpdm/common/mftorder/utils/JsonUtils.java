// Replacement for the master-data product's JSON helper.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    /** The ids of a JSON array such as [1,2]; blank text gives none. */
    public static List<Long> jsonToList(String json) {
        return json == null || json.trim().isEmpty() ? new ArrayList<>() : JSON.parseArray(json, Long.class);
    }
}
