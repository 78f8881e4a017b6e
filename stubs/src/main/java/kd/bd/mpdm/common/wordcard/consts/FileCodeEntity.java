// Replacement for the master-data product's result of a file-code (ATA) check.
package kd.bd.mpdm.common.wordcard.consts;

public class FileCodeEntity {
    private final boolean allowed;
    private final String errMsg;
    private final String returnMsg;

    public FileCodeEntity(boolean allowed, String errMsg, String returnMsg) {
        this.allowed = allowed;
        this.errMsg = errMsg;
        this.returnMsg = returnMsg;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /** The code to store, normalised. */
    public String getReturnMsg() {
        return returnMsg;
    }
}
