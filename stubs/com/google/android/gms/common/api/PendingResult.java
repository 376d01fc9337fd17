// Stand-in for Google Play services, which can't be had here: the stand-in does each step when it
// is asked, so the result is there at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
