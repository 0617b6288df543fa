// Stand-in.
package com.comphenix.protocol.reflect;

import java.util.HashMap;
import java.util.Map;

public class StructureModifier<T> {
    private final Map<Integer, T> fields = new HashMap<>();

    public T read(final int index) { return fields.get(index); }

    /**
     * Any index works here, unlike ProtocolLib.
     */
    public StructureModifier<T> write(final int index, final T value) {
        fields.put(index, value);
        return this;
    }
}
