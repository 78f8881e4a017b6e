// Replacement for the master-data product's order merge helper: the error text of an operation result.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

public class OrderMergeHelper {
    /** The result's errors, one a line. */
    public static String getOperationResultErrorInfos(OperationResult result) {
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(info -> errors.add(info.getMessage()));
        return errors.isEmpty() && result.getMessage() != null ? result.getMessage() : String.join("\n", errors);
    }
}
