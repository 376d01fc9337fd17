// Stand-in for Google Play services, which can't be had here: the outcome of a step, its status
// and what it gave, which each kind of result hands out under its own getter.
package com.google.android.gms.common.api;

public class Result<T> {
    private final Status status;
    protected final T value;

    protected Result(Status status, T value) {
        this.status = status;
        this.value = value;
    }

    public Status getStatus() {
        return status;
    }
}
