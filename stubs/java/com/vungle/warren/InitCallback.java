// Stand-in for the Vungle SDK's InitCallback: what Vungle.init reports to.
package com.vungle.warren;

public interface InitCallback {

    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
