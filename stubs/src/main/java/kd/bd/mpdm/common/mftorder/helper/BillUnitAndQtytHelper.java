// Replacement for the master-data product's unit conversion: stored bd_measureunitconv rates (material or any, srcunit, desunit, numerator, denominator).
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BillUnitAndQtytHelper {
    /** The quantity in the target unit: the same in the same unit, 0 without a target unit; the material's own rate before a general one. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        List<DynamicObject> rates = Store.query("bd_measureunitconv", new QFilter("srcunit", "=", srcUnit.getPkValue()),
                new QFilter("desunit", "=", desUnit.getPkValue()));
        DynamicObject rate = null;
        for (DynamicObject r : rates) {
            long owner = r.getLong("material");
            if (material != null && owner == (Long) material.getPkValue() || owner == 0 && rate == null) {
                rate = r;
            }
        }
        if (rate == null) {
            throw new KDBizException("计量单位" + srcUnit.getString("number") + "与" + desUnit.getString("number") + "之间没有换算关系。");
        }
        return srcQty.multiply(rate.getBigDecimal("numerator")).divide(rate.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }
}
