// Replacement for the master-data product's order merge helper: the error text of an operation result.
package kd.bd.mpdm.business.mftorder;

import kd.bos.entity.operate.result.OperationResult;

public class OrderMergeHelper {
    /** The result's errors, one a line. */
    public static String getOperationResultErrorInfos(OperationResult result) {
        return result.getMessage() == null ? "" : result.getMessage();
    }
}
