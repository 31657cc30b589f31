// Stand-in for the host's net.minecraft.nbt.NumericTag: a tag holding a number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() { return getAsNumber().intValue(); }

    public long getAsLong() { return getAsNumber().longValue(); }

    @Override
    public String getAsString() { return getAsNumber().toString(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }

    /**
     * Plain digits; the game's text adds suffixes, as in 1b or 5L.
     */
    @Override
    public String toString() { return getAsString(); }
}
