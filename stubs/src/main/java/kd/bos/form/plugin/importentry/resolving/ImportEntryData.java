// Stand-in for the host platform's imported entry row: its values by field key, and rowNum.
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

public class ImportEntryData {
    private final JSONObject data;

    public ImportEntryData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
