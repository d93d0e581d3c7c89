// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {
    /** The tax system the project sets as 1L on its drafts. */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
