// Stand-in for the host platform's message severity.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
