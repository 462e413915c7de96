// Stand-in for the treasury framework's AbstractTmcBizOppValidator: base of operation validators. The host
// (host.OperationRunner) makes a new instance per run, calls validate and collects the errors.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    private OperateOption option = OperateOption.create();
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** Fields to load; a new mutable list that subclasses extend. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    /** An error on the entity (null = on no particular record); the entity drops out of the operation. */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public OperateOption getOption() {
        return option;
    }

    /** Called by the host before validate. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Messages by entity, in the order reported; read by the host after validate. */
    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errors;
    }
}
