// Stand-in for the host platform's push report of one source bill: its number and why it failed.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(String billNo, String failMessage) {
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }
}
