/*
 * Status of a result exchanged with the cash module; written and read by name.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

public enum RpcStatus {
    SUCCESS, ERROR, ROLLBACK
}
