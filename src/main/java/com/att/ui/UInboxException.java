/*
 * Checked exception carrying a message, a cause, or both, passed straight to Exception.
 */
package com.att.ui;

public class UInboxException extends Exception {

public UInboxException(String detailMessage, Throwable throwable)
{
    super(detailMessage, throwable);
}

public UInboxException(Throwable throwable)
{
    super(throwable);
}

public UInboxException(String detailMessage)
{
    super(detailMessage);
}

}
