/*
 * Stand-in for the host platform (kd.bos): runs an operation with its registered plug-ins and
 * validators (kd.bos.host.Operations).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] objects, OperateOption option) {
        return Operations.called(entityName, operateKey, objects, option, Operations.execute(entityName, operateKey, objects, option));
    }

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, new DynamicObjectType(entityName));
        return Operations.called(entityName, operateKey, objects, option, Operations.execute(entityName, operateKey, objects, option));
    }
}
