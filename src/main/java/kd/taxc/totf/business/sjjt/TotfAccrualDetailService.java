/*
 * Contract for filling an accrual draft's entry rows for one tax type, with the draft changed in
 * place.
 */
package kd.taxc.totf.business.sjjt;

import kd.bos.dataentity.entity.DynamicObject;

public interface TotfAccrualDetailService {
    /**
     * 生成税金计提数据
     */
    void generateAccrualDetail(DynamicObject dynamicObject) ;


}
