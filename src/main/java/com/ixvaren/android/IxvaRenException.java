/*
 * Checked exception for this package; each of its four constructors passes the message and cause
 * straight through to Exception.
 */
package com.ixvaren.android;

public class IxvaRenException extends Exception {

    public IxvaRenException() {
        super();
    }

    public IxvaRenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IxvaRenException(String detailMessage) {
        super(detailMessage);
    }

    public IxvaRenException(Throwable throwable) {
        super(throwable);
    }
}
