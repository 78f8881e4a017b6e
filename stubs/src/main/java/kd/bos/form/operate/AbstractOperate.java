// Stand-in for the host platform's base of operations, the source of the operation events.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
