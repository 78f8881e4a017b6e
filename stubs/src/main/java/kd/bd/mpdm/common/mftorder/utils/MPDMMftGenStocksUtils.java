// Replacement for the master-data product's component-list rules: default bill type, standard and demand quantities.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;

public class MPDMMftGenStocksUtils {
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** The id of the entity's default bill type, or 0. */
    public static Long getDefalutBillType(String entityNumber) {
        DynamicObject billType = BillTypeQueryHelper.getBillTypesCache(entityNumber);
        return billType == null ? 0L : billType.getLong("id");
    }

    /**
     * Numerator/denominator times the use ratio: per unit of the parent's demand for a variable quantity (A), once for a
     * fixed one (B). Rounded to the unit's precision.
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useRatio, BigDecimal demandQty,
                                               BigDecimal numerator, BigDecimal denominator) {
        if (numerator == null || denominator == null || denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty = numerator.divide(denominator, 10, RoundingMode.HALF_UP).multiply(useRatio);
        if (!"B".equals(qtyType)) {
            qty = qty.multiply(demandQty);
        }
        return round(unit, qty);
    }

    /**
     * The standard quantity with its loss when the transaction type considers loss: formula A divides by (1 - rate%),
     * any other multiplies by (1 + rate%); the fixed scrap is added. Rounded to the unit's precision.
     */
    public static BigDecimal calculateDemadQty(DynamicObject unit, boolean isConsiderLoss, BigDecimal standQty, BigDecimal scrapRate,
                                               BigDecimal fixScrap, String wastageRateFormula) {
        if (!isConsiderLoss) {
            return standQty;
        }
        BigDecimal rate = scrapRate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal qty = "A".equals(wastageRateFormula) ? standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP)
                : standQty.multiply(BigDecimal.ONE.add(rate));
        return round(unit, qty.add(fixScrap));
    }

    private static BigDecimal round(DynamicObject unit, BigDecimal qty) {
        Object precision = unit == null ? null : unit.get("precision");
        return precision == null ? qty.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros()
                : qty.setScale(Integer.parseInt(precision.toString()), RoundingMode.HALF_UP);
    }
}
