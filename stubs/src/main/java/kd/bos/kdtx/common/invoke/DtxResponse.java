// Stand-in for the host platform's DtxResponse: reply of a distributed-transaction callback.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
