/*
 * A minimal jakarta CloseReason whose getReasonPhrase always returns an empty string.
 */
package jakarta.websocket;

/**
 * 为了适配jakarta.*
 * 
 */
public class CloseReason {

    public String getReasonPhrase() {
        return "";
    }

}
