/* Stand-in for the vivo channel SDK's channel info callback type. */
package com.vivo.unionsdk.open;

public interface ChannelInfoCallback {
    void onReadResult(String channelInfo);
}
