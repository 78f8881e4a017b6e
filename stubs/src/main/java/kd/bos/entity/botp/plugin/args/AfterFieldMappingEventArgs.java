// Stand-in for the host platform's event after the rule's fields were mapped: source fields and the target bills.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final Map<String, DynamicProperty> fldProperties;
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet targetExtDataEntitySet) {
        this.fldProperties = fldProperties;
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    /** The source fields the rule reads, by key; each reads its value from a source row (ConvertSource). */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
