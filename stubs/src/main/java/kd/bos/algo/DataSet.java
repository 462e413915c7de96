// Stand-in for the host platform's DataSet: a closable query result; here it holds the plain rows.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface DataSet extends AutoCloseable {

    /** The rows of the result, as plain objects (how ORM reads them). */
    DynamicObjectCollection rows();

    @Override
    void close();
}
