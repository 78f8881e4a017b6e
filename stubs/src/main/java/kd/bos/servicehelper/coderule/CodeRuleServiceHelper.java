// Stand-in for the host platform's code rules: a stored bos_coderule (bizobject, prefix, length, serial) numbers an entity's bills from its counter.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    /** One number per object from the entity's rule, or null when the entity has no rule. */
    public static synchronized List<String> getNumbers(String entityNumber, List<DynamicObject> dataObjs) {
        List<DynamicObject> rules = Store.query("bos_coderule", new QFilter("bizobject", "=", entityNumber));
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        long serial = rule.getLong("serial");
        List<String> numbers = new ArrayList<>(dataObjs.size());
        for (int i = 0; i < dataObjs.size(); i++) {
            serial++;
            String digits = String.valueOf(serial);
            int length = rule.getInt("length");
            numbers.add(rule.getString("prefix") + "0".repeat(Math.max(0, length - digits.length())) + digits);
        }
        rule.set("serial", serial);
        Store.save(rule);
        return numbers;
    }
}
