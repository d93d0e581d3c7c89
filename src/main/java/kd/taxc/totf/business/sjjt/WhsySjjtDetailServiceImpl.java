/*
 * Fills one accrual draft row for tax type 026. It stamps the draft type on the header and adds a
 * single entry row. It takes a fresh id for that row and passes it to the detail calculation. It
 * then derives the fee base as income minus deductions and the fee as base times rate, with relief
 * and paid amounts fixed at zero.
 */
package kd.taxc.totf.business.sjjt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.engine.impl.WhsyjsfAccrualDataService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class WhsySjjtDetailServiceImpl implements TotfAccrualDetailService {

    @Override
    public void generateAccrualDetail(DynamicObject mainObj) {
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.TAXTYPE_026;
        Long orgId = mainObj.getLong("org");
        Date skssqq = mainObj.getDate("skssqq");
        Date skssqz = mainObj.getDate("skssqz");
        mainObj.set("drafttype", taxTypeEnum.getDraftType());
        DynamicObjectCollection entitys = mainObj.getDynamicObjectCollection("entryentity");
        DynamicObject entity = entitys.addNew();
        entity.set("zsxm",taxTypeEnum.getZsxm());
        entity.set("zspm_id",mainObj.getLong("taxtype"));
        //扣除项目
        DynamicObjectCollection account = DraftService.queryTaxableDeductItemAccount(orgId, skssqq, skssqz);
        // The id is set on the row before doCalcDetails runs, because that call receives it along
        // with the org and period.
        long id = DBUtils.getLongId(null);
        entity.set("id", id);
        BigDecimal yzsr = WhsyjsfAccrualDataService.doCalcDetails(orgId, skssqq, skssqz, id);
        entity.set("yzsr", yzsr);
        //扣除项目金额合计
        BigDecimal jcx = DraftService.getData("amount", account);
        entity.set("jcx",jcx);
        //jfxse = yzsr - jcx
        BigDecimal jfxse = yzsr.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
        entity.set("jfxse",jfxse);
        //费率
        BigDecimal feerate = DraftService.getFeeRate(orgId, taxTypeEnum, skssqq, skssqz);
        entity.set("feerate",feerate);
        //应纳费额 = jfxse * 费率
        BigDecimal ynfe = jfxse.multiply(feerate).setScale(2, RoundingMode.HALF_UP);
        entity.set("ynfe",ynfe);
        //减免费额
        BigDecimal jmfe = BigDecimal.ZERO;
        entity.set("jmfe",jmfe);
        //已缴费额
        BigDecimal yjfe = BigDecimal.ZERO;
        entity.set("yjfe",yjfe);
        //计提应纳费额 = 应纳费额 - 减免费额 - 已缴费额
        entity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2,RoundingMode.HALF_UP));
    }
}
