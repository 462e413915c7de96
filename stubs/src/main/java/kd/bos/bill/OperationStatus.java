// Stand-in for the host platform's OperationStatus: the edit status a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
