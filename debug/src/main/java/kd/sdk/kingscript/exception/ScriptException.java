/*
 * Unchecked exception that carries a message together with the failure that caused it.
 */
package kd.sdk.kingscript.exception;

public class ScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
