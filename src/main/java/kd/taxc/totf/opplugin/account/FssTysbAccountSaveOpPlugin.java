/*
 * Save operation for account records: it loads six fields and hands validation to
 * FssTysbAccountSaveValidator.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.taxc.totf.opplugin.account.validator.FssTysbAccountSaveValidator;

public class FssTysbAccountSaveOpPlugin extends AbstractOperationServicePlugIn {

    private final static String ENTITYNAME = "totf_jsxzsyxsf_account";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded so the validator can read them when checking the record.
        e.getFieldKeys().addAll(Arrays.asList("org","zspm","taxoffice","zszm","startdate","enddate"));
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // All save checks run inside this validator.
        e.getValidators().add(new FssTysbAccountSaveValidator());
    }

}
