// Stand-in for the host platform's ErrorLevel: severity of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
