// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.constant;

/**
 * Levy item (tpo_zspm) ids. The first seven are the ids the project itself uses (its literals and its
 * upgrade map); the project's code does not tell the others, so they are plain stand-in values.
 */
public class ZspmConstant {
    public static final Long ID_GHJH_ZPSM = 1494965873226779648L;
    public static final Long ID_GHCBJ_ZPSM = 1494965873226903553L;
    public static final Long ID_DWFHF_ZPSM = 1494965873226779650L;
    public static final Long ID_DFSLJSJJ_ZPSM = 1494965873226903554L;
    public static final Long ID_CZLJCLF_ZPSM = 1494965873226903555L;
    public static final Long ID_WHSYJSF_ZPSM = 1527638834936912896L;
    public static final Long ID_CJRJYBZJ_ZPSM = 1494965873226903552L;

    public static final Long ID_STBCBCF_ZPSM = 9001L;
    public static final Long ID_STBCBCF_JSQSR_ZPSM = 9002L;
    public static final Long ID_STBCBCF_KCQSR_ZPSM = 9003L;
    public static final Long ID_STBCBCF_QTSR_ZPSM = 9004L;
    public static final Long ID_CYZBHFFSR_ZPSM = 9005L;
    public static final Long ID_DFDZXSKKQJJ_ZPSM = 9006L;
    public static final Long ID_FKDXSYDJSF_ZPSM = 9007L;
    public static final Long ID_GYTDSYQCRSR_ZPSM = 9008L;
    public static final Long ID_HYSYJSR_ZPSM = 9009L;
    public static final Long ID_KYQCRSY_ZPSM = 9010L;
    public static final Long ID_PWQCRQTSR_ZPSM = 9011L;
    public static final Long ID_PWQSYF_ZPSM = 9012L;
    public static final Long ID_QTYD_ZPSM = 9013L;
    public static final Long ID_SJZDSLGCJSZJ_ZPSM = 9014L;
    public static final Long ID_SLZBHFF_ZPSM = 9015L;
    public static final Long ID_TDCRJKSR_ZPSM = 9016L;
    public static final Long ID_TDXZF_ZPSM = 9017L;
    public static final Long ID_TKQCKQSYFSR_ZPSM = 9018L;
    public static final Long ID_WJMHDSYJ_ZPSM = 9019L;
    public static final Long ID_ZDXSKYMHQFCJJ_ZPSM = 9020L;
}
