/*
 * Conversion plugin that runs after field mapping on every target bill of the target main entity.
 * It sets carduser from the conversion variable of the same name. It then appends copies of
 * pom_mrosws billentry rows chosen by the swsEntryMap variable. That variable is a JSON object
 * keyed by the target bill's sorderno, each value an array of billentry ids. Matching rows are
 * loaded, filtered by id and copied into the target's billentry through copyEntry.
 */
package kd.mmc.pom.formplugin.botp;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 检修工单生成补充工作单（批量复制）：每张新补充工作单带上目标检修工单号、制卡人，并复制 swsEntryMap
 * 为该目标检修工单列出的源补充工作单分录。
 */
public class MROSWSCopyBOTPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String entryMap = this.getOption().getVariableValue("swsEntryMap");
        // A missing swsEntryMap becomes an empty object, so every target skips the row copy but
        // still gets carduser.
        JSONObject swsEntryMap = entryMap == null ? new JSONObject() : JSON.parseObject(entryMap);
        String carduser = this.getOption().getVariableValue("carduser");
        for (ExtendedDataEntity target : e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName())) {
            DynamicObject sws = target.getDataEntity();
            // Long.valueOf throws NumberFormatException on a non-numeric value, which fails the
            // conversion; without the variable the mapped carduser is kept.
            if (carduser != null) {
                sws.set("carduser", Long.valueOf(carduser));
            }
            JSONArray entryIds = swsEntryMap.getJSONArray(sws.getString("sorderno"));
            // A target whose sorderno has no key, or an empty array, keeps only the rows that
            // field mapping produced.
            if (entryIds == null || entryIds.isEmpty()) {
                continue;
            }
            // The set drops duplicates, so an id listed twice is still copied once; the same set
            // feeds the in filter and the membership check below.
            Set<Long> ids = new HashSet<>(entryIds.toJavaList(Long.class));
            DynamicObjectCollection entries = sws.getDynamicObjectCollection("billentry");
            // The filter matches whole bills that hold any listed row, and each loaded bill brings
            // all of its billentry rows. Example: ids {5} and a bill with rows 5 and 6 gives one
            // appended row, for 5.
            DynamicObject[] sources = BusinessDataServiceHelper.load("pom_mrosws", "billentry",
                    new QFilter[] {new QFilter("billentry.id", "in", ids)});
            for (DynamicObject source : sources) {
                for (DynamicObject srcEntry : source.getDynamicObjectCollection("billentry")) {
                    if (ids.contains(srcEntry.getLong("id"))) {
                        copyEntry(srcEntry, entries.addNew());
                    }
                }
            }
        }
    }

    /** 复制分录字段（不含分录 id 与序号） */
    private void copyEntry(DynamicObject source, DynamicObject target) {
        // Properties are read from the source row's type and written by name, so the new row keeps
        // the id and seq that addNew gave it.
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"seq".equals(name)) {
                target.set(name, source.get(name));
            }
        }
    }
}
