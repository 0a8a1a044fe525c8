package app.records;

/** Base of the small value classes written as records: equality, hash and text come from their fields. */
public abstract class RecordBase {

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
