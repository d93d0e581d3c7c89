/*
 * Fills an accrual draft for TAXTYPE_023 by computing one entry row from the ledger rows whose
 * period matches the draft and from the fee rate for that period. The basis is (taxable minus
 * deductible) times the taxable ratio. The fee is basis times rate minus the quick deduction. The
 * accrued amount is the fee minus relief minus the amount already paid, rounded to 2 decimals
 * HALF_UP at each stage.
 */
package kd.taxc.totf.business.sjjt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class GhjfSjjtDetailServiceImpl implements TotfAccrualDetailService {

    @Override
    public void generateAccrualDetail(DynamicObject dynamicObject) {
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.TAXTYPE_023;
        Long orgId = dynamicObject.getLong("org");
        Date skssqq = dynamicObject.getDate("skssqq");
        Date skssqz = dynamicObject.getDate("skssqz");
        dynamicObject.set("drafttype", taxTypeEnum.getDraftType());
        DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject entity = entitys.addNew();
        entity.set("zsxm", taxTypeEnum.getZsxm());
        entity.set("zspm_id", dynamicObject.getLong("taxtype"));

        //查询税款所属期为申报期间的核算台账
        DynamicObjectCollection account = DraftService.queryByAccount(taxTypeEnum, orgId, dynamicObject.getLong("taxtype.id"), skssqq, skssqz);

        BigDecimal ysx = DraftService.getData("taxableitem",account);//应税项
        entity.set("ysx",ysx);
        BigDecimal jcx = DraftService.getData("deductitem",account);//扣除项
        entity.set("jcx",jcx);
        // With no ledger rows, the ratio is 1 rather than a summed rate, so the basis is just ysx
        // minus jcx.
        BigDecimal yssdl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE : DraftService.getData("taxrate",account);//无台账时取1
        entity.set("yssdl",yssdl);
        // Worked example: ysx 1000, jcx 200 and yssdl 1 give jfyj 800.00.
        BigDecimal jfyj = ysx.subtract(jcx).multiply(yssdl).setScale(2, RoundingMode.HALF_UP);//基数
        entity.set("jfyj", jfyj);
        //缴费费率
        BigDecimal flhdwse = DraftService.getFeeRate(orgId, taxTypeEnum, skssqq, skssqz);
        entity.set("flhdwse",flhdwse);
        BigDecimal sskcs = DraftService.getData("quickdeduction", account);//速算扣除数
        entity.set("sskcs",sskcs);
        // Continuing the example: rate 0.02 and sskcs 0 give ynfe 16.00.
        BigDecimal ynfe = jfyj.multiply(flhdwse).subtract(sskcs).setScale(2, RoundingMode.HALF_UP);//计费基数 * 费率 - 速算扣除数
        entity.set("ynfe",ynfe);

        BigDecimal jmfe = DraftService.getData("deductionamount", account);//减免额
        entity.set("jmfe",jmfe);
        BigDecimal yjfe = DraftService.getData("bqyjse", account);//已缴费额
        entity.set("yjfe",yjfe);
        // Continuing the example: jmfe 0 and yjfe 6 give jtynfe 10.00. A negative result is kept
        // as is.
        entity.set("jtynfe",ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));//计提应纳费额

    }



}
