/*
 * Immutable reply to a command: the id that processResult uses to find the callback, success or
 * failure, and the response text. isSuccess decides whether a multi-reply command stays
 * registered.
 */
package com.bravaro.dev.android.notification;

public class Result {

    private final int id;
    private final Type type;
    private final String resp;

    Result(int id, Type type, String resp) {
        this.id = id;
        this.type = type;
        this.resp = resp;
    }

    int getId() {
        return id;
    }

    public String getResp() {
        return resp;
    }

    public Type getResultType() {
        return type;
    }

    public boolean isSuccess() {
        return type == Type.SUCCESS;
    }

    @Override
    public String toString() {
        return "Result{" +
                "id=" + id +
                ", type=" + type +
                ", resp='" + resp + '\'' +
                '}';
    }

    enum Type {
        SUCCESS, FAILURE;
    }
}
