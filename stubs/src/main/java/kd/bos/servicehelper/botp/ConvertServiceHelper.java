// Stand-in for the host platform's conversion service: pushes source bills (or chosen entry rows) to new target bills by a rule file.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

/**
 * A rule is the file metadata/rule_&lt;ruleId&gt;.json: source, target, condition ([[path, compare, value], ...] that
 * each source bill must meet), select (source paths read besides the mapped ones), fields (target header field:
 * source path), sourceEntry (source entry whose rows are pushed; a chosen entry row limits it to that row),
 * targetEntry with entryFields (target entry field: source path; one target row per source row), aliases
 * (alias: source path) and plugins. Paths are read as a query reads them, on the bill and its entry row.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = Metadata.form("rule_" + args.getRuleId());
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        if (rule == null || !rule.getString("source").equals(source) || !rule.getString("target").equals(target)) {
            result.setSuccess(false);
            result.setMessage(String.format("没有从%s到%s的转换规则%s。", source, target, args.getRuleId()));
            return result;
        }
        JSONObject fields = map(rule, "fields");
        JSONObject entryFields = map(rule, "entryFields");
        JSONObject aliases = map(rule, "aliases");
        Set<String> paths = new LinkedHashSet<>(rule.getJSONArray("select") == null ? new ArrayList<>()
                : rule.getJSONArray("select").toJavaList(String.class));
        fields.values().forEach(v -> paths.add((String) v));
        entryFields.values().forEach(v -> paths.add((String) v));
        DynamicObjectType rowType = new DynamicObjectType(source, true);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String path : paths) {
            fldProperties.put(path, new DynamicProperty(path, "source"));
        }
        String sourceEntry = rule.getString("sourceEntry");
        String targetEntry = rule.getString("targetEntry");
        MainEntityType targetType = Metadata.type(target);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject bill = Store.find(source, selected.getPrimaryKeyValue());
            String billNo = bill != null && (bill.getDataEntityType().isOpen() || bill.getDataEntityType().getProperty("billno") != null)
                    ? bill.getString("billno") : String.valueOf(selected.getPrimaryKeyValue());
            String fail = bill == null ? "源单不存在。" : QFilter.allow(bill, condition(rule), null) ? null : "源单不满足转换规则的条件。";
            if (fail != null) {
                result.setSuccess(false);
                result.getBillReports().add(new SourceBillReport(billNo, fail));
                if (!args.isBuildConvReport()) {
                    result.setMessage((result.getMessage() == null ? "" : result.getMessage()) + billNo + fail);
                }
                continue;
            }
            List<DynamicObject> srcRows = new ArrayList<>();
            Object entryPk = Store.id(selected.getEntryPrimaryKeyValue());
            for (DynamicObject entryRow : sourceEntry == null ? Collections.<DynamicObject>singletonList(null)
                    : bill.getDynamicObjectCollection(sourceEntry)) {
                if (entryRow == null || entryPk == null || entryPk.equals(Store.id(entryRow.getPkValue()))) {
                    Map<String, DynamicObject> pinned = entryRow == null ? null
                            : Collections.singletonMap(sourceEntry.toLowerCase(), entryRow);
                    DynamicObject srcRow = new DynamicObject(rowType);
                    for (String path : paths) {
                        srcRow.set(path, first(bill, path, pinned));
                    }
                    aliases.forEach((alias, path) -> srcRow.set(alias, first(bill, (String) path, pinned)));
                    srcRows.add(srcRow);
                }
            }
            DynamicObject tgt = new DynamicObject(targetType);
            for (DynamicProperty p : targetType.getProperties()) {
                if (p.getDefaultValue() != null && !String.valueOf(p.getDefaultValue()).startsWith("@")) {
                    tgt.set(p.getName(), p.getDefaultValue());
                }
            }
            fields.forEach((field, path) -> tgt.set(field, srcRows.isEmpty() ? null : srcRows.get(0).get((String) path)));
            for (DynamicObject srcRow : targetEntry == null ? new ArrayList<DynamicObject>() : srcRows) {
                DynamicObject row = tgt.getDynamicObjectCollection(targetEntry).addNew();
                entryFields.forEach((field, path) -> row.set(field, srcRow.get((String) path)));
            }
            ExtendedDataEntity extended = new ExtendedDataEntity(tgt);
            extended.setValue("ConvertSource", srcRows);
            set.add(target, extended);
            result.getBillReports().add(new SourceBillReport(billNo, null));
        }
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        JSONArray plugins = rule.getJSONArray("plugins");
        try {
            for (int i = 0; plugins != null && i < plugins.size(); i++) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(plugins.getString(i))
                        .getDeclaredConstructor().newInstance();
                // Here each rule plug-in gets only init and afterFieldMapping, once all targets
                // are built, where the platform's push also raises its other conversion events,
                // such as afterCreateTarget and afterConvert.
                plugin.init(targetType, option);
                plugin.afterFieldMapping(new AfterFieldMappingEventArgs(fldProperties, set));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (ExtendedDataEntity extended : set.FindByEntityKey(target)) {
            result.getTargets().add(extended.getDataEntity());
        }
        if (args.isAutoSave() && !result.getTargets().isEmpty()) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", target,
                    result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
            if (!saved.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(saved.getMessage());
            }
        }
        return result;
    }

    private static JSONObject map(JSONObject rule, String key) {
        return rule.getJSONObject(key) == null ? new JSONObject(new LinkedHashMap<>()) : rule.getJSONObject(key);
    }

    private static QFilter[] condition(JSONObject rule) {
        JSONArray items = rule.getJSONArray("condition");
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONArray c = items.getJSONArray(i);
            filters.add(new QFilter(c.getString(0), c.getString(1), c.get(2)));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static Object first(DynamicObject bill, String path, Map<String, DynamicObject> pinned) {
        List<Object> values = QFilter.values(bill, path, pinned);
        return values.isEmpty() ? null : values.get(0);
    }
}
