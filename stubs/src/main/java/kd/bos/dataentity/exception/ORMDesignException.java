// Stand-in for the host platform's error of a data entity's design (e.g. a property path it lacks).
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
