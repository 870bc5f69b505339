/*
 * Carries a result code and an optional message describing a failed data load. Only code 0 gets a
 * default message, and toString prints all three fields.
 */
package com.vivo.unionsdk.data;

/**
 * The class of data load error.
 */

public class DataLoadError {

    private boolean errorUpgrade = false;
    private int resultCode;
    private String resultMessage;

    public DataLoadError(int code) {
        resultCode = code;
        // Other codes leave resultMessage null, so for example code 2 makes getResultMessage
        // return null.
        if (code == 0) {
            resultMessage = "请检查网络或稍后再试";
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("DataLoadError{");
        stringBuilder.append("mErrorUpgrade=").append(errorUpgrade);
        stringBuilder.append(", mResultCode=").append(resultCode);
        stringBuilder.append(", mResultMessage='").append(resultMessage).append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
