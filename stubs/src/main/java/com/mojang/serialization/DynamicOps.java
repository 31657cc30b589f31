// Stand-in for the host's com.mojang.serialization.DynamicOps: how codecs build and read one data format (NbtOps here).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Map keys are Strings in this stub, unlike DataFixerUpper's DynamicOps, whose map keys are values
 * of T.
 */
public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createLong(long value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createIntList(IntStream values);

    /** A map value from its entries, in order. */
    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<IntStream> getIntStream(T input);

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);
}
