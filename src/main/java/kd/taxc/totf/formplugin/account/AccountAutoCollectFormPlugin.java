/*
 * Concrete auto-collect plugin for tax-fee ledgers. It limits the org picker to audited tax main
 * orgs and, unless the user has all-org access, to permitted orgs. It fills the entry grid from
 * tax card data for the chosen org and collection date, unless the org is a zero-declare case. For
 * the other-income form it runs GhjfAutoCollectEngine once per row. For other forms it runs
 * CzljclfAutoCollectEngine once, for the current row, with all rows passed alongside. Engine
 * failures are read from "excutemsg" and shown on the parent view, and each run is logged through
 * OperatorDialogUtils.
 */
package kd.taxc.totf.formplugin.account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.declare.TaxInfoServiceHelper;
import kd.taxc.totf.business.engine.impl.CzljclfAutoCollectEngine;
import kd.taxc.totf.business.engine.impl.GhjfAutoCollectEngine;
import kd.taxc.totf.business.zerodeclare.ZeroDeclareHelper;

public class AccountAutoCollectFormPlugin extends AbstractAutoCollectFormPlugin {

	private static final String TOTF_OTHERINCOME_ACCOUNT = "totf_otherincome_account";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);

		String name = evt.getProperty().getName();
		if (ORG.equals(name)) {
			String billFormId = getBillFormId();
			HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(APP_ID, billFormId, "47150e89000000ac");
			// 税务组织需要是审核通过的可用状态
			evt.addCustomQFilter(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
			if (!permOrgResult.hasAllOrgPerm()) {
				QFilter qFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
				evt.addCustomQFilter(qFilter);
			}
		}
	}

	@Override
	protected void updateFormEntity() {
		super.updateFormEntity();

		//删除老数据
		this.getModel().deleteEntryData(ENTRYENTITY);

		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		Date collectDate = (Date) this.getModel().getValue(COLLECTIONDATE);

		if (org == null || collectDate == null) {
			return;
		}

		String billFormId = getBillFormId();
		// 税费种
		Long orgId = org.getLong("id");
		String orgName = org.getString("name");
		// Each map returned here becomes one entry row. An empty result leaves the grid empty and
		// the zspm visibility unchanged.
		List<Map<String, Object>> list = TaxInfoServiceHelper.getTaxCardDatas(orgName, orgId, collectDate, billFormId);

		if (EmptyCheckUtils.isNotEmpty(list)) {
			// Only the first row's zspm picks the zero-declare kind. GHCBJ applies only to the
			// other-income form with that id; the refuse-fee ledger uses CZLJCLF, the rest GHJH.
			String zspmId = (String)list.get(0).get("zspm");
			ZspmEnum zspmEnum;
			if (TOTF_OTHERINCOME_ACCOUNT.equals(billFormId) && String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId)) {
				zspmEnum = ZspmEnum.GHCBJ;
			} else if ("totf_jsxzsyxsf_account".equals(billFormId)) {
				zspmEnum = ZspmEnum.CZLJCLF;
			} else {
				zspmEnum = ZspmEnum.GHJH;
			}
			// A zero-declare org returns after the rows were already cleared, so the grid stays
			// empty and save has nothing to generate.
			boolean isZeroDeclare = ZeroDeclareHelper.isZeroDeclare(getView(), org, zspmEnum);
			if (isZeroDeclare) {
				//零负申报-是，不展开表体
				return;
			}

			// The zspm column is shown only for the two ledger forms that can carry several
			// collection items.
			if (TOTF_OTHERINCOME_ACCOUNT.equals(billFormId) || "totf_jsxzsyxsf_account".equals(billFormId)) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"zspm"});
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{"zspm"});
			}

			for (Map<String, Object> map : list) {
				createNewEntryRow(billFormId, map);
			}
			this.getView().updateView(ENTRYENTITY);
		}
	}

	/**
	 * Copies the tax card map's keys "org", "taxlimit", "startdate", "enddate", "zspm", "zszm",
	 * "rate" and "isgenerated" into the matching columns of a new row.
	 */
	private void createNewEntryRow(String billFormId, Map<String, Object> map) {
		int index = this.getModel().createNewEntryRow(ENTRYENTITY);
		this.getModel().setValue(ENTITY_ORGNAME, map.get("org"), index);
		this.getModel().setValue(ENTITY_PAYPERIOD, map.get("taxlimit"), index);
		this.getModel().setValue(ENTITY_STARTDATE, map.get("startdate"), index);
		this.getModel().setValue(ENTITY_ENDDATE, map.get("enddate"), index);
		this.getModel().setValue(ENTITY_ZSPM, map.get("zspm"), index);
		this.getModel().setValue(ENTITY_ZSZM, map.get("zszm"), index);
		this.getModel().setValue(ENTITY_RATE, map.get("rate"), index);
		this.getModel().setValue(ENTITY_ISGENERATED, map.get("isgenerated"), index);

	}

	/**
	 * Falls back to the other-income form when the dialog was opened without an "orginal_FormId"
	 * parameter.
	 */
	private String getBillFormId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		String billFormId = TOTF_OTHERINCOME_ACCOUNT;
		if (customParams != null && customParams.containsKey("orginal_FormId")) {
			billFormId = (String) customParams.get("orginal_FormId");
		}
		return billFormId;
	}

	@Override
    protected void generateAccount(boolean overwrite) {
		super.generateAccount(overwrite);
		// With no org or no rows, it returns without any notification or operation log.
		if (this.getModel().getValue(ORG) == null || this.getModel().getEntryEntity(ENTRYENTITY).size() <= 0) {
			return;
		}
		// 1. 执行自动采集按钮
		// 执行填充操作
		String billFormId = getBillFormId();

		StringBuilder stringBuilder = new StringBuilder();
		List<String> details = new ArrayList<>();
		String orgid = ((DynamicObject) this.getModel().getValue(ORG)).getString("id");
		DynamicObjectCollection entitys = this.getModel().getEntryEntity(ENTRYENTITY);
		if (entitys != null && !entitys.isEmpty()) {
			if (TOTF_OTHERINCOME_ACCOUNT.equals(billFormId)) {
				// 其他收入台账-逐行自动采集
				for (DynamicObject itemEntity : entitys) {
					// When not overwriting, rows already generated are skipped and do not count as
					// failures.
					if(!overwrite && itemEntity.getBoolean(ENTITY_ISGENERATED)) {
						continue;
					}
					String startDateStr = DateUtils.format(itemEntity.getDate(ENTITY_STARTDATE));
					String endDateStr = DateUtils.format(itemEntity.getDate(ENTITY_ENDDATE));
					EngineModel engineModel = new EngineModel(orgid, startDateStr, endDateStr);
					// The engine receives the grid row through the custom map under "entity"; any
					// failure text is read back from "excutemsg".
					engineModel.getCustom().put("entity", itemEntity);
					boolean success = new GhjfAutoCollectEngine().execute(engineModel);
					if (!success) {
						details.add((String) engineModel.getCustom().get("excutemsg"));
					}
				}
			} else {
				// 其他台账-按当前行的期间自动采集
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
				DynamicObject entity = this.getModel().getEntryEntity(ENTRYENTITY).get(currentRowIndex);
				String startDateStr = DateUtils.format(entity.getDate(ENTITY_STARTDATE));
				String endDateStr = DateUtils.format(entity.getDate(ENTITY_ENDDATE));
				EngineModel engineModel = new EngineModel(orgid, startDateStr, endDateStr);
				engineModel.getCustom().put("entity", entity);
				engineModel.getCustom().put("entitys", entitys);
				// The OR short-circuits: a generated row with overwrite off counts as success
				// without running the engine.
				boolean success = (!overwrite && entity.getBoolean(ENTITY_ISGENERATED)) || CzljclfAutoCollectEngine.execute(engineModel);
				if (!success) {
					details.add((String) engineModel.getCustom().get("excutemsg"));
				}
			}
		}
		String msg;
		if (!details.isEmpty()) {
			// Only the first failure message goes to the operation log, while every message goes
			// to showTip.
			msg = details.get(0);
			showTip(details);
		} else {
			msg = ResManager.loadKDString("台账生成成功。", "AccountAutoCollectFormPlugin_0", "taxc-totf");
			// Success is shown on the parent view because the caller closes this dialog right
			// after generation.
			this.getView().getParentView().showSuccessNotification(msg);
		}
		String operateName = ResManager.loadKDString("台账自动取数", "AccountAutoCollectFormPlugin_1", "taxc-totf");
		OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(APP_ID),getView().getFormShowParameter().getFormId(), operateName, msg);
    }

	/**
	 * A single failure becomes an error notification. Two or more open the bos_operationresult
	 * form modally on the parent view, passing the whole list as "errorMsg".
	 */
	protected void showTip(List<String> details) {
		if (details.size() == 1) {
			this.getView().getParentView().showErrorNotification(details.get(0));
		} else {
			FormShowParameter parameters = new FormShowParameter();
			parameters.getOpenStyle().setShowType(ShowType.Modal);
			parameters.setFormId("bos_operationresult");
			parameters.setShowTitle(true);
			parameters.setCaption(ResManager.loadKDString("业务提示","WhsyjsfAccountAutoCollectFormPlugin_13","taxc-totf"));
			parameters.setCustomParam("operateName", "");
			parameters.setCustomParam("title", ""); 
			parameters.setCustomParam("errorMsg", details);
			this.getView().getParentView().showForm(parameters);
		}
	}

}
