/*
 * Adds GhjfAccountSaveValidator as the only validator this plugin registers for the operation, so
 * its save checks live in that class.
 */
package kd.taxc.totf.opplugin.account;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.taxc.totf.opplugin.account.validator.GhjfAccountSaveValidator;

/**
 * <p>    其他收入 - 台账保存校验</p>
 **/
public class GhjfAccountSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new GhjfAccountSaveValidator());
    }

}
