/* Stand-in for the vivo SDK's listener for a request's parsed result or its failure. */
package com.vivo.unionsdk.data;

public interface DataLoadListener {
    void onDataLoadSucceeded(DataResult result);

    void onDataLoadFailed(DataLoadError error);
}
