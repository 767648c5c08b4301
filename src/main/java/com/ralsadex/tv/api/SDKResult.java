/*
 * Pairs a status type with a payload and a validity flag. All three fields are set only in the
 * constructors, and the two-argument form always marks the result valid.
 */
package com.ralsadex.tv.api;

public class SDKResult<T> {
    private SDKResultType mType;
    private T mContent;
    private boolean isValid;

    public SDKResult(SDKResultType type, T content) {
        this.mType = type;
        this.mContent = content;
        this.isValid = true;
    }

    public SDKResult(SDKResultType type, T content, boolean isValid) {
        this.mType = type;
        this.mContent = content;
        this.isValid = isValid;
    }

    public SDKResultType getType() {
        return mType;
    }

    public T getContent() {
        return mContent;
    }

    public boolean getValid() {
        return this.isValid;
    }
}
