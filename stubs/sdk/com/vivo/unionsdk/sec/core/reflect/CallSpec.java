/* Stand-in for the vivo SDK's reflective call step: method name, parameter types, arguments, and whether the result becomes the next target. */
package com.vivo.unionsdk.sec.core.reflect;

public class CallSpec {
    public final String name;
    public final Class<?>[] paramTypes;
    public final Object[] args;
    public final boolean setTargetToReturn;

    public CallSpec(String name, Class<?>[] paramTypes, Object[] args, boolean setTargetToReturn) {
        this.name = name;
        this.paramTypes = paramTypes;
        this.args = args;
        this.setTargetToReturn = setTargetToReturn;
    }
}
