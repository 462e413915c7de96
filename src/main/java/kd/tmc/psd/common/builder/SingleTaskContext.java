/*
 * Plain holder of the evaluation context.
 */
package kd.tmc.psd.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    /**
     * Holds whatever the last setSrcEntityType call passed; it stays null until the first call.
     */
    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        // A later call replaces the earlier entity type, and a null argument clears it.
        this.srcEntityType = srcEntityType;
    }
}
