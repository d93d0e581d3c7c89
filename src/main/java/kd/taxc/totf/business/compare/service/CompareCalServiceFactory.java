/*
 * Maps an account generation mode to the comparison calculator that builds the detail rows for
 * that mode. Four modes are registered once in a static block, and getService looks up the mode
 * and falls back to the plain summing calculator.
 */
package kd.taxc.totf.business.compare.service;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.totf.business.compare.service.impl.DefaultDimensionCompareCalServiceImpl;
import kd.taxc.totf.business.compare.service.impl.DefaultGenericCompareCalServiceImpl;
import kd.taxc.totf.business.compare.service.impl.WhsyjsfGenericCompareCalServiceImpl;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

public class CompareCalServiceFactory {
    /**
     * Holds one shared instance per registered mode; each of the three dimension modes has its own
     * DefaultDimensionCompareCalServiceImpl instance.
     */
    private static final Map<AccountGenerateEnum, CompareCalService> serviceMap = new HashMap<>();

    static {
        serviceMap.put(AccountGenerateEnum.WHSYJSF_GENERAL, new WhsyjsfGenericCompareCalServiceImpl());
        serviceMap.put(AccountGenerateEnum.SLJSJJ_DIMENSION, new DefaultDimensionCompareCalServiceImpl());
        serviceMap.put(AccountGenerateEnum.GHJF_DIMENSION, new DefaultDimensionCompareCalServiceImpl());
        serviceMap.put(AccountGenerateEnum.GHCBJ_DIMENSION, new DefaultDimensionCompareCalServiceImpl());
    }

    /**
     * A null mode and an unregistered mode both get a new DefaultGenericCompareCalServiceImpl on
     * each call, so this method never returns null.
     */
    public static CompareCalService getService(AccountGenerateEnum accountGenerateEnum) {
        if (accountGenerateEnum == null) {
            // 默认通用逻辑
            return new DefaultGenericCompareCalServiceImpl();
        }
        CompareCalService compareCalService = serviceMap.get(accountGenerateEnum);
        if(compareCalService == null){
            // 默认通用
            compareCalService = new DefaultGenericCompareCalServiceImpl();
        }
        return compareCalService;
    }

}
