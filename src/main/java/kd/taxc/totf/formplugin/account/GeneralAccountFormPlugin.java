/*
 * Drives the entry form for one tax account record. It fills defaults when a new record opens,
 * narrows the lookup lists of dependent fields, and keeps those fields consistent while the user
 * edits. On creation it picks a permitted organization, then fills the tax office, the first card
 * row's tax type, item, sub-item, period and rate, and finally start and end dates derived from
 * that period. Edits cascade down the chain tax type → item (zspm) → sub-item (zszm), clearing or
 * re-reading lower fields from the org's card rows. Date edits are checked against a matching card
 * row. Records are marked "hand" when created or copied and "import" when imported.
 */
package kd.taxc.totf.formplugin.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;

/**
 * Serves as both form plugin and F7 listener, so one beforeF7Select handles every registered
 * lookup field by its property name.
 */
public class GeneralAccountFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    public static final String ORG = "org";
    public static final String TAXOFFICE = "taxoffice";
    public static final String TAXTYPE = "taxtype";
    public static final String ZSPM = "zspm";
    public static final String ZSZM = "zszm";
    public static final String PAYPERIOD = "payperiod";
    private static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String RATE = "rate";
    public static final String TAXDEDUCTION = "taxdeduction";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Six fields are registered, but beforeF7Select has no branch for org or taxoffice, so
        // those two lookups open without an added filter.
        BasedataEdit org = this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxoffice = this.getView().getControl(TAXOFFICE);
        taxoffice.addBeforeF7SelectListener(this);
        BasedataEdit taxtype = this.getView().getControl(TAXTYPE);
        taxtype.addBeforeF7SelectListener(this);
        BasedataEdit zspm = this.getView().getControl(ZSPM);
        zspm.addBeforeF7SelectListener(this);
        BasedataEdit zszm = this.getView().getControl(ZSZM);
        zszm.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getView().getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model initialized through the web API skips all defaulting, including the "sourcedata"
        // mark at the end of this method.
        Object isFromWebApi = this.getModel().getContextVariable("MODEL_INIT_BY_WEBAPI");
        if (Boolean.TRUE.equals(isFromWebApi)) {
            return;
        }

        // When the main org is being switched, the org is already in the model and only its
        // dependent fields are refilled. Otherwise a default org is chosen from the orgs the user
        // holds the given permission on, starting from the request's current org.
        String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
        if (!"true".equals(isChangingMainOrg)) {
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47156aff000000ac");
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
            // A null id means no usable org was found, which is reported in the else branch below.
            if (orgid != null) {
                TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid);
                // The org is written to the model only if it is a taxpayer main entity; otherwise
                // the form stays without an org and only an error is shown.
                if (existByOrgId.getData()) {
                    this.getModel().setValue(ORG, orgid);
                    this.initData(orgid);
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前税务组织纳税主体信息不可用，请前往“基础设置”进行配置或联系管理员。", "GeneralAccountFormPlugin_0", "taxc-totf", new Object[0])
                        );
                }
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("当前没有可用的税务组织，请前往“基础设置”进行配置或联系管理员。", "GeneralAccountFormPlugin_1", "taxc-totf", new Object[0])
                );
            }
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                this.initData(org.getLong("id"));
            }

        }
        // Mark the record as hand-entered; afterCopyData does the same, while initImportData marks
        // imported rows "import".
        this.getModel().setValue("sourcedata", "hand");
    }

    /**
     * Order matters: setDefaultField writes payperiod, which is then read back here to derive the
     * default start and end dates. setTaxoffice does not depend on the other two steps.
     */
    private void initData(Long orgid) {
        this.setTaxoffice(orgid);
        this.setDefaultField(orgid);
        String payperiod = (String) this.getModel().getValue(PAYPERIOD);
        this.setDefaultPeriod(payperiod);
    }

    private void setDefaultPeriod(String payperiod) {
        // A blank period leaves both dates as they are. Otherwise the service returns the start
        // and end for the "last" period of this type relative to the current date, and both are
        // written.
        if (StringUtil.isNotBlank(payperiod)) {
            Map<String, Date> last = OtherIncomeService.getStartOrEndByType(payperiod, "last", new Date());
            Date startdate = last.get("startdate");
            Date enddate = last.get("enddate");
            this.getModel().setValue(GeneralAccountFormPlugin.STARTDATE, startdate);
            this.getModel().setValue(GeneralAccountFormPlugin.ENDDATE, enddate);
        }
    }

    private void setDefaultField(Long orgid) {
        // Only the first card row of the org, over all items from getZspmList, supplies the
        // defaults. When there are no rows, all five fields stay unset.
        DynamicObjectCollection rows = OtherIncomeService.getCardRows(orgid, OtherIncomeServiceHelper.getZspmList());
        if (CollectionUtils.isNotEmpty(rows)) {
            DynamicObject row = rows.get(0);
            if (row != null) {
                this.getModel().setValue(TAXTYPE, row.getLong("collectrate.taxtype.id"));
                this.getModel().setValue(ZSPM, row.getLong("collectrate.id"));
                this.getModel().setValue(ZSZM, row.getLong("collectitem.id"));
                this.getModel().setValue(PAYPERIOD, row.get("taxperiod"));
                this.getModel().setValue(RATE, row.get("amountrate"));
            }
        }
    }

    // 根据征收品目和征收子目更新纳税期限和税率
    private void setPayperiodAndRate() {
        // A missing org, item or sub-item falls back to id 0. With zszmId 0, the filter below
        // keeps only card rows whose sub-item id is also 0.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Long orgId = org != null ? org.getLong("id") : 0L;
        DynamicObject zspm = (DynamicObject) this.getModel().getValue(ZSPM);
        Long zspmId = zspm != null ? zspm.getLong("id") : 0L;
        DynamicObject zszm = (DynamicObject) this.getModel().getValue(ZSZM);
        Long zszmId = zszm != null ? zszm.getLong("id") : 0L;
        DynamicObjectCollection rows = OtherIncomeService.getCardRows(orgId, Collections.singletonList(zspmId));
        if (CollectionUtils.isNotEmpty(rows)) {
            // The first card row whose sub-item matches the chosen one supplies period and rate.
            // With no match, both fields keep their previous values.
            Optional<DynamicObject> row = rows.stream().filter(s -> s.getLong("collectitem.id") == zszmId.longValue()).findFirst();
            if (row.isPresent()) {
                this.getModel().setValue(PAYPERIOD, row.get().get("taxperiod"));
                this.getModel().setValue(RATE, row.get().get("amountrate"));
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record counts as hand-entered, whatever the source record's mark was.
        this.getModel().setValue("sourcedata", "hand");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The org is read once here and reused by the tax type and sub-item branches, both of
        // which cancel the lookup when it is empty.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (TAXTYPE.equals(name)) {
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "GeneralAccountFormPlugin_2", "taxc-totf", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection rows = OtherIncomeService.getCardRows(org.getLong("id"), OtherIncomeServiceHelper.getZspmList());
            // The list starts empty, so an org without card rows offers only the ids from
            // getIdForMatchQtsfFsstysbb.
            List<Long> taxtypeIds = new ArrayList<Long>();
            if (CollectionUtils.isNotEmpty(rows)) {
                // Tax type choices are the tax types of the org's card rows across all items from
                // getZspmList.
                taxtypeIds = rows.stream().map(s -> s.getLong("collectrate.taxtype.id")).collect(Collectors.toList());
            }
            List<Long> matchQtsfFsstysbbId = OtherIncomeServiceHelper.getIdForMatchQtsfFsstysbb("taxtype.id");
            taxtypeIds.addAll(matchQtsfFsstysbbId);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", taxtypeIds));
        } else if (ZSPM.equals(name)) {
            DynamicObject taxtype = (DynamicObject) this.getModel().getValue(TAXTYPE);
            if (taxtype == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“征收项目”。", "GeneralAccountFormPlugin_4", "taxc-totf", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Items are limited to those under the chosen tax type.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("taxtype.id", "in", taxtype.getLong("id")));
        } else if (ZSZM.equals(name)) {
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "GeneralAccountFormPlugin_2", "taxc-totf", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject zspm = (DynamicObject) this.getModel().getValue(ZSPM);
            if (zspm == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“征收品目”。", "GeneralAccountFormPlugin_5", "taxc-totf", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Sub-items are limited to those on the org's card rows for the chosen item.
            DynamicObjectCollection rows = OtherIncomeService.getCardRows(org.getLong("id"), Collections.singletonList(zspm.getLong("id")));
            List<Long> zszmIds = new ArrayList<Long>();
            if (CollectionUtils.isNotEmpty(rows)) {
                zszmIds = rows.stream().map(s -> s.getLong("collectitem.id")).collect(Collectors.toList());
            }
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", zszmIds));
        } else if (TAXDEDUCTION.equals(name)) {
            // Deductions are limited to the chosen tax type's category. When no type is chosen,
            // they are limited to category id 0.
            DynamicObject taxtype = (DynamicObject) this.getModel().getValue(TAXTYPE);
            if (taxtype != null) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("taxcategory.id", "=", taxtype.getLong("id")));
            } else {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("taxcategory.id", "=", 0L));
            }
            Date startDate = (Date) this.getModel().getValue(GeneralAccountFormPlugin.STARTDATE);
            Date endDate = (Date) this.getModel().getValue(GeneralAccountFormPlugin.ENDDATE);
            // A deduction must be valid over the whole period: it starts on or before the period
            // start and has no end or ends on or after the period end. For a period of Mar 1–Mar
            // 31, a deduction running from Jan 1 with no end qualifies, but one ending Mar 15 does
            // not. Without both dates the lookup is cancelled.
            if (startDate != null && endDate != null) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("startdate", "<=", startDate));
                beforeF7SelectEvent
                        .addCustomQFilter(new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", endDate)));
            } else {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先填写”费款所属期“。", "GeneralAccountFormPlugin_6", "taxc-totf", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is used; its new value drives the date branch
        // below.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        if (TAXTYPE.equals(name)) {
            // Changing the tax type invalidates both lower levels of the chain.
            this.getModel().setValue(ZSPM, null);
            this.getModel().setValue(ZSZM, null);
        } else if (ZSPM.equals(name)) {
            // The sub-item is cleared before setPayperiodAndRate runs, so that lookup uses
            // sub-item id 0. The dates are then re-derived from the resulting period.
            this.getModel().setValue(ZSZM, null);
            this.setPayperiodAndRate();
            String payperiod = (String) this.getModel().getValue(PAYPERIOD);
            this.setDefaultPeriod(payperiod);
        } else if (ZSZM.equals(name)) {
            this.setPayperiodAndRate();
            String payperiod = (String) this.getModel().getValue(PAYPERIOD);
            this.setDefaultPeriod(payperiod);
        } else if (GeneralAccountFormPlugin.STARTDATE.equals(name) || GeneralAccountFormPlugin.ENDDATE.equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "GeneralAccountFormPlugin_2", "taxc-totf", new Object[0]));
                this.getModel().setValue(name, null);
                return;
            }
            DynamicObject taxtype = (DynamicObject) this.getModel().getValue(TAXTYPE);
            if (taxtype == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“征收项目”。", "GeneralAccountFormPlugin_4", "taxc-totf", new Object[0]));
                this.getModel().setValue(name, null);
                return;
            }
            DynamicObject zspm = (DynamicObject) this.getModel().getValue(ZSPM);
            if (zspm == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“征收品目”。", "GeneralAccountFormPlugin_5", "taxc-totf", new Object[0]));
                this.getModel().setValue(name, null);
                return;
            }
            Date newValue = (Date) changeData.getNewValue();
            DynamicObject zszm = (DynamicObject) this.getModel().getValue(ZSZM);
            // The sub-item is optional here; 0 stands for none.
            long zszmId = zszm == null ? 0 : zszm.getLong("id");
            // Clearing a date gives a null new value, which skips the card lookup.
            if (newValue != null && org != null && zspm != null) {
                this.changeFromTaxCard(newValue, org.getLong("id"), zspm, zszmId);
            }
        }
    }

    // 纳税期限选择日期后纳税期起止日期从计提卡片对应设置参数中选中默认值功能
    private void changeFromTaxCard(Date newValue, Long orgId, DynamicObject zspm, long zszmId) {
        // 根据选择的征收品目 查询 计提卡片 中的 纳税期限 相关信息
        if (zspm != null) {
            // The picked date is turned into period bounds according to payperiod. For the "count"
            // type, both bounds are the picked date itself.
            String payperiod = (String) this.getModel().getValue(PAYPERIOD);
            Map<String, Date> skssqzMap = DateUtils.getPeriodByTaxLimit(newValue, payperiod);
            if ("count".equals(payperiod)) {
                skssqzMap.put("startDate", newValue);
                skssqzMap.put("endDate", newValue);
            }
            if (EmptyCheckUtils.isNotEmpty(skssqzMap)) {
                // A card row must exist for this org, item and sub-item over the computed bounds.
                Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspm.getLong("id"), zszmId, skssqzMap.get("startDate"), skssqzMap.get("endDate"));
                // 如果计提卡片能找到征收品目和征收子目 才会去更改起止日期
                if (cardRowOpt.isPresent()) {
                    // With a match, both dates are overwritten with the full period bounds, so
                    // picking any day inside a period snaps the dates to that period.
                    this.getModel().setValue(GeneralAccountFormPlugin.STARTDATE, skssqzMap.get("startDate"));
                    this.getModel().setValue(GeneralAccountFormPlugin.ENDDATE, skssqzMap.get("endDate"));
                } else {
                    String zspmName = zspm.getString("name");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税期不存在有效的“征收品目：%s”，请前往“基础设置”进行维护。", "GeneralAccountFormPlugin_3", "taxc-totf", new Object[0]), zspmName));
                    // With no match, an error names the item and both dates are cleared, not just
                    // the one that was edited.
                    this.getModel().setValue(GeneralAccountFormPlugin.STARTDATE, null);
                    this.getModel().setValue(GeneralAccountFormPlugin.ENDDATE, null);
                }
            }
        }

    }

    private void setTaxoffice(Long orgid) {
        // 主体信息中根据orgid获取对应的税局-----------获取纳税主体信息中的参数
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        // 当前存在纳税主体信息数据，且存在征管单位信息
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue(TAXOFFICE, result.getData().get(0));
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Every imported row is marked "import" before it reaches the model, unlike the "hand"
        // mark set on creation and copy.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            sourceData.put("sourcedata", "import");
        }
    }

}
