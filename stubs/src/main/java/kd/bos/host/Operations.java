/*
 * Stand-in for the host platform (kd.bos): runs an operation on a batch of data objects. New
 * entry rows get their ids first; the registered operation plug-ins and validators of the entity
 * and operation key are called in the platform's order: onPreparePropertys, onAddValidators, the
 * validators (a bill with an error leaves the batch), beforeExecuteOperationTransaction,
 * beginOperationTransaction, the platform's own work (save stores, delete removes, submit, audit,
 * unsubmit and unaudit set billstatus to B, C, A and A and store; by the operation's key, or by the
 * type that an optype line of the registry gives it), endOperationTransaction,
 * afterExecuteOperationTransaction. A business exception from a plug-in ends the operation with its
 * message.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String entity, String operateKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = Registry.create("op", entity, operateKey);
        Arrays.stream(objects).forEach(Store::giveRowIds);
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.initialize(operateKey, opOption, result);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            addValidators.setDataEntities(objects);
            addValidators.getValidators().addAll(Registry.<AbstractValidator>create("validator", entity, operateKey));
            plugins.forEach(p -> p.onAddValidators(addValidators));

            DynamicObject[] batch = validate(entity, operateKey, objects, opOption, addValidators.getValidators(), result);
            if (batch.length == 0 && objects.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operateKey, batch);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage() == null ? "" : before.getCancelMessage());
                    return result;
                }
            }
            batch = before.getDataEntities();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, batch);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            batch = begin.getDataEntities();
            if (!begin.isCancelOperation()) {
                platformWork(entity, operateKey, batch);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, batch);
            plugins.forEach(p -> p.endOperationTransaction(end));
            AfterOperationArgs after = new AfterOperationArgs(operateKey, batch);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            for (DynamicObject object : batch) {
                result.getSuccessPkIds().add(object.getPkValue() instanceof Integer ? Long.valueOf((Integer) object.getPkValue()) : object.getPkValue()); // the platform's keys are longs
            }
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static DynamicObject[] validate(String entity, String operateKey, DynamicObject[] objects, OperateOption option,
                                            List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entity, operateKey, extended, option);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(error.getPkValue());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject object : objects) {
            if (!failed.contains(object.getPkValue())) {
                passed.add(object);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static void platformWork(String entity, String operateKey, DynamicObject[] batch) {
        String status = null;
        List<String> type = Registry.classes("optype", entity, operateKey);
        switch (type.isEmpty() ? operateKey : type.get(0)) {
            case "save":
                Store.save(batch);
                return;
            case "delete":
                Store.delete(entity, Arrays.stream(batch).map(DynamicObject::getPkValue).toArray());
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            default:
                return;
        }
        for (DynamicObject object : batch) {
            object.set("billstatus", status);
        }
        Store.save(batch);
    }

    private static final List<Map<String, Object>> CALLS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Notes an operation that the code ran (entity, operation, ids, option variables, outcome) and returns its result. */
    public static OperationResult called(String entity, String operateKey, DynamicObject[] objects, OperateOption option, OperationResult result) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("entity", entity);
        call.put("operation", operateKey);
        call.put("ids", Arrays.stream(objects).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        call.put("variables", option == null ? null : new LinkedHashMap<>(option.getVariables()));
        call.put("success", result.isSuccess());
        call.put("message", result.getMessage());
        CALLS.add(call);
        return result;
    }

    /** The operations that the code ran, oldest first. */
    public static List<Map<String, Object>> calls() {
        return CALLS;
    }
}
