/*
 * Checks each non-tax income ledger record in the save batch for a period that clashes with
 * existing ledger rows. Records missing the item, start date, end date, organization or tax office
 * are skipped. The others must first pass taxCardCheck. Only then are they compared with rows
 * queried by organization, tax office, item number and optional sub-item. Any clash raises a fatal
 * error. filterDate leaves out the record's own stored row, so saving an existing record again is
 * not reported as a clash with itself.
 */
package kd.taxc.totf.opplugin.account.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.OtherIncomeService;

/**
 * @description 非税收入申报时间交叉校验
 */
public class FssTysbAccountSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is handled on its own, so one failing record does not stop the others from
        // being checked.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");
            Date startdate = (Date) dataEntity.getValue("startdate");
            Date enddate = (Date) dataEntity.getValue("enddate");
            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            DynamicObject taxoffice = (DynamicObject) dataEntity.getValue("taxoffice");
            DynamicObject zszm = (DynamicObject) dataEntity.getValue("zszm");
            //组合值相同时，不允许日期交叉录入
            if (zspm == null || startdate == null || enddate == null || org == null || taxoffice == null) {
                // Without these five values the combination key or the period is incomplete, so no
                // check runs; the sub-item is optional and may be absent.
                continue;
            }
            Long orgId = org.getLong("id");
            Long taxofficeId = taxoffice.getLong("id");
            String zspmNumber = zspm.getString("number");
            // 征收子目
            List<Long> zszmIds = new ArrayList<>();
            // When no sub-item is chosen the list stays empty and is passed to the query as an
            // empty list.
            if (zszm != null) {
                zszmIds.add(zszm.getLong("id"));
            }
            // The overlap query runs only when the card check passed; a failed check has already
            // recorded its own error for this entity.
            boolean cardCheckResult = taxCardCheck(dataEntity);
            if (cardCheckResult) {
                DynamicObjectCollection collection = AccountServiceHelper.queryJsxzsyxsfAccount(orgId, taxofficeId, zspmNumber, zszmIds);

                if (!CollectionUtils.isEmpty(collection)) {
                    // A row counts as a clash when it has both dates, is not this record, and
                    // DateUtils.checkTimeRepeat returns false for its range against the new range.
                    List<DynamicObject> existCollection = collection.stream()
                            .filter(a -> a.getDate("startdate") != null && a.getDate("enddate") != null)
                            .filter(a -> this.filterDate(a, dynamicObject, startdate, enddate))
                            .filter(a -> {
                                return !DateUtils.checkTimeRepeat(a.getDate("startdate"), a.getDate("enddate"), startdate, enddate);
                            }).collect(Collectors.toList());
                    // A single clashing row is enough to block the save with a fatal error.
                    if (existCollection.size() > 0) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("“税务组织” “征收品目” “征收子目” “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。", "FssTysbAccountSaveOpPlugin_5", "taxc-totf"));
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Returns false after recording an error in two cases: the organization has no card rows at
     * all (fatal error), or no card row matches this record's item, sub-item and period (plain
     * error). Values are read through reference paths such as org.name and zszm_id.
     */
    private boolean taxCardCheck(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        String orgName = entity.getString("org.name");
        Long orgId = entity.getLong("org.id");
        long zspm = entity.getLong("zspm_id");
        long zszm = entity.getLong("zszm_id");
        String zszmName = entity.getString("zszm.projectname");
        Date startdate = entity.getDate("startdate");
        Date enddate = entity.getDate("enddate");
        // The card rows are looked up for the fixed item ZspmConstant.ID_CZLJCLF_ZPSM, not for the
        // item on the record.
        DynamicObjectCollection cardRowCollection = OtherIncomeService.getCardRows(orgId, Collections.singletonList(ZspmConstant.ID_CZLJCLF_ZPSM));
        if (EmptyCheckUtils.isEmpty(cardRowCollection)) {
            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "FssTysbAccountSaveOpPlugin_6", "taxc-totf"), orgName));
            return false;
        }

        // This lookup uses the record's own item, sub-item and start and end dates.
        Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspm, zszm, startdate, enddate);
        if (!cardRowOpt.isPresent()) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("征收子目“%s”不可用，请前往“基础设置”进行维护。", "FssTysbAccountSaveOpPlugin_7", "taxc-totf"), zszmName));
            return false;
        }

        return true;
    }

    /**
     * A new record (null or id 0) is compared with every row. A saved record skips its own row.
     */
    private boolean filterDate(DynamicObject existObject, DynamicObject dynamicObject, Date startdate, Date enddate) {
        // Example: a record with id 0 keeps every queried row, while a record with id 5 drops the
        // row whose id is 5 and keeps the rest.
        if (dynamicObject == null || dynamicObject.getLong("id") == 0) {
            return true;
        } else {
            return dynamicObject.getLong("id") != existObject.getLong("id");
        }
    }
}
