// Stand-in for the host platform: written from the project's calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation executor: runs an operation (save, submit, audit, delete, enable, disable; any other key changes
 * no data) of an entity on data entities, with the entity's operation plug-ins from its metadata "operations".
 * A new bill gets its number on save.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entityId, String operationKey, DynamicObject[] dataEntities,
            OperateOption option) {
        OperateOption opOption = option == null ? new OperateOption() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : pluginNames(entityId, operationKey)) {
            AbstractOperationServicePlugIn plugin = newPlugin(className);
            plugin.setOption(opOption);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepareArgs);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }

        OperationResult result = new OperationResult();
        ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            rows[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new TreeSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            for (IOperateInfo info : validator.run(entityId, operationKey, rows)) {
                result.getAllErrorOrValidateInfo().add(info);
                failed.add(info.getDataEntityIndex());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        result.setSuccess(failed.isEmpty());
        if (passed.isEmpty()) {
            return result;
        }

        DynamicObject[] objects = passed.toArray(new DynamicObject[0]);
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    // Only beginOperationTransaction and endOperationTransaction reach the
                    // plug-ins here, unlike the platform, which also raises
                    // beforeExecuteOperationTransaction before the transaction and
                    // afterExecuteOperationTransaction after it.
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objects));
                }
                operate(entityId, operationKey, objects);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, objects));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    private static void operate(String entityId, String operationKey, DynamicObject[] objects) {
        switch (operationKey) {
            case "save":
                for (DynamicObject object : objects) {
                    boolean isNew = object.getPkValue() == null || Store.toLong(object.getPkValue()) == 0;
                    if (isNew && object.containsProperty("billno") && StringUtils.isBlank(object.getString("billno"))) {
                        object.set("billno", Store.number(entityId, true));
                    }
                }
                SaveServiceHelper.save(objects);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject object : objects) {
                    pks.add(object.getPkValue());
                }
                DeleteServiceHelper.delete(entityId, new QFilter[]{new QFilter("id", "in", pks)});
                break;
            case "enable":
            case "disable":
                setAndSave(objects, "enable", "enable".equals(operationKey) ? "1" : "0");
                break;
            case "submit":
                setAndSave(objects, "billstatus", "B");
                break;
            case "audit":
                setAndSave(objects, "billstatus", "C");
                break;
            default:
                break;
        }
    }

    private static void setAndSave(DynamicObject[] objects, String field, String value) {
        for (DynamicObject object : objects) {
            if (!"billstatus".equals(field) || object.containsProperty(field)) {
                object.set(field, value);
            }
        }
        SaveServiceHelper.save(objects);
    }

    private static List<String> pluginNames(String entityId, String operationKey) {
        List<String> names = Metadata.get(entityId).getOperations().get(operationKey);
        return names == null ? Collections.<String>emptyList() : names;
    }

    private static AbstractOperationServicePlugIn newPlugin(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + className, e);
        }
    }
}
