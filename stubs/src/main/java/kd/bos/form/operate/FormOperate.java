// Stand-in for the host platform's form operation: its key, entity and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final String entityId;
    private final OperateOption option;

    public FormOperate(String operateKey, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
