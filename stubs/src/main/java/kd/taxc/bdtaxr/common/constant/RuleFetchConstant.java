// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.constant;

public class RuleFetchConstant {
    /** The tax system and tax area group the project's drafts set literally. */
    public static final Long DEFALUT_TAXSYSTEM = 1L;
    public static final Long DEFALUT_TAXAREAGROUP = 1447701736327336960L;
}
