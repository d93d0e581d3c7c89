/*
 * Validates general other-income ledger records before they are saved and, for imported records,
 * fills in payment-period and rate fields inside the save transaction. onPreparePropertys declares
 * the reference and date fields the validator reads. The validator fetches existing ledgers for
 * the organizations of the whole batch once, then checks each record in turn: tax organization
 * status, overlap with records sharing organization, tax office, tax type, item and sub-item, item
 * scope, item and tax type pairing, organization card setup, and effectiveness of sub-item and
 * deduction code. Most failures end a record's checks after one fatal message.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;

public class GeneralAccountSaveOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Declares the references and dates read by the validator so they are loaded with each
		// record.
		e.getFieldKeys().addAll(Arrays.asList("org", "taxtype", "zspm", "taxoffice", "zszm", "startdate", "enddate", "taxdeduction"));
	}
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
            	// Collects the organization of every record so existing ledgers are fetched in one
            	// query instead of per record; the result is shared by the overlap check for all
            	// records.
            	List<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getLong("org.id")).collect(Collectors.toList());
            	DynamicObjectCollection dynamicObjects = OtherIncomeService.queryExistsGeneralAccountByOrgIds(orgIds);
            	//校验
                for (ExtendedDataEntity dataEntity : dataEntities) {
                	DynamicObject dynamicObject = dataEntity.getDataEntity();
                	DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");//征收品目
                	DynamicObject taxtype = (DynamicObject) dataEntity.getValue("taxtype");//税种
                    Date startdate = (Date) dataEntity.getValue("startdate");//费款所属期起
                    Date enddate = (Date) dataEntity.getValue("enddate");//费款所属期止
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");//组织
                    DynamicObject taxoffice = (DynamicObject) dataEntity.getValue("taxoffice");//主管税务机关
                    DynamicObject zszm = (DynamicObject) dataEntity.getValue("zszm");//征收子目
                    DynamicObject taxdeduction = (DynamicObject) dataEntity.getValue("taxdeduction");//减免性质代码
					// Records lacking any of these six references or either date are skipped
					// without a message; sub-item and deduction code are optional and handled
					// further down.
					if (zspm == null || startdate == null || enddate == null || org == null || taxoffice == null || taxtype == null) {
						continue;
					}
                    Long id = dynamicObject.getLong("id");
                    Long orgId = org.getLong("id");//组织
                    String orgName = org.getString("name");//组织
                    Long taxofficeId = taxoffice.getLong("id");//主管税务机关
                    Long taxtypeId = taxtype.getLong("id");//税种
                    Long zspmId = zspm.getLong("id");//征收品目
                    // A missing sub-item becomes id 0 and an empty name, so such records are
                    // compared with existing rows and card rows whose sub-item value is 0.
                    Long zszmId = zszm != null ? zszm.getLong("id") : 0L;//征收子目
                    String zszmName = zszm != null ? zszm.getString("projectname") : "";//征收子目名称
                    //校验税务组织是否已审核且可用
                    if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                    	// No continue follows, so a record from an unapproved or unavailable
                    	// organization still runs the later checks and can collect a second fatal
                    	// message.
                    	addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "GeneralAccountSaveOpPlugin_2", "taxc-totf", new Object[0]));
                    }
                    
                    //如果存在同字段数据，校验费款所属期起止时间是否重复！
                    //去掉id 校验同一组织&主管税务机关&征收品目&征收子目，则费款所属期起止日期不可重复
                    Optional<DynamicObject> exist = dynamicObjects.stream().filter(s -> s.getLong("id") != id).
                    		filter(s -> s.getLong("org") == orgId && s.getLong("taxoffice") == taxofficeId && s.getLong("taxtype") == taxtypeId 
                    		&& s.getLong("zspm") == zspmId && s.getLong("zszm") == zszmId).
                    				// 所属期起止时间 交集判断, 交集为true 不可重复
                    				filter(s -> !DateUtils.checkTimeRepeat(startdate, enddate, s.getDate("startdate"), s.getDate("enddate"))).
                    				findFirst();
                    // An existing row clashes when its id differs, its organization, tax office,
                    // tax type, item and sub-item all match, and DateUtils.checkTimeRepeat returns
                    // false for the two periods; excluding the same id means re-saving a record
                    // never clashes with its own stored row.
                    if (exist.isPresent()) {
                    	addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("征收项目：“%1$s”、征收品目：“%2$s”、征收子目：“%3$s” 已存在费款所属期起止时间重合的数据，请修改。",
                    			"GeneralAccountSaveOpPlugin_0", "taxc-totf", new Object[0]), taxtype.getString("name"), zspm.getString("name"), zszmName));
                        continue;
                    }
                    //征收品目是否符合业务范围
                    if (!OtherIncomeServiceHelper.getZspmList().contains(zspmId)) {
                    	// Reached when the item id is not in the list from
                    	// OtherIncomeServiceHelper.getZspmList(); the message shows the item name.
                    	addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前台账不支持导入征收品目：“%s”。", "GeneralAccountSaveOpPlugin_3", "taxc-totf", new Object[0]), zspm.getString("name")));
                        continue;
                    }
                    //征收品目与征收项目是否匹配
                    boolean exists = QueryServiceHelper.exists("tpo_zspm", new QFilter[]{new QFilter("id", "=", zspmId).and(new QFilter("taxtype.id", "=", taxtypeId))});
                    if (!exists) {
                    	addFatalErrorMessage(dataEntity, ResManager.loadKDString("征收项目与征收品目不匹配。", "GeneralAccountSaveOpPlugin_4", "taxc-totf", new Object[0]));
                        continue;
                    }
                    //是否配置征收品目
                    DynamicObjectCollection cardRowCollection = OtherIncomeService.getCardRows(orgId, Collections.singletonList(zspmId));
                    if (EmptyCheckUtils.isEmpty(cardRowCollection)) {
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。", "GeneralAccountSaveOpPlugin_1", "taxc-totf", new Object[0]), orgName));
                        continue;
                    }
                    // Takes the first card row whose collectitem.id equals the record's sub-item
                    // id (0 when none); if no row matches, the payment-term and effective-period
                    // checks are skipped and validation moves on to the sub-item check.
                    Optional<DynamicObject> row = cardRowCollection.stream().filter(s -> s.getLong("collectitem.id") == zszmId).findFirst();
                    if (row.isPresent()) {
                        //费款所属期与征收品目缴纳期限不匹配
                        if (!DateUtils.validDateRange(row.get().getString("taxperiod"), startdate, enddate)) {
                        	addFatalErrorMessage(dataEntity,
                            		String.format(ResManager.loadKDString("当前费款所属期与征收品目缴纳期限不匹配。", "GeneralAccountSaveOpPlugin_7", "taxc-totf", new Object[0]), orgName));
                            continue;
                        }
                        //当前费款所属期不存在有效的征收品目
                        if (DateUtils.checkTimeRepeat(startdate, enddate, row.get().getDate("effectivestart"), row.get().getDate("effectiveend")) ) {
                        	addFatalErrorMessage(dataEntity,
                            		String.format(ResManager.loadKDString("当前税期不存在有效的“征收品目：%s”，请前往“基础设置”进行维护。", "GeneralAccountSaveOpPlugin_9", "taxc-totf", new Object[0]), zspm.getString("name")));
                            continue;
                        }
                    }
                    //征收子目未生效
                    if (Objects.nonNull(zszm) && zszm.getDate("validfrom") != null && DateUtils.checkTimeRepeat(startdate, enddate, zszm.getDate("validfrom"), zszm.getDate("expired"))) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("征收子目未生效。", "GeneralAccountSaveOpPlugin_8", "taxc-totf", new Object[0]));
                        continue;
                    }
                    // The deduction code is optional; when present it must share the record's tax
                    // type and pass the same period test against its own start and end dates.
                    if (Objects.nonNull(taxdeduction)) {
                        // Compares the record's tax type id with the deduction code's
                        // taxcategory.id.
                        if (!taxtypeId.equals(taxdeduction.getLong("taxcategory.id"))) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("减免性质代码与征收项目不匹配。", "GeneralAccountSaveOpPlugin_5", "taxc-totf", new Object[0]));
                            continue;
                        }
                        if (DateUtils.checkTimeRepeat(startdate, enddate, taxdeduction.getDate("startdate"), taxdeduction.getDate("enddate"))) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("减免性质代码未生效。", "GeneralAccountSaveOpPlugin_6", "taxc-totf", new Object[0]));
                            continue;
                        }
                    }
                }

            }
        });
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    	String operateKey = args.getOperationKey();
    	// Only the save operation fills fields; any other operation key passes through untouched.
    	if ("save".equals(operateKey)) {
    		DynamicObject[] objects = args.getDataEntities();
        	// Only records whose sourcedata is import get payperiod and rate filled; other records
        	// are left as they are.
        	for (DynamicObject dataEntity : objects) {
        		//导入保存，补充相关字段
        		if ("import".equals(dataEntity.getString("sourcedata"))) {
        			// 补充相关字段, 缴纳期限、年区间征收额
        			Long orgId = dataEntity.getLong("org.id");
        			Long zspmId = dataEntity.getLong("zspm.id");
        			long zszmId = dataEntity.getLong("zszm.id");
        			Date start = dataEntity.getDate("startdate");
        			Date end = dataEntity.getDate("enddate");
        			// Looks up the card row for organization, item, sub-item and fee period; when
        			// none is found the record is saved with payperiod and rate unchanged.
        			Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, zszmId, start, end);
        			if (cardRowOpt.isPresent()) {
        				// Copies the card row's taxperiod and amountrate strings into payperiod
        				// and rate.
        				dataEntity.set("payperiod", cardRowOpt.get().getString("taxperiod"));
        				dataEntity.set("rate", cardRowOpt.get().getString("amountrate"));
        			}
        		}
        	}
    	}
    }

}
