// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.constant;

/**
 * Tax category ids. GHJF..CJRJYBZJ are the old ids the project's upgrade map turns into levy items;
 * QTSR, SLHSZXSR and JSXZSYXSFSR are the levy-project ids its draft upgrade writes for those groups
 * (WHSYJSF and CJRJYBZJ write their own). STBCBCF is not told by the project: a plain value.
 */
public class BaseTaxCategory {
    public static final Long GHJF = 1457212597437747200L;
    public static final Long GHCBJ = 1549371200977776640L;
    public static final Long DWFHF = 1744188677522933760L;
    public static final Long SLJSJJ = 1457213022396239872L;
    public static final Long LJCLF = 1457213271932163072L;
    public static final Long WHSYJSF = 1457213499691257856L;
    public static final Long CJRJYBZJ = 1494840676213682176L;
    /** 其他收入 (union fee and union preparation fee). */
    public static final Long QTSR = 1494905382647459840L;
    /** 水利建设专项收入 (water fund and embankment fee). */
    public static final Long SLHSZXSR = 1494907685638999040L;
    /** 建设行政事业性收费收入 (refuse fee). */
    public static final Long JSXZSYXSFSR = 1494908195674754048L;
    public static final Long STBCBCF = 9201L;
}
