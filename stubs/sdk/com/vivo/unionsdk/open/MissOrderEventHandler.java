/* Stand-in for the vivo channel SDK's missed-order handler type: the SDK hands it the paid orders not yet reported complete. */
package com.vivo.unionsdk.open;

import java.util.List;

public interface MissOrderEventHandler {
    void process(List<OrderResultInfo> list);
}
