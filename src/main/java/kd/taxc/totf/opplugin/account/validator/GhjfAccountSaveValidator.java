/*
 * Runs the card check on every record in the batch and records errors without stopping the loop.
 * Card rows are looked up by the record's own item id, and there is no period overlap check.
 */
package kd.taxc.totf.opplugin.account.validator;

import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.totf.business.account.OtherIncomeService;

public class GhjfAccountSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The boolean result is not used; only the error messages added inside block the
            // operation.
            taxCardCheck(dataEntity);
        }
    }

    private boolean taxCardCheck(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        String orgName = entity.getString("org.name");
        Long orgId = entity.getLong("org.id");
        long zspm = entity.getLong("zspm_id");
        long zszm = entity.getLong("zszm_id");
        String zszmName = entity.getString("zszm.projectname");
        Date startdate = entity.getDate("startdate");
        Date enddate = entity.getDate("enddate");
        // Gives a fatal error when the organization has no card rows for this record's item; the
        // sub-item check below is then skipped.
        DynamicObjectCollection cardRowCollection = OtherIncomeService.getCardRows(orgId, Collections.singletonList(zspm));
        if (EmptyCheckUtils.isEmpty(cardRowCollection)) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "TysbAccountSaveOpPlugin_7", "taxc-totf"), orgName));
            return false;
        }

        Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspm, zszm, startdate, enddate);
        if (!cardRowOpt.isPresent()) {
            // A null sub-item name is shown as an empty string; String.format would otherwise
            // print the word null.
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("征收子目“%s”不可用，请前往“基础设置”进行维护。", "TysbAccountSaveOpPlugin_8", "taxc-totf"), zszmName == null ? "" : zszmName));
            return false;
        }
        return true;
    }
}
