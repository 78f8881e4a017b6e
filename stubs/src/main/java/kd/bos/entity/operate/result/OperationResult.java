// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    /** Every error or validation message; adding one fails the result. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public void addErrorInfo(String msg) {
        errorInfos.add(() -> msg);
        success = false;
    }
}
