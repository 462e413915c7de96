// Stand-in for the host platform's EventualConsistencyService: a service the distributed-transaction
// framework calls back; throwing from execute fails the distributed transaction.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object context, Object extra) throws Exception;
}
