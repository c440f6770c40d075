/*
 * Unchecked exception that carries an optional integer application error code and a message built
 * with String.format. The same formatted text goes to the superclass and to appErrorMessage, so
 * getMessage and getAppErrorMessage start out equal. The setter can later change only
 * appErrorMessage.
 */
package com.dortavik.distributed.exceptions;

import lombok.Builder;

@Builder
public class FinanceException extends RuntimeException {

    private Integer appErrorCode;

    private String appErrorMessage;

    /**
     * If the template needs more arguments than params supplies, String.format throws before the
     * exception is created.
     */
    public FinanceException(Integer appErrorCode, String appErrorMessageTemplate, Object... params) {
        super(String.format(appErrorMessageTemplate, params));
        this.appErrorCode = appErrorCode;
        this.appErrorMessage = String.format(appErrorMessageTemplate, params);
    }

    /**
     * This form leaves appErrorCode null, so readers of getAppErrorCode must handle a missing
     * code.
     */
    public FinanceException(String appErrorMessageTemplate, Object... params) {
        super(String.format(appErrorMessageTemplate, params));
        this.appErrorMessage = String.format(appErrorMessageTemplate, params);
    }

    public Integer getAppErrorCode() {
        return this.appErrorCode;
    }

    public String getAppErrorMessage() {
        return this.appErrorMessage;
    }

    public void setAppErrorCode(Integer appErrorCode) {
        this.appErrorCode = appErrorCode;
    }

    public void setAppErrorMessage(String appErrorMessage) {
        this.appErrorMessage = appErrorMessage;
    }
}
