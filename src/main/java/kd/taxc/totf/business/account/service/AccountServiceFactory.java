/*
 * Maps each AccountGenerateEnum value to the AccountService that builds its accounts, with a
 * general and a dimension variant for each fund type. The instances are created once in the static
 * block and handed out to every caller. An implementation used this way must keep per-call data in
 * local variables, as both dimension implementations do.
 */
package kd.taxc.totf.business.account.service;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.totf.business.account.service.impl.DimensionOtherIncomeAccountServiceImpl;
import kd.taxc.totf.business.account.service.impl.DimensionWaterFundServiceImpl;
import kd.taxc.totf.business.account.service.impl.DimensionWhsyjsfAccountServiceImpl;
import kd.taxc.totf.business.account.service.impl.GenericOtherIncomeAccountServiceImpl;
import kd.taxc.totf.business.account.service.impl.GenericWaterFundServiceImpl;
import kd.taxc.totf.business.account.service.impl.GenericWhsyjsfAccountServiceImpl;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

/**
 * 按地区、按维度子表生成工厂类
 */
public class AccountServiceFactory {
    /**
     * The GHJF and GHCBJ keys point to separate instances of the same two other-income classes.
     * The dimension class picks the tax category from each rule's collection item, not from this
     * key.
     */
    private static final Map<AccountGenerateEnum, AccountService> serviceMap = new HashMap<>();
    static {
        serviceMap.put(AccountGenerateEnum.SLJSJJ_GENERAL, new GenericWaterFundServiceImpl());
        serviceMap.put(AccountGenerateEnum.SLJSJJ_DIMENSION, new DimensionWaterFundServiceImpl());
        serviceMap.put(AccountGenerateEnum.WHSYJSF_GENERAL, new GenericWhsyjsfAccountServiceImpl());
        serviceMap.put(AccountGenerateEnum.WHSYJSF_DIMENSION, new DimensionWhsyjsfAccountServiceImpl());
        serviceMap.put(AccountGenerateEnum.GHJF_GENERAL, new GenericOtherIncomeAccountServiceImpl());
        serviceMap.put(AccountGenerateEnum.GHJF_DIMENSION, new DimensionOtherIncomeAccountServiceImpl());
        serviceMap.put(AccountGenerateEnum.GHCBJ_GENERAL, new GenericOtherIncomeAccountServiceImpl());
        serviceMap.put(AccountGenerateEnum.GHCBJ_DIMENSION, new DimensionOtherIncomeAccountServiceImpl());
    }

    /**
     * 获取
     * @param accountGenerateEnum 按地区/按明细
     * @return
     */
    public static AccountService getService(AccountGenerateEnum accountGenerateEnum) {
        // A key that is not registered in the static block, or a null key, yields null. The caller
        // has to handle that before calling calculateTaxAccount.
        return serviceMap.get(accountGenerateEnum);
    }
}
