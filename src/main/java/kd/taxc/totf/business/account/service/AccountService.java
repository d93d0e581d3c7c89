package kd.taxc.totf.business.account.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 按地区、按维度子表数据生成
 */
public interface AccountService {
    /**
     * 计算账簿
     *
     * @param rootOrgId         组织ID
     * @param orgList           下属组织ID
     * @param startDate         所属期开始日期
     * @param endDate           所属期结束日期
     * @param rules             适用税费种认定、地区、组织范围
     * @param summaryList       汇总数据
     * @param accountDetailList 明细数据
     * @param engineModel       引擎模型
     * @param declaration       引擎体系
     * @throws Exception
     */
    void calculateTaxAccount(Long rootOrgId,
                             List<Long> orgList,
                             Date startDate,
                             Date endDate,
                             List<DynamicObject> rules,
                             List<DynamicObject> summaryList,
                             List<DynamicObject> accountDetailList,
                             EngineModel engineModel,
                             String declaration) throws Exception;
}
