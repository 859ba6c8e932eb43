// Stand-in for Google Play services (not to be had here): a result already computed, handed to
// its callback on the main thread as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public R await(long time, TimeUnit units) {
        return resultado;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultado);
            }
        });
    }
}
