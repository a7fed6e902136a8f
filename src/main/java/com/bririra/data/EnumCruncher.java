package com.bririra.data;

import java.util.EnumSet;

/**
 * Packs an EnumSet into one int for a database column and back: bit i stands for the constant
 * with ordinal i.
 */
public class EnumCruncher {

    public static <E extends Enum<E>> int encode(EnumSet<E> set) {
        int flags = 0;
        for (E value : set) {
            flags |= 1 << value.ordinal();
        }
        return flags;
    }

    public static <E extends Enum<E>> EnumSet<E> decode(int flags, Class<E> enumClass) {
        EnumSet<E> set = EnumSet.noneOf(enumClass);
        for (E value : enumClass.getEnumConstants()) {
            if ((flags & (1 << value.ordinal())) != 0) {
                set.add(value);
            }
        }
        return set;
    }
}
