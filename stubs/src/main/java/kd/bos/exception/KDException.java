// Stand-in for the host platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
