/*
 * Declares an empty interface for accrual services, with no methods.
 */
package kd.taxc.totf.business.sjjt.AccrualService;

public interface AccrualService {
}
