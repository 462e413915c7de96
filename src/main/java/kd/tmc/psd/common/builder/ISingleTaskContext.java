/*
 * Context of one formula evaluation: the entity type the formula is written against.
 */
package kd.tmc.psd.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);
}
