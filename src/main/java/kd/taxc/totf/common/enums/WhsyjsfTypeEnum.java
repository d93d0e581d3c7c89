/*
 * Pairs each sheet with a localized name and a zszm id, and looks sheets up by that id. GGFW and
 * YSFW share one id, so an id can stand for more than one sheet.
 */
package kd.taxc.totf.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 文化事业建设费表单枚举类
 */
public enum WhsyjsfTypeEnum {
    /**
     * 文化事业建设费-广告服务
     */
    GGFW(new MultiLangEnumBridge("文化事业建设费申报（广告服务）", "WhsyjsfTypeEnum_0", "taxc-totf"), 2235509699397388288L),
    /**
     * 文化事业建设费-娱乐服务
     */
    YLFW(new MultiLangEnumBridge("文化事业建设费申报（娱乐服务）", "WhsyjsfTypeEnum_1", "taxc-totf"), 2235509699397388289L),

    /**
     * 应税服务减除项目清单
     */
    YSFW(new MultiLangEnumBridge("应税服务减除项目清单（广告服务）", "WhsyjsfTypeEnum_2", "taxc-totf"), 2235509699397388288L);
    private MultiLangEnumBridge sheetName;
    private Long zszm;

    WhsyjsfTypeEnum(MultiLangEnumBridge sheetName, Long zszm) {
        this.sheetName = sheetName;
        this.zszm = zszm;
    }


    public String getSheetName() {
        return sheetName.loadKDString();
    }

    public Long getZszm() {
        return zszm;
    }

    /**
     * Since GGFW comes first, its shared id returns GGFW's name and never YSFW's; an unknown or
     * null id gives an empty string.
     */
    public static String getSheetNameByZszmId(Long zszmId) {
        for (WhsyjsfTypeEnum value : WhsyjsfTypeEnum.values()) {
            if (value.getZszm().equals(zszmId)) {
                return value.getSheetName();
            }
        }
        return "";
    }

    /**
     * Returns the sheet names whose id is not passed in, in declaration order. For example,
     * passing the YLFW id leaves only the shared id, giving the GGFW and YSFW names; passing an
     * empty list gives all three.
     */
    public static List<String> getWithoutSheetNameByZszmId(List<Long> zszmIds) {
        List<String> names = new ArrayList<>();
        // 所有不在传入中的数据
        List<Long> allZszmIds = Arrays.stream(WhsyjsfTypeEnum.values()).map(WhsyjsfTypeEnum::getZszm).distinct().collect(Collectors.toList());
        // removeAll drops every occurrence of each passed id; zszmIds must not be null.
        allZszmIds.removeAll(zszmIds);
        for (WhsyjsfTypeEnum value : WhsyjsfTypeEnum.values()) {
            for (Long zszmId : allZszmIds) {
                if (value.getZszm().equals(zszmId)) {
                    names.add(value.getSheetName());
                }
            }
        }
        return names;
    }
}
