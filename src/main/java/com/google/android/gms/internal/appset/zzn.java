/*
 * Builds the client for an API whose options are of the no-options type, returning a zzd bound to
 * the given context, looper and settings.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api$AbstractClientBuilder;
import com.google.android.gms.common.api.Api$ApiOptions$NoOptions;
import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.internal.ClientSettings;

public final class zzn extends Api$AbstractClientBuilder {
    @Override
    public final Api$Client buildClient$1(Context context, Looper looper, ClientSettings clientSettings, Object apiOptions, zabq connectionCallbacks, zabq connectionFailedListener) {
        Api$ApiOptions$NoOptions noOptions = (Api$ApiOptions$NoOptions) apiOptions;
        // Both callback arguments are forwarded to zzd in the order they arrive.
        return new zzd(context, looper, 300, clientSettings, connectionCallbacks, connectionFailedListener, 0);
    }
}
