// Stand-in for the host platform's KDBizException: a business error with a readable message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
