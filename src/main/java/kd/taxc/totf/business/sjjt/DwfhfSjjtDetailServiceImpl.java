/*
 * Fills an accrual draft for TAXTYPE_036: sets its draft type, appends one entry row with the
 * collection item and tax type, and hands the row to the shared DraftService.setDetailforCommon.
 */
package kd.taxc.totf.business.sjjt;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class DwfhfSjjtDetailServiceImpl implements TotfAccrualDetailService {

    @Override
    public void generateAccrualDetail(DynamicObject dynamicObject) {
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.TAXTYPE_036;
        Long orgId = dynamicObject.getLong("org");
        Date skssqq = dynamicObject.getDate("skssqq");
        Date skssqz = dynamicObject.getDate("skssqz");
        dynamicObject.set("drafttype", taxTypeEnum.getDraftType());
        DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection("entryentity");
        // Each call appends a new row to entryentity; existing rows are left as they are.
        DynamicObject entity = entitys.addNew();
        entity.set("zsxm", taxTypeEnum.getZsxm());
        entity.set("zspm_id", dynamicObject.getLong("taxtype"));

        // Uses the same common helper as the TAXTYPE_034 service; only the enum passed in differs.
        DraftService.setDetailforCommon(orgId,dynamicObject.getLong("taxtype.id"),skssqq,skssqz,taxTypeEnum,entity);


    }



}
