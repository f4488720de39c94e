// Stand-in under the renamed name that app/location's ActivityRecognitionOperation extends: no
// served version has it. It hands on to the served BaseImplementation.ApiMethodImpl under the member
// names that the code uses: q runs the call against the client, j sets the result, b takes one, f makes the
// result of a failed call.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class a_2 extends BaseImplementation.ApiMethodImpl<Result, Api.AnyClient> {
    public a_2(Api<?> api, GoogleApiClient client) {
        super(api, client);
    }

    protected abstract void q(Api.AnyClient client);

    public abstract Result f(Status status);

    public void b(Object result) {
        setResult((Result) result);
    }

    public final void j(Result result) {
        setResult(result);
    }

    @Override
    protected final void doExecute(Api.AnyClient client) {
        q(client);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return f(status);
    }
}
