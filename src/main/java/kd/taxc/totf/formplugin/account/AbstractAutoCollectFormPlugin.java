/*
 * Base form plugin for an auto-collect dialog. It fills the tax org from the "orgid" custom
 * parameter, falling back to the first permitted org. When the org or collection date changes, it
 * rebuilds the entry grid through updateFormEntity. On save it checks that the org is a valid tax
 * main org, then either generates at once or asks whether to overwrite rows already generated.
 * updateFormEntity, generateAccount and beforeF7Select are empty hooks that subclasses fill.
 * confirmCallBack maps the Yes and No buttons of the three-button dialog to generateAccount(true)
 * or generateAccount(false) and closes the view.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.StringUtils;

public class AbstractAutoCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
	protected static final String ORG = "org";
	private static final String ORG_ID = "orgid";
	protected static final String COLLECTIONDATE = "collectiondate";
	protected static final String ENTRYENTITY = "entryentity";
	protected static final String ENTITY_ORGNAME = "orgname";  //手续费及附加表体-申报主体，用于组织重名显示
	protected static final String ENTITY_PAYPERIOD = "payperiod";  //手续费及附加表体-纳税限期
	protected static final String ENTITY_STARTDATE = "startdate";  //手续费及附加表体-纳税期限起
	protected static final String ENTITY_ENDDATE = "enddate";  //手续费及附加表体-纳税期限止
	protected static final String ENTITY_ZSPM = "zspm";  //手续费及附加表体-征收品目
	protected static final String ENTITY_ZSZM = "zszm";  //手续费及附加表体-征收子目
	protected static final String ENTITY_RATE = "rate";  //手续费及附加表体-税/费率
	protected static final String ENTITY_ISGENERATED = "isgenerated";  //手续费及附加表体-是否已生成
	/**
	 * Rows count as generated when the isgenerated column, read as a string, equals "true".
	 */
	private static final String STATUS_ISGENERATED = "true";
	protected static final String BTN_SAVE = "save";  //自动采集按钮
	protected static final String BTN_YES = "Yes";  //是否执行自动采集-是
	protected static final String BTN_NO = "No";  //是否执行自动采集-否
	protected static final String APP_ID = "totf";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The org control also gets the F7 listener, so a subclass's beforeF7Select can filter the
		// organisations offered.
		this.addClickListeners(new String[]{ORG, COLLECTIONDATE, BTN_SAVE});

		BasedataEdit orgF7 = this.getControl(ORG);
		orgF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// The org is set only when this parameter is present and non-empty. Text that is not
		// numeric makes Long.valueOf throw.
		String orgIdText = (String)customParams.get(ORG_ID);
		if (StringUtils.isNotEmpty(orgIdText)) {
			// 带入传入的组织，无权限时取第一个有权限的组织
			HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(APP_ID, this.getView().getEntityId(), "47150e89000000ac");
			// The passed org is kept when the user has all-org permission or that org is in the
			// permitted list for this entity and permission item.
			if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(Long.valueOf(orgIdText))) {
				this.getModel().setValue(ORG, Long.valueOf(orgIdText));
			} else {
				// Otherwise the first permitted org is used. With no permitted org, the field is
				// cleared and the later grid build returns early.
				if (permOrgs.getHasPermOrgs().stream().findFirst().isPresent()) {
					this.getModel().setValue(ORG, permOrgs.getHasPermOrgs().get(0));
				} else {
					this.getModel().setValue(ORG, null);
				}
			}
			// The collection date defaults to now, and updateFormEntity is then called directly so
			// the grid matches the chosen org and date.
			this.getModel().setValue(COLLECTIONDATE, new Date());
			updateFormEntity();
		}
		// The zszm column stays visible only when the dialog was opened from one of the two ledger
		// forms named below. This check runs whether or not an org was passed.
		String orginal_FormId = (String) customParams.get("orginal_FormId");
		if (!"totf_jsxzsyxsf_account".equals(orginal_FormId) && !"totf_otherincome_account".equals(orginal_FormId)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"zszm"});
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);

		String name = args.getProperty().getName();
		// Only changes to org or collection date rebuild the grid; edits to entry rows do not.
		if (ORG.equals(name) || COLLECTIONDATE.equals(name)) {
			updateFormEntity();
		}
	}

	/**
	 * Hook for subclasses to rebuild the entry grid; the base does nothing.
	 */
	protected void updateFormEntity(){

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		if (BTN_SAVE.equals(key)) {
			// With no org selected, the tax main check is skipped and the code goes straight on to
			// generation.
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
			if (org != null) {
				boolean success = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess();
				if (!success){
					this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "AbstractAutoCollectFormPlugin_0", "taxc-totf"));
					return;
				}
			}
			// 存在已生成的则提示，反之直接生成
			if(existed()){
				showConfirmTips();
			}else{
				generateAccount(true);
				this.getView().close();
			}
		}
	}

	/**
	 * Returns true at the first row whose isgenerated value is "true".
	 */
	private boolean existed() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject row : entryEntity) {
			if(STATUS_ISGENERATED.equals(row.getString(ENTITY_ISGENERATED))){
				return true;
			}
		}
		return false;
	}

	protected void showConfirmTips(){
		// The callback id BTN_SAVE is what confirmCallBack matches to route the answer.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_SAVE,this);
		// 自定义页面按钮文案显示
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractAutoCollectFormPlugin_1", "taxc-totf"));
		btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("确认不覆盖", "AbstractAutoCollectFormPlugin_4", "taxc-totf"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认覆盖", "AbstractAutoCollectFormPlugin_2", "taxc-totf"));
		MessageBoxOptions options = MessageBoxOptions.YesNoCancel;

		StringBuilder stringBuilder = new StringBuilder();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject row : entryEntity) {
			if(STATUS_ISGENERATED.equals(row.getString(ENTITY_ISGENERATED))){
				// Each generated row adds a segment of start date, end date and zspm name, and
				// every segment ends with the separator from the resource text.
				stringBuilder.append(String.format(ResManager.loadKDString("“%1$s”~“%2$s”的“%3$s”，", "AbstractAutoCollectFormPlugin_5", "taxc-totf"), DateUtils.format(row.getDate(ENTITY_STARTDATE), "yyyy-MM-dd"), DateUtils.format(row.getDate(ENTITY_ENDDATE), "yyyy-MM-dd"), row.getString(ENTITY_ZSPM + ".name")));
			}
		}
		// Drops the trailing separator left by the last segment so the list reads cleanly in the
		// message.
		if(stringBuilder.length() > 0){
			stringBuilder.deleteCharAt(stringBuilder.length()-1);
		}
		// The org name is read without a row index, unlike the indexed entry writes elsewhere.
		String msg = String.format(ResManager.loadKDString("税务组织：“%1$s”在所属期：%2$s自动取数台账已存在，是否要覆盖？", "AbstractAutoCollectFormPlugin_3", "taxc-totf"), this.getModel().getValue(ENTITY_ORGNAME),stringBuilder.toString());
		//两个入参 确认中信息 弹出确认框可勾选再询问的标题 自定义按钮
		this.getView().showConfirm(msg,"", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
	}

	/**
	 * 对话框关闭后的回到页面
	 *
	 * @param event
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Cancel matches neither branch, so nothing is generated and the dialog stays open.
		String callBackId = event.getCallBackId();
		if (BTN_SAVE.equals(callBackId)) {
			if (BTN_YES.equals(event.getResultValue())) {
				generateAccount(true);
				this.getView().close();
			} else if (BTN_NO.equals(event.getResultValue())) {
				generateAccount(false);
				this.getView().close();
			}
		}
	}

    /**
     * Hook for subclasses; overwrite tells whether rows already marked as generated should be
     * produced again.
     */
    protected void generateAccount(boolean overwrite){
		
	}

}
