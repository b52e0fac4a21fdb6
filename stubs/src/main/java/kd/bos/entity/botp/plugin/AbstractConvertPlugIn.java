/*
 * Stand-in for the host platform (kd.bos): a conversion (push) plug-in. The host (kd.bos.host.Convert)
 * calls beforeBuildRowCondition, afterBuildQueryParemeter and afterConvert in the platform's order.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {

    private OperateOption option = OperateOption.create();
    private DynamicObjectType srcMainType;
    private DynamicObjectType tgtMainType;

    /** Called by the host before the first event. */
    public void initialize(OperateOption option, DynamicObjectType srcMainType, DynamicObjectType tgtMainType) {
        this.option = option;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public DynamicObjectType getSrcMainType() {
        return srcMainType;
    }

    public DynamicObjectType getTgtMainType() {
        return tgtMainType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
