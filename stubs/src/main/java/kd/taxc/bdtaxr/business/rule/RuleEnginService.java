// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.rule;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Reached by name ("RuleEnginService"). getAmount turns a rule's fetched amount into the amount it counts for.
 */
public class RuleEnginService {

    /**
     * Data type "hsje" (an amount with VAT) with a VAT rate (a fraction, 0.13) becomes the amount without VAT,
     * amount / (1 + rate), 2 places; other types keep the amount. Direction "-1" then reverses the sign.
     */
    public BigDecimal getAmount(BigDecimal amount, String dataDirection, String dataType, BigDecimal vatRate) {
        BigDecimal result = amount == null ? BigDecimal.ZERO : amount;
        if ("hsje".equals(dataType) && vatRate != null) {
            result = result.divide(BigDecimal.ONE.add(vatRate), 2, RoundingMode.HALF_UP);
        }
        return "-1".equals(dataDirection) ? result.negate() : result;
    }
}
