// Stand-in for the host platform: written from the project's calls.
package kd.bos.form.operate;

import kd.bos.entity.operate.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option = new OperateOption();

    public OperateOption getOption() {
        return option;
    }
}
