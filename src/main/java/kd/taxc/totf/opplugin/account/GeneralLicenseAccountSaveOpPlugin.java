/*
 * Stops saving ledger records whose organization fails the license check for the totf module. The
 * organizations of all records in the batch go to LicenseCheckServiceHelper.checkBatch in one
 * call, and each record is then looked up in the returned map by its organization id.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * <p>    其他收入 - 台账保存许可校验</p>
 **/
public class GeneralLicenseAccountSaveOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Declares the same fields as the general save plugin, though the check below reads only
		// org.id and org.name.
		e.getFieldKeys().addAll(Arrays.asList("org", "taxtype", "zspm", "taxoffice", "zszm", "startdate", "enddate", "taxdeduction"));
	}
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
            	List<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getLong("org.id")).collect(Collectors.toList());
            	// One batch call covers all records; the map is keyed by organization id.
            	Map<Long, Boolean> licenseBatchCheckMap = LicenseCheckServiceHelper.checkBatch(orgIds, "totf");
                for (ExtendedDataEntity obj : dataEntities) {
                	long orgId = obj.getDataEntity().getLong("org.id");
                    // A record gets a non-fatal error naming its organization when its id is
                    // absent from the map or is mapped to true.
                    if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                        addErrorMessage(obj, String.format(ResManager.loadKDString("组织【%s】许可尚未激活，请先进行许可激活。", "GeneralLicenseAccountSaveOpPlugin_0", "taxc-totf", new Object[0]), obj.getDataEntity().getString("org.name")));
                    }
                }
            }
        });
    }
}
