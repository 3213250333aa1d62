// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
