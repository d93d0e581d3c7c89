/*
 * Declares an empty factory class with no fields, methods or constructors.
 */
package kd.taxc.totf.business.sjjt.AccrualService;

public class AccrualServiceFactory {
}
