/*
 * Fills an accrual draft for TAXTYPE_024 with one entry row. The fee basis comes from
 * WaterFundAccrualDataService.doCalcDetails and the rate from DraftService.getFeeRate. The
 * deduction, relief, paid amount and deduction count are fixed at 0 and the collection ratio at 1,
 * so the accrued amount reduces to the basis times the rate, rounded to 2 decimals.
 */
package kd.taxc.totf.business.sjjt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.engine.impl.WaterFundAccrualDataService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class SljjSjjtDetailServiceImpl implements TotfAccrualDetailService {

    @Override
    public void generateAccrualDetail(DynamicObject dynamicObject) {
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.TAXTYPE_024;
        Long orgId = dynamicObject.getLong("org");
        Date skssqq = dynamicObject.getDate("skssqq");
        Date skssqz = dynamicObject.getDate("skssqz");
        dynamicObject.set("drafttype", taxTypeEnum.getDraftType());
        DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject entity = entitys.addNew();
        entity.set("zsxm", taxTypeEnum.getZsxm());
        entity.set("zspm_id", dynamicObject.getLong("taxtype"));
        // The row's id is assigned here, before the calculation, and the same value is passed to
        // doCalcDetails along with the org and period.
        long id = DBUtils.getLongId(null);
        entity.set("id", id);
        BigDecimal yjfjs = WaterFundAccrualDataService.doCalcDetails(orgId, skssqq, skssqz, id);
        entity.set("yjfjs", yjfjs);
        BigDecimal jcx = BigDecimal.ZERO;
        entity.set("jcx",jcx);
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, RoundingMode.HALF_UP);//基数
        entity.set("jfyj", jfyj);
        //缴费费率
        BigDecimal zsbz = DraftService.getFeeRate(orgId, taxTypeEnum, skssqq, skssqz);
        entity.set("zsbz",zsbz);
        //扣除数
        BigDecimal kcs = BigDecimal.ZERO;
        entity.set("kcs",kcs);
        //征收比例
        BigDecimal zsbl = BigDecimal.ONE;
        entity.set("zsbl",zsbl);
        // Worked example: yjfjs 5000 and zsbz 0.001 give jfyj 5000.00 and ynfe 5.00. With the zero
        // relief and paid amounts, jtynfe is also 5.00.
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, RoundingMode.HALF_UP);//(计费基数 * 费率 - 扣除数) * 征收比例
        entity.set("ynfe",ynfe);

        BigDecimal jmfe = BigDecimal.ZERO;//减免额
        entity.set("jmfe",jmfe);
        BigDecimal yjfe = BigDecimal.ZERO;//已缴费额
        entity.set("yjfe",yjfe);
        entity.set("jtynfe",ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));//计提应纳费额

    }
}
