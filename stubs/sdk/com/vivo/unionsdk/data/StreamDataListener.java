/* Stand-in for the vivo SDK's listener that takes a response as a raw stream instead of parsed data. */
package com.vivo.unionsdk.data;

import java.io.InputStream;

public interface StreamDataListener extends DataLoadListener {
    /** The stream is closed once this returns, so it must be read here. */
    void onStreamReceived(InputStream stream);
}
