/*
 * Checked exception that pairs an ErrorCode with an optional message.
 */
package tools.excel2xml.exception;

public class ErrorCodeException extends Exception {
    private final ErrorCode errorCode;

    public ErrorCodeException(ErrorCode error) {
        this.errorCode = error;
    }

    public ErrorCodeException(ErrorCode error, String msg) {
        super(msg);
        this.errorCode = error;
    }

    @Override
    public String getMessage(){
        return super.getMessage();
    }

    @Override
    public String toString(){
        // With the one-argument constructor the message is null, so this prints "MSG: null".
        return "CODE: " + errorCode.getKey() + "  MSG: " + super.getMessage();
    }
}
