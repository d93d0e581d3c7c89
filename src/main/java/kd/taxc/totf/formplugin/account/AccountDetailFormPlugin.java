/*
 * Loads the amounts of one account serial number and tax period, grouped by rule, into editable
 * cards, and saves the user's adjustments back. afterCreateNewData picks the query helpers and the
 * rule entity from the "table_account" custom parameter. It builds one card per rule and appends a
 * manual-adjustment card last. Picking a card fills the lower list with that rule's source rows.
 * Edits keep totalamount equal to amount plus adjustamount and refresh adjustsumamount. The "save"
 * operation rewrites the period's adjustment rows and the summary record in one transaction,
 * returns the sum to the parent view and closes. For two ledger types a mappingid is kept in the
 * page cache: it is written at load and read at save and when the list is filled.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.AccountDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.account.WaterSoilCompensationServiceHelper;
import kd.taxc.totf.business.account.WhsjjsfDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.declare.TaxAccountService;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

/**
 * Listens to row selection on the card entry so that each picked card drives what the lower detail
 * list shows.
 */
public class AccountDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    private static final String TOTF_WATER_FUND = "totf_water_fund";
    private static final String TOTF_WATERFUND_DETAIL = "totf_waterfund_detail";
    /**
     * Per-instance entity names set in initialize: TABLE_ACCOUNT is the summary entity reloaded in
     * updateSummary, and TABLE_DETAIL is the entity queried for the lower list in
     * setEntryentitylist.
     */
    private String TABLE_ACCOUNT ;         //账户
    private String TABLE_DETAIL ;//账户明细
    /**
     * Adjustment entity name used only when the ledger is the water fund table; other ledgers name
     * their adjustment entity inline in beforeDoOperation.
     */
    private static String TABLIE_DETAIL_ADJUST = "totf_accountdetail_adjust";//账户明细调整

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These defaults apply when the caller passes no table names. Each form instance keeps
        // its own table names.
        TABLE_ACCOUNT = (String) customParams.getOrDefault("table_account", TOTF_WATER_FUND);//基础表
        TABLE_DETAIL = (String) customParams.getOrDefault("table_detail", TOTF_WATERFUND_DETAIL);//明细表名
        // Registering this plugin is what routes card selections to selectRowsChange.
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Parameters are cast straight to String, so a caller passing another type gets a
        // ClassCastException here.
        String serialno = (String) customParams.get("serialno");
        String orgId = (String) customParams.get("orgId");
        String mappingid = (String) customParams.get("mappingid");
        String startdate = (String) customParams.get("startdate");
        String enddate = (String) customParams.get("enddate");
        String tableaccount = (String) customParams.get("table_account");

        Long zspm = 0L;
        //可能是int 可能是 long
        Object zspmId = customParams.get("zspm");
        if (zspmId instanceof Integer) {
            zspm = Long.parseLong(zspmId.toString());
        } else {
            zspm = (Long) zspmId;
        }

        DynamicObjectCollection adjustDetails;
        DynamicObjectCollection genericObjects;
        Long zszm = null;
        String ruleEntity ;
        // Here table_account has no default, so a missing value falls to the final else branch
        // along with every unlisted table name. Each branch sets the adjustment rows, the detail
        // rows and the rule entity whose names label the cards.
        if (TOTF_WATER_FUND.equals(tableaccount)) {
            adjustDetails = AccountDetailAdjustServiceHelper.queryAdjustCollection(serialno, orgId, mappingid, startdate, enddate);
            genericObjects = WaterFundServiceHelper.queryWaterFundDetails(serialno, orgId, mappingid, startdate, enddate);
            ruleEntity = "totf_rule_waterfund";
        } else if ("totf_stbcbcf_account".equals(tableaccount)) {//水土保持
             // Only the water-soil branch reads zszm, and it expects the caller to pass a Long.
             zszm = (Long) customParams.get("zszm");
            adjustDetails = WaterSoilCompensationServiceHelper.queryAdjustCollection(orgId, startdate, enddate, zspm, zszm);
            genericObjects = WaterSoilCompensationServiceHelper.queryWaterSoilCompensationDetails(orgId, startdate, enddate, zspm, zszm);
            ruleEntity = "totf_rule_stbcbcf";
        } else if ("totf_otherincome_account".equals(tableaccount)) {
            adjustDetails = AccountServiceHelper.queryAdjustCollection("totf_ghjf_adjust",serialno, orgId, mappingid, startdate, enddate);
            genericObjects = AccountServiceHelper.queryAccountDetails("totf_ghjf_detail",serialno, orgId, mappingid, startdate, enddate);
            // The mappingid is replaced by the first detail row's value, or "0" when there are
            // none. It is cached so that beforeDoOperation and setEntryentitylist filter with the
            // same value.
            mappingid = genericObjects.isEmpty() ? "0" : genericObjects.get(0).getString("mappingid");
            getView().getPageCache().put("mappingid", mappingid);
            ruleEntity = "totf_rule_ghjf";
        } else if ("totf_jsxzsyxsf_account".equals(tableaccount)) {//城镇垃圾处理费
            adjustDetails = AccountServiceHelper.queryAdjustCollection("totf_czljclf_adjust",serialno, orgId, mappingid, startdate, enddate);
            genericObjects = AccountServiceHelper.queryAccountDetails("totf_czljclf_detail",serialno, orgId, mappingid, startdate, enddate);
            mappingid = genericObjects.isEmpty() ? "0" : genericObjects.get(0).getString("mappingid");
            getView().getPageCache().put("mappingid", mappingid);
            ruleEntity = "totf_rule_czljclf";
        } else {
            adjustDetails = WhsjjsfDetailAdjustServiceHelper.queryAdjustCollection(serialno, orgId, mappingid, startdate, enddate);
            genericObjects = WhsyjsfAccountServiceHelper.queryAccountDetails(serialno, orgId, mappingid, startdate, enddate);
            ruleEntity = "totf_rule_whsyjsf";
        }
        // With no detail rows only the manual card is created, and appendCard then receives null
        // in place of the detail collection.
        if (EmptyCheckUtils.isEmpty(genericObjects)) {
            appendCard(serialno, adjustDetails, null);
        } else {
            // Sorting by id orders the rows inside each rule group. groupingBy collects into a
            // hash map, though, so the card order follows that map's iteration and not the ids.
            Map<Long, List<DynamicObject>> map = genericObjects.stream().sorted(Comparator.comparing(d -> d.getLong("id"))).collect(Collectors.groupingBy(s -> s.getLong(RULEID)));

            // Values set between beginInit and endInit are loaded in the model's init mode rather
            // than entered as user edits, so the amount linkage in propertyChanged is not what
            // fills these cards.
            this.getModel().beginInit();
            for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
                int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
                DynamicObject detail = entry.getValue().get(0);
                Long ruleid = detail.getLong(RULEID);
                // The rule record supplies the card title and the name of its collection item.
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleid, ruleEntity);
                this.getModel().setValue(RULEID, ruleid, rowIndex);
                this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
                this.getModel().setValue("taxitem", rule.getDynamicObject("collectionitem").getString("name"), rowIndex);
                this.getModel().setValue("serialno", serialno, rowIndex);
                // Example: two rows of this rule holding 10.004 and 5.001 give amount 15.005,
                // rounded HALF_UP to 15.01. A saved adjustment row for the same rule and serial
                // supplies adjustamount and totalamount; without one they are 0 and 15.01.
                this.getModel().setValue("amount", getAmount(ruleid, entry.getValue()), rowIndex);
                this.getModel().setValue("adjustamount", getAdjustamount(ruleid, serialno, adjustDetails), rowIndex);
                this.getModel().setValue("totalamount", getTotalamount(detail, serialno, adjustDetails, entry.getValue()), rowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY_CARD);

            //载入手工录入调整金额
            appendCard(serialno, adjustDetails, genericObjects);
            // The first map entry is the same rule as card 0, so the list shown first matches the
            // card that afterBindData selects.
            Map.Entry<Long, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
            clearEntry(ENTRYENTITY_LIST);
            setEntryentitylist(first.getKey(), serialno, TABLE_DETAIL);
        }
    }

    /**
     * Sums totalamount over every card, including the manual one, to give the initial value of
     * adjustsumamount.
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal totalamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return totalamount;
    }

    /**
     * 手工录入添加
     */
    private void appendCard(String serialno, DynamicObjectCollection adjustDetails, DynamicObjectCollection genericObjects) {
        // The manual adjustment is stored with ruleid 0 and the same serialno; only the first such
        // row is used.
        Optional<DynamicObject> optional = adjustDetails.stream().filter(s -> Objects.equals(s.getLong(RULEID), 0L)
                && s.getString("serialno").equals(serialno)).findFirst();
        // When no saved manual row exists the card starts with all three amounts at zero.
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额", "AccountDetailFormPlugin_0", "taxc-totf", new Object[0]), rowIndex);
        this.getModel().setValue("serialno", serialno, rowIndex);
        this.getModel().setValue("amount", BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);
        // sumamount is computed from the raw detail rows, while adjustsumamount comes from the
        // card totals, so the two differ by exactly the adjustments.
        BigDecimal sumamount = WaterFundHelper.calcSumAmountByGroup(genericObjects);
        this.getModel().setValue("sumamount", sumamount);
        this.getModel().setValue("adjustsumamount", calcAdjustsumamount());
    }

    /**
     * A saved adjustment row overrides the computed total. For example, detail amount 100.00 with
     * a saved total of 120.00 shows 120.00, and with no saved row the total is 100.00.
     */
    private BigDecimal getTotalamount(DynamicObject detail, String serialno, DynamicObjectCollection adjustDetails, List<DynamicObject> genericObjects) {
        Long ruleid = detail.getLong(RULEID);
        Optional<DynamicObject> optional = adjustDetails.stream().filter(s -> Objects.equals(s.getLong(RULEID), ruleid) && s.getString("serialno").equals(serialno)).findFirst();
        BigDecimal result;
        if (optional.isPresent()) {
            result = optional.get().getBigDecimal("totalamount");
        } else {
            result = getAmount(ruleid, genericObjects);
        }
        return result;
    }

    /**
     * Returns the saved adjustment for the rule and serial, or zero when nothing has been saved
     * for them.
     */
    private BigDecimal getAdjustamount(Long ruleid, String serialno, DynamicObjectCollection adjustDetails) {
        Optional<DynamicObject> optional = adjustDetails.stream().filter(s -> Objects.equals(s.getLong(RULEID), ruleid) && s.getString("serialno").equals(serialno)).findFirst();
        if (optional.isPresent()) {
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Filters by rule again even though the caller passes one group, so a mixed list is also
     * summed correctly per rule. The result is rounded HALF_UP to two decimals.
     */
    private BigDecimal getAmount(Long ruleid, List<DynamicObject> genericObjects) {
        BigDecimal sum = genericObjects.stream().filter(s -> Objects.equals(s.getLong(RULEID), ruleid)).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index picks the card whose
        // fields are recalculated.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // Editing adjustamount derives totalamount, and editing totalamount derives
            // adjustamount, from the same row's amount. If the derived set raises its own change,
            // the reverse formula yields the unchanged value. For example, amount 100 with adjust
            // 20 gives total 120, and 120 minus 100 gives back 20, so the pair settles.
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Any of the three amount fields, otheradjustamount included, triggers a full
            // recomputation of the sum over all cards.
            refreshAdjustSumAmount();
        } else if ("adjustsumamount".equals(name)) {
            // This check runs only when the caller passes mustPositiveInt as true. It only shows
            // tips and never blocks the value. For example, 12.50 leaves remainder 0.50 and is
            // flagged, -3 is flagged as negative, and 0 or 12 pass.
            Boolean mustPositiveInteger = (Boolean) getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            if (mustPositiveInteger != null && mustPositiveInteger) {
                String notPositiveIntMsg = (String) getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                } else {
                    // A success tip with an empty message replaces any earlier warning shown on
                    // the adjustamount field.
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", "");
                    tip.setSuccess(true);
                    getView().showFieldTip(tip);
                }
            }
        }
    }

    /**
     * 更新计税金额总计
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Donothing operation with key "save" is handled; every other operation passes
        // through untouched.
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = (String) customParams.get("orgId");
            String mappingid = (String) customParams.get("mappingid");
            // Unlike afterCreateNewData, a missing table_account defaults to the water fund table
            // here.
            String tableaccount = (String) customParams.getOrDefault("table_account", TOTF_WATER_FUND);
            Date skssqq = DateUtils.stringToDate((String) customParams.get("startdate"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("enddate"));
            Long zszm = (Long) customParams.getOrDefault("zszm",0L);
            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();
            String entityname ;
            // The adjustment entity is chosen to mirror the tables afterCreateNewData read from.
            // Two ledger types take their mappingid from the page cache written at load.
            if( tableaccount.equals(TOTF_WATER_FUND)){
                entityname = TABLIE_DETAIL_ADJUST;
            }else if( tableaccount.equals("totf_otherincome_account") ){
                entityname = "totf_ghjf_adjust";
                mappingid = (String) getView().getPageCache().get("mappingid");
            } else if ( tableaccount.equals("totf_jsxzsyxsf_account") ){
                entityname = "totf_czljclf_adjust";
                mappingid = (String) getView().getPageCache().get("mappingid");
            } else if ( tableaccount.equals("totf_stbcbcf_account") ){
                entityname = "totf_adjust_detail";
                // The mappingid falls back to "0" because deleteDetailAdjust parses it with
                // Long.valueOf, which rejects null.
                mappingid = mappingid == null ? "0" : mappingid;
            } else {
                entityname = "totf_whsydetail_adjust";
            }
            if (!CollectionUtils.isEmpty(entryentitycard)) {
                // Every card was given the same serialno at load, so the first card's value
                // identifies the whole set.
                String serialno = entryentitycard.get(0).getString("serialno");
                BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
                // A negative sum stops the save and returns before close, leaving the dialog open
                // for correction. Zero is accepted.
                if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
                    getView().showErrorNotification(ResManager.loadKDString("计税金额或件数不可为负数，请修改。", "AccountDetailFormPlugin_1", "taxc-totf", new Object[0]));
                    return;
                }
                // TX.required joins or opens a transaction. Any throwable marks it for rollback
                // and is rethrown wrapped, so the delete, the summary update and the new rows are
                // undone together.
                try (TXHandle h = TX.required()) {
                    try {
                        // Delete-then-insert replaces the period's earlier adjustment rows, so
                        // saving twice never leaves duplicate rows per rule.
                        deleteDetailAdjust(serialno, orgid, mappingid, skssqq, skssqz, entityname);
                        for (DynamicObject dynamicObject : entryentitycard) {
                            // One adjustment row is written per card. The manual card is stored
                            // with ruleid 0, which is how appendCard finds it on the next load.
                            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityname);
                            object.set(RULEID, dynamicObject.getLong(RULEID));
                            object.set("serialno", dynamicObject.getString("serialno"));
                            object.set("titlename", dynamicObject.getString("titlename"));
                            object.set("taxitem", dynamicObject.getString("taxitem"));
                            object.set("amount", dynamicObject.getBigDecimal("amount"));
                            object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                            object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
                            object.set(ORG, orgid);
                            object.set("mappingid", mappingid);
                            object.set("skssqq", skssqq);
                            object.set("skssqz", skssqz);
                            // zszm is written only when the target entity defines that property,
                            // since the same loop serves every ledger type.
                            if (object.containsProperty("zszm")) {
                                object.set("zszm", zszm);
                            }
                            datas.add(object);
                        }
                        Map<String, Object> returnData = new HashMap<>();
                        returnData.put("adjustsumamount", adjustsumamount);
                        this.getView().returnDataToParent(returnData);
                        // updateSummary runs after the delete and before the new rows are saved.
                        // Any adjustment query it makes inside this transaction therefore sees the
                        // period's rows already removed.
                        updateSummary(serialno, orgid, mappingid, adjustsumamount, customParams.get("pkid"), tableaccount);
                        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                    } catch (Throwable t) {
                        h.markRollback();
                        throw new RuntimeException(t);
                    }
                }
            }
            // The dialog closes after a successful save, and also when the card entry is empty.
            this.getView().close();
        }
    }

    /**
     * 调整金额修改后更新汇总表
     */
    private void updateSummary(String serialno, String orgid, String mappingid, BigDecimal adjustsumamount, Object billid, String tableaccount) {
        // The summary record is loaded by the "pkid" parameter from TABLE_ACCOUNT. When no record
        // exists, nothing is updated and the save still goes ahead.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(billid, TABLE_ACCOUNT);
        if (object != null) {
            if (tableaccount.equals(TOTF_WATER_FUND)) {
                //计算流水合计金额
                BigDecimal amountWithoutOrg = WaterFundServiceHelper.calcWaterFundDetailAmountsWithoutOrg(serialno, orgid, mappingid);
                //流水调整金额
                BigDecimal adjustAmountWithoutOrg = AccountDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg(serialno, orgid, mappingid);
                // The dialog total is combined with the two amounts the helpers return for the
                // same serial and mapping, then rounded HALF_UP. A combined 150.005, for example,
                // becomes 150.01.
                BigDecimal taxableitem = BigDecimalUtil.addObjects(adjustsumamount, amountWithoutOrg, adjustAmountWithoutOrg).setScale(2, BigDecimal.ROUND_HALF_UP);
                WaterFundHelper.calculateAmounts(object, taxableitem);
                SaveServiceHelper.save(new DynamicObject[]{object});
            } else if (tableaccount.equals("totf_otherincome_account")) {
                BigDecimal amountWithoutOrg = AccountServiceHelper.calcAccountDetailAmountsWithoutOrg("totf_ghjf_detail",serialno, orgid, mappingid);
                //流水调整金额
                BigDecimal adjustAmountWithoutOrg = AccountServiceHelper.calcAdjustAmountWithoutOrg("totf_ghjf_adjust",serialno, orgid, mappingid);
                BigDecimal taxableitem = BigDecimalUtil.addObjects(adjustsumamount, amountWithoutOrg, adjustAmountWithoutOrg).setScale(2, BigDecimal.ROUND_HALF_UP);
                TaxAccountService.calculateAmounts(object, taxableitem);
                SaveServiceHelper.save(new DynamicObject[]{object});
            } else if (tableaccount.equals("totf_jsxzsyxsf_account")) {
                BigDecimal amountWithoutOrg = AccountServiceHelper.calcAccountDetailAmountsWithoutOrg("totf_czljclf_detail",serialno, orgid, mappingid);
                //流水调整金额
                BigDecimal adjustAmountWithoutOrg = AccountServiceHelper.calcAdjustAmountWithoutOrg("totf_czljclf_adjust",serialno, orgid, mappingid);
                BigDecimal taxableitem = BigDecimalUtil.addObjects(adjustsumamount, amountWithoutOrg, adjustAmountWithoutOrg).setScale(2, BigDecimal.ROUND_HALF_UP);
                TaxAccountService.calculateAmounts(object, taxableitem);
                SaveServiceHelper.save(new DynamicObject[]{object});
            } else if (tableaccount.equals("totf_stbcbcf_account")) {
                // The water-soil dialog shows every detail and adjustment of the ledger, so its
                // total is the ledger's fee base.
                object.set("yjfjs", adjustsumamount.setScale(2, BigDecimal.ROUND_HALF_UP));
                SaveServiceHelper.save(new DynamicObject[]{object});
            } else {
                //计算流水合计金额
                BigDecimal amountWithoutOrg = WhsyjsfAccountServiceHelper.calcAccountDetailAmountsWithoutOrg(serialno, orgid, mappingid);
                //流水调整金额
                BigDecimal adjustAmountWithoutOrg = WhsjjsfDetailAdjustServiceHelper.calcAdjustAmountWithoutOrg(serialno, orgid, mappingid);
                BigDecimal taxableitem = BigDecimalUtil.addObjects(adjustsumamount, amountWithoutOrg, adjustAmountWithoutOrg).setScale(2, BigDecimal.ROUND_HALF_UP);
                WhsyjsfAccountHelper.calculateAmounts(object, taxableitem);
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
    }

    /**
     * The rows to delete are matched by exact period start and end dates, org, mapping and serial.
     * Both ids are parsed with Long.valueOf, so a non-numeric value throws inside the save
     * transaction and rolls it back.
     */
    private void deleteDetailAdjust(String serialno, String orgId, String mappingid, Date skssqq, Date skssqz, String entityname) {
        DeleteServiceHelper.delete(entityname, new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter(ORG, "=", Long.valueOf(orgId))).and(new QFilter("mappingid", "=", Long.valueOf(mappingid))).and(new QFilter("serialno", "=", serialno))});
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        List<Integer> rows = evt.getNewRows();
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // A selection with no rows leaves the current list as it is.
        if (rows.isEmpty()) {
            return;
        }
        //录入调整
        if (entryentitycard.size() - 1 == rows.get(0)) {
            return;
        }
        clearEntry(ENTRYENTITY_LIST);
        // Values are read without a row index, so they come from the card entry model's current
        // row, the card just selected.
        Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
        String serialno = (String) cardEntry.getModel().getValue("serialno");
        // A ruleid of 0 or an empty serial leaves the list cleared and empty.
        if (ruleid != 0 && StringUtil.isNotEmpty(serialno)) {
            setEntryentitylist(ruleid, serialno, TABLE_DETAIL);
        }
    }

    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    private void setEntryentitylist(Long ruleid, String serialno, String entryname) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter qFilter;
        QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);
        Object orgid = customParams.get("orgId");
        // The org id arrives as a string and is parsed to a long, so a missing orgId fails here.
        QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("startdate"));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("enddate"));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);

        QFilter entrytypeFilter;
        QFilter[] filters;
        // Water-soil detail rows are filtered only by org, period and rule. Every ledger-row
        // serial of that rule is listed, with no mapping filter.
        if( ! "totf_stbcbcf_detail".equals(entryname) ){
            String mappingid = (String) customParams.get("mappingid");
            // These two detail tables use the mappingid cached at load, which may be "0" when the
            // ledger had no details.
            if("totf_ghjf_detail".equals(entryname) || "totf_czljclf_detail".equals(entryname) ){//使用页面缓存中的mappingid
                mappingid = (String) getView().getPageCache().get("mappingid");
            }
            // Other detail tables are further narrowed to the card's serial through
            // taxaccountserialno and to the parsed mappingid.
            qFilter = new QFilter("mappingid", "=", Long.parseLong(mappingid));
            entrytypeFilter  = new QFilter("taxaccountserialno","=",serialno);
            filters = new QFilter[]{orgFilter, startFilter, endFilter, qFilter, ruleFilter,entrytypeFilter};
        }else{
          filters = new QFilter[]{orgFilter, startFilter, endFilter, ruleFilter};
        }
        String selectProperties = "skssqq,skssqz,absolute,bizname,table,datatype,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,taxaccountserialno";
        DynamicObjectCollection collection = QueryServiceHelper.query(entryname,
                selectProperties,
                filters);
        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", formatPeriod(object.getDate(SKSSQQ), object.getDate(SKSSQZ)), rowIndex);
            this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("datatype", object.getString("datatype"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            // The list's fetchamount column is filled from the detail row's amount field.
            this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
            this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
            // The filter condition is written to both the shown field and its _tag companion.
            this.getModel().setValue("filtercondition_tag", object.get("filtercondition"), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_LIST);
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // Selecting card 0 and firing selectRowsChanged lets the selection listener fill the list
        // for the first card. When card 0 is the manual card it is also the last card, and the
        // list stays empty.
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbBillStatus = (String) customParams.get("sbbBillStatus");
        // A missing hasModifyPerm counts as permitted. The cast unboxes the Boolean, so a
        // non-Boolean value throws.
        boolean hasModifyPerm = (boolean) customParams.getOrDefault("hasModifyPerm", true);
        // Bill status "B" or "C", or lacking permission, disables the content panel and both
        // buttons, making the dialog read-only.
        if ("B".equals(sbbBillStatus) || "C".equals(sbbBillStatus) || !hasModifyPerm) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btncancel"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
        }
        if (!hasModifyPerm) {
            getView().showTipNotification(ResManager.loadKDString("没有当前台账的修改权限，不能修改数据。", "AccountDetailFormPlugin_3", "taxc-totf", new Object[0]));
        }
    }

    /**
     * 格式化所属期，如 2024年1-4月
     */
    private String formatPeriod(Date start, Date end) {
        // Only the start date's year is used. Start month 1 and end month 4 fill the pattern with
        // that year, 1 and 4.
        int year = DateUtils.getYearOfDate(start);
        int startMonth = DateUtils.getMonthOfDate(start);
        int endMonth = DateUtils.getMonthOfDate(end);
        // Only months are compared, so the single-month format of the start date is used whenever
        // both dates share a month number.
        if (startMonth == endMonth) {
            return DateUtils.format(start, DateUtils.YYYYMM_CHINESE);
        }
        return String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "AccountDetailFormPlugin_2", "taxc-totf", new Object[0]), year, startMonth, endMonth);
    }
}
