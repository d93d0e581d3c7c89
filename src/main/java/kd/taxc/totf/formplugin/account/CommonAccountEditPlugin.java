/*
 * Base edit-form plugin for tax account bills that resolves the tax organisation on new data,
 * keeps the period and its collection settings in line as the user edits, and validates the bill
 * before save. On new data it marks the bill as hand-entered and picks the organisation from a
 * passed SELECT_ORG_ID, the user's default organisation or a "newOrgValue" context variable. It
 * then fills the tax office and, when one collection item fits, the ZSPM field, showing an error
 * notification on missing setup or zero-declaration parameters. Start or end date edits snap the
 * period to the card row's tax period and refresh payperiod and, for two entity names, zszm.
 * Before save it stops at the first failed check by throwing KDBizException or cancelling the
 * operation. Subclasses supply the ZSPM ids, default-property filling, an optional tax-deduction
 * filter and whether the tax-limit and overlap checks run.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;

public abstract class CommonAccountEditPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {
    /**
     * Model field keys shared by the event handlers and save checks below.
     */
    public static final String ORG = "org";
    public static final String TAXOFFICE = "taxoffice";
    public static final String ZSPM = "zspm";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String ZSXM = "zsxm";
    public static final String TAXDEDUCTION = "taxdeduction";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the org and taxdeduction lookups go through beforeF7Select, but only taxdeduction
        // gets extra filters there.
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Marks the bill as entered by hand; afterCopyData sets the same value so copies are also
        // hand-entered.
        this.getModel().setValue("sourcedata", "hand");
        // The context variable is compared with the string "true", so a missing variable takes the
        // normal branch through doSetTaxOrg.
        String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
        // Stays 0 when no organisation can be resolved, and 0 is then passed to the taxpayer
        // check.
        Long orgId = 0L;
        if(!Boolean.TRUE.toString().equals(isChangingMainOrg)){
            Object selectOrgId =  this.getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
            this.doSetTaxOrg(selectOrgId,RequestContext.get().getOrgId());
            // Read back from the model because doSetTaxOrg may leave the org empty when neither a
            // passed id nor a default exists.
            orgId= Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        }else{
            String newOrgValue = (String) this.getModel().getContextVariable("newOrgValue");
            if(StringUtil.isNotEmpty(newOrgValue)){
                // Long.parseLong throws NumberFormatException if the context value is not numeric.
                orgId=Long.parseLong(newOrgValue);
            }
        }
        // Only an organisation that is a tax main record and a taxpayer gets its fields filled;
        // otherwise the org is cleared further down.
        TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
        if (existByOrgId.getData()){
            // In the normal branch this writes back the value already set; in the org-change
            // branch it is the first time the org is set.
            this.getModel().setValue("org",orgId);
            Optional<DynamicObject> optional=
                    Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG));
            if(optional.isPresent()){
                // Tax office id comes from the organisation's tax main record and becomes null if
                // that record or its tax office is absent.
                Optional<Long> longOptional =
                        Optional.ofNullable(TaxcMainDataServiceHelper.queryTaxcMainByOrgId(optional.get().getLong("id")).getData())
                        .map(s -> s.getDynamicObject(TAXOFFICE))
                        .map(s -> s.getLong("id"));
                this.getModel().setValue(TAXOFFICE,longOptional.orElseGet(()->null));

                // If cards are not enabled for the organisation, processing stops with a
                // notification and ZSPM is left as it was.
                boolean enableCard = OtherIncomeService.isEnableCard(optional.get().getLong("id"));
                if(!enableCard){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。","CommonAccountEditPlugin_13","taxc-totf", new Object[0]),optional.get().getString("name")));
                    return;
                }
                // Card rows are limited to the subclass's ZSPM ids; no rows means ZSPM is cleared
                // before the notification.
                DynamicObjectCollection rows = OtherIncomeService.getCardRows(optional.get().getLong("id"),getZspmIds());
                if(CollectionUtils.isEmpty(rows)){
                    this.getModel().setValue(ZSPM,null);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。","CommonAccountEditPlugin_13","taxc-totf", new Object[0]),optional.get().getString("name")));
                    return;
                }
                if(!CollectionUtils.isEmpty(rows)){
                    // Distinct collect-rate ids decide the default: rows with rates [5, 5] give
                    // one id and ZSPM becomes 5, while [5, 7] leave the choice to the user.
                    List<Long> ids = rows.stream().map(s -> s.getLong("collectrate.id"))
                            .distinct()
                            .collect(Collectors.toList());
                    if(ids.size() == 1){
                        this.getModel().setValue(ZSPM,ids.get(0));
                    }
                }
                // The warning shows only when every ZSPM id of the subclass has the
                // zero-declaration parameter on for this org; an empty id list also makes allMatch
                // true.
                boolean allMatch = getZspmIds().stream().allMatch(zspmId -> SystemParamUtil.getZeroDeclareParameter("totf",
                        ZspmEnum.valueOfZspmId(zspmId).getParamKey(), optional.get().getLong("id")));
                if(allMatch){
                    // Enum names are joined with a full-width comma for the message.
                    String msg=getZspmIds().stream().map(s->ZspmEnum.valueOfZspmId(s)).map(s->s.getName()).collect(Collectors.joining("，"));
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”：“%2$s.核定零申报”参数已开启，不能生成台账。","CommonAccountEditPlugin_11","taxc-totf", new Object[0]),optional.get().getString("name"),msg));
                    return;
                }
            }else{
                // A null org after setValue means the tax office is cleared as well.
                this.getModel().setValue(TAXOFFICE,null);
            }
        }else{
            this.getModel().setValue(ORG,null);
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","CommonAccountEditPlugin_14","taxc-totf", new Object[0]));
            return;
        }
    }

    protected abstract void setDefaultProperty();

    protected abstract List<Long> getZspmIds();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used for the new value.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();

        /*******************************
         *  税务组织、税务机关或征收品目变化时执行的操作  *
         ********************************/

        if (Lists.newArrayList(ORG, TAXOFFICE, ZSPM).contains(name)) {
            // Any change to org, tax office or ZSPM hands default filling to the subclass.
            this.setDefaultProperty();
        }


        /*******************************
         *  所属期起止变化时执行的操作  *
         ********************************/

        else if (STARTDATE.equals(name) || ENDDATE.equals(name)) {

            // Entity name selects the water-fund period rules and the entities whose zszm field is
            // maintained.
            String entityName =  e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();

            Object newValue = changeData.getNewValue();
            // Clearing a date leaves the other fields untouched.
            if (newValue == null)
                return;

            //根据税务组织和征收品目查询征收品目，按缴纳周期调整所属期起止
            Long orgId= Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            Long zspmId=Optional.ofNullable((DynamicObject) this.getModel().getValue(ZSPM)).map(s -> s.getLong("id")).orElseGet(() -> 0L);

            // Card row lookup uses the start and end now in the model, which already hold the
            // newly entered value.
            Optional<DynamicObject> cardRowOpt1 = OtherIncomeService.getCardRow(orgId, zspmId, (Date) this.getModel().getValue(STARTDATE), (Date) this.getModel().getValue(ENDDATE));

            if(cardRowOpt1.isPresent()){
                String payperiod=cardRowOpt1.get().getString("taxperiod");
                // A "count" period turns the bill into a single-day period on the entered date.
                if("count".equals(payperiod)){
                    this.getModel().setValue(STARTDATE, newValue);
                    this.getModel().setValue(ENDDATE, newValue);
                }else if("month".equals(payperiod)){//月
                    this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth((Date) newValue));
                    this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth1((Date) newValue));
                }else if("totf_water_fund".equals(entityName)){
                    if("season".equals(payperiod)){
                        this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfSeason((Date) newValue));
                        this.getModel().setValue(ENDDATE, DateUtils.trunc(DateUtils.getLastDateOfSeason((Date) newValue)));
                    }else if("halfyear".equals(payperiod)){
                        this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfHalfYear((Date) newValue));
                        this.getModel().setValue(ENDDATE, DateUtils.trunc(DateUtils.getLastDateOfHalfYear((Date) newValue)));
                    }else if("year".equals(payperiod)){
                        this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfYear((Date) newValue));
                        this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfYear((Date) newValue));
                    }
                }else if(STARTDATE.equals(name)){
                    this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth((Date) newValue));
                }else{
                    this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth1((Date) newValue));
                }
            }

            // Dates are re-read because the branch above may have changed them, and the adjusted
            // period must itself have a valid card row.
            Date start = (Date) this.getModel().getValue(STARTDATE);
            Date end = (Date) this.getModel().getValue(ENDDATE);

            Optional<DynamicObject> cardRowOpt2 = OtherIncomeService.getCardRow(orgId, zspmId, start, end);
            if(!cardRowOpt2.isPresent()){
                // Without a card row for the adjusted period, payperiod is cleared and, for the
                // two account entities, zszm too.
                this.getModel().setValue( "payperiod",null);

                if("totf_jsxzsyxsf_account".equals(entityName) || "totf_otherincome_account".equals(entityName)){
                    this.getModel().setValue( "zszm",null);
                }

                // An empty name is used in the message when ZSPM is not set.
                String zspmName=Optional.ofNullable((DynamicObject) this.getModel().getValue(ZSPM)).map(s -> s.getString("name")).orElseGet(()->"");
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税期不存在有效的“征收品目：%s”，请前往“基础设置”进行维护。","CommonAccountEditPlugin_0","taxc-totf", new Object[0]),zspmName));
                return;
            }else{
                this.getModel().setValue( "payperiod",cardRowOpt2.get().getString("taxperiod"));

                if("totf_jsxzsyxsf_account".equals(entityName) || "totf_otherincome_account".equals(entityName)){
                    // A collectitem_id of 0 means the card row has no sub-item, so zszm is cleared
                    // rather than set to 0.
                    if(cardRowOpt2.get().getLong("collectitem_id")==0){
                        this.getModel().setValue( "zszm",null);
                    }else{
                        this.getModel().setValue( "zszm",cardRowOpt2.get().getLong("collectitem_id"));
                    }
                }
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copied bills count as hand-entered, matching afterCreateNewData.
        this.getModel().setValue("sourcedata", "hand");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Only the save operation is validated here.
        if ("save".equals(operateKey)) {

            // Entity name is passed to the overlap query so it searches the same bill type.
            String entityName =  this.getModel().getDataEntityType().getName();

            //校验项目是否为空
            check(args, ORG, ResManager.loadKDString("税务组织不能为空。","CommonAccountEditPlugin_1","taxc-totf", new Object[0]));
            // Each check throws for its field if the value is null; fields the entity does not
            // define are skipped.
            check(args, TAXOFFICE, ResManager.loadKDString("“税务机关”不能为空。","CommonAccountEditPlugin_2","taxc-totf", new Object[0]));
            check(args, ZSXM, ResManager.loadKDString("税种不能为空。","CommonAccountEditPlugin_3","taxc-totf", new Object[0]));
            check(args, ZSPM, ResManager.loadKDString("“征收项目”不能为空。","CommonAccountEditPlugin_4","taxc-totf", new Object[0]));
            check(args, STARTDATE, ResManager.loadKDString("税（费）款所属期起不能为空。","CommonAccountEditPlugin_5","taxc-totf", new Object[0]));
            check(args, ENDDATE, ResManager.loadKDString("“税（费）款所属期止”不能为空。","CommonAccountEditPlugin_6","taxc-totf", new Object[0]));

            //校验所属期起止
            checkDate(args,ResManager.loadKDString("“税（费）款所属期起”应早于“税（费）款所属期止”。","CommonAccountEditPlugin_12","taxc-totf", new Object[0]));

            // Missing reference fields fall back to 0 ids and empty names, so the lookups below
            // see 0 rather than null.
            Long orgId= Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            String orgName=Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getString("name")).orElseGet(()->"");
            Long taxofficeId=Optional.ofNullable((DynamicObject) this.getModel().getValue(TAXOFFICE)).map(s -> s.getLong("id")).orElseGet(() -> 0L);

            Long zspmId=Optional.ofNullable((DynamicObject) this.getModel().getValue(ZSPM)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            String zspmName=Optional.ofNullable((DynamicObject) this.getModel().getValue(ZSPM)).map(s -> s.getString("name")).orElseGet(()->"");

            Date start=(Date) this.getModel().getValue(STARTDATE);
            Date end=(Date) this.getModel().getValue(ENDDATE);
            String payperiod=(String)this.getModel().getValue("payperiod");

            // Maps payperiod combo values to their display names for use in the tax-limit
            // messages.
            ComboEdit comboEdit = this.getControl("payperiod");
            ComboProp property = (ComboProp) comboEdit.getProperty();
            Map<String, LocaleString> collect = property.getComboItems().stream()
                    .collect(Collectors.toMap(s -> s.getValue(), s -> s.getName()));

            // Save only requires a tax main record here, not the taxpayer condition used when the
            // bill is created.
            if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()){
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","CommonAccountEditPlugin_7","taxc-totf", new Object[0]));
                args.setCancel(true);
                return;
            }

            //判断是否有有效的征收品目
            Optional<DynamicObject> cardRowOpt2 = OtherIncomeService.getCardRow(orgId, zspmId, start, end);
            // A bill whose period has no card row for its org and ZSPM cannot be saved.
            if(!cardRowOpt2.isPresent()){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置“进行维护。","CommonAccountEditPlugin_13","taxc-totf", new Object[0]),orgName));
                args.setCancel(true);
                return;
            }

            // Subclass decides whether the period length must match the collection item's tax
            // period.
            if(checkTaxLimit()){
                // Tax limit is derived from the bill's start and end dates and compared with the
                // chosen payperiod.
                String taxLimit = DateUtils.getTaxLimit(start,end);
                //选择与选中的缴纳周期一致，或月度的情况，选中的缴纳周期为季、半年、年度的情况
                if("month".equals(payperiod)){
                    // A monthly payperiod accepts only a period whose derived tax limit is also
                    // "month".
                    if(!payperiod.equals(taxLimit)){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("征收品目“%1$s”的纳税期限为“%2$s”，台账周期应为月度或者%3$s度。","CommonAccountEditPlugin_9","taxc-totf", new Object[0]),zspmName,collect.get(payperiod),collect.get(payperiod)));
                        args.setCancel(true);
                        return;
                    }
                }else if(Lists.newArrayList("season","halfyear","year").contains(payperiod)){
                    // Season, half-year and year accept a matching tax limit or "month", e.g.
                    // payperiod "year" with tax limit "season" is rejected; other payperiod values
                    // skip this check.
                    if(!payperiod.equals(taxLimit) && !taxLimit.equals("month")){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("征收品目“%1$s”的纳税期限为“%2$s”，台账周期应为月度或者%3$s度。","CommonAccountEditPlugin_9","taxc-totf", new Object[0]),zspmName,collect.get(payperiod),collect.get(payperiod)));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            //若是新增，台账的税务组织+税务机关+征收品目+征收子目相同时，校验是否存在期间相交的数据
            if(checkExistsAccount()){
                // Overlap check runs only for new bills, so editing an existing bill does not
                // compare against the others.
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if(OperationStatus.ADDNEW.equals(status)){
                    // Zszm id is 0 when the entity has no zszm property or the field is empty.
                    Long zszmId = this.getModel().getProperty("zszm") != null ? Optional.ofNullable((DynamicObject) this.getModel().getValue("zszm")).map(s -> s.getLong("id")).orElseGet(() -> 0L) : 0L;
                    // Looks for an existing bill of the same type, org, tax office, ZSPM and zszm
                    // whose period intersects this one, and reports its bill number.
                    Optional<DynamicObject> optional = OtherIncomeService.queryExistsAccount(entityName,orgId, taxofficeId, zspmId,zszmId,start,end);
                    if(optional.isPresent()){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("税务组织当前税款所属期已存在期间相交的数据 “%s”，请修改。","CommonAccountEditPlugin_10","taxc-totf", new Object[0]),optional.get().getString("billno")));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
            // Zero-declaration parameter is read for this org and ZSPM; when on, save is refused
            // even after the earlier checks pass.
            boolean zerodeclare=SystemParamUtil.getZeroDeclareParameter("totf",zspmEnum.getParamKey(), orgId);
            if(zerodeclare){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”：“%2$s.核定零申报”参数已开启，不能生成台账。","CommonAccountEditPlugin_11","taxc-totf", new Object[0]),orgName,zspmEnum.getName()));
                args.setCancel(true);
                return;
            }

        }
    }

    protected abstract boolean checkTaxLimit();

    protected abstract boolean checkExistsAccount();

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the taxdeduction lookup is filtered; other F7 fields open unchanged.
        if("taxdeduction".equals(evt.getProperty().getName())) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            // Subclass filter, if any, is added before the date filter.
            QFilter taxDeductionFilter = getTaxDeductionFilter();
            if(taxDeductionFilter != null){
                listFilterParameter.getQFilters().add(taxDeductionFilter);
            }
            // The argument is built first, so the filter is start <= bill start AND (end >= bill
            // end OR end is null): a candidate must cover the whole bill period or be open-ended.
            listFilterParameter.getQFilters().add(new QFilter("startdate","<=",startdate).and(new QFilter("enddate",">=",enddate).or(new QFilter("enddate", "is null", null))));
        }
    }

    /**
     * Default adds no extra filter; subclasses override to narrow the taxdeduction list.
     */
    protected QFilter getTaxDeductionFilter() {
        return null;
    }

    /**
     * Throwing KDBizException stops beforeDoOperation at the first empty required field, so later
     * checks are not reached.
     */
    public void check(BeforeDoOperationEventArgs args, String field, String msg) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (properties.containsKey(field)) {
            Object value = this.getModel().getValue(field);

            if (value == null) {
                args.setCancel(true);
                throw new KDBizException(msg);
            }
        }

    }

    public void doSetTaxOrg(Object selectOrgId, Long orgId) {
        // An organisation passed in the show parameters takes precedence over the user's default.
        if(selectOrgId!=null){
            this.getModel().setValue(ORG, selectOrgId);
        }else{
            long currUserId = RequestContext.get().getCurrUserId();
            // 获取默认值（当前填报人所属组织主体）
            Long orgid = OrgCheckUtil.setDefaultOrg(orgId,currUserId,this.getView());
            if (orgid != null) {
                this.getModel().setValue(ORG, orgid);
            }
        }
    }

    private void checkDate(BeforeDoOperationEventArgs args,String msg) {
        Date start=(Date) this.getModel().getValue(STARTDATE);
        Date end=(Date) this.getModel().getValue(ENDDATE);

        // Missing dates are left to the required-field checks, which run before this.
        if(start==null || end==null){
            return;
        }

        // Equal start and end dates pass because after is strict; only a start later than the end
        // throws.
        if(start.after(end)){
            args.setCancel(true);
            throw new KDBizException(msg);
        }

    }

}
