// Stand-in for the host platform's base of conversion plug-ins: the target type, the push's custom parameters, the events.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;
    private OperateOption option;

    public void init(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** The push's custom parameters as variables. */
    public OperateOption getOption() {
        return option;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}
