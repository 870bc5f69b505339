/* Stand-in for the vivo SDK's immutable triple of values. */
package com.vivo.unionsdk.sec.core.stream;

public final class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
