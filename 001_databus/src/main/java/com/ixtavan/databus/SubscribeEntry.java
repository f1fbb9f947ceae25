/*
 * Holds four arrays of subscription settings (processors, ack flags, auto-ack flags and timeouts)
 * as a mutable value object with public fields and plain accessors. Equality, hashing and the
 * string form all work on array contents rather than array identity, so two entries with equal
 * elements compare equal and hash alike.
 */
package com.ixtavan.databus;

public class SubscribeEntry {
    public Processor[] processors;
    public boolean[] ack;
    public boolean[] autoAck;
    public long[] timeout;

    /**
     * Getters and setters pass array references through unchanged, so editing an element of a
     * returned array changes this entry and its hash code.
     */
    public Processor[] getProcessors() {
        return this.processors;
    }

    public boolean[] getAck() {
        return this.ack;
    }

    public boolean[] getAutoAck() {
        return this.autoAck;
    }

    public long[] getTimeout() {
        return this.timeout;
    }

    public void setProcessors(Processor[] processors) {
        this.processors = processors;
    }

    public void setAck(boolean[] ack) {
        this.ack = ack;
    }

    public void setAutoAck(boolean[] autoAck) {
        this.autoAck = autoAck;
    }

    public void setTimeout(long[] timeout) {
        this.timeout = timeout;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SubscribeEntry)) return false;
        final SubscribeEntry other = (SubscribeEntry) o;
        // A subclass overriding canEqual can refuse equality with a plain SubscribeEntry, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        // deepEquals compares each Processor with its own equals, and two null arrays count as
        // equal.
        if (!java.util.Arrays.deepEquals(this.getProcessors(), other.getProcessors())) return false;
        if (!java.util.Arrays.equals(this.getAck(), other.getAck())) return false;
        if (!java.util.Arrays.equals(this.getAutoAck(), other.getAutoAck())) return false;
        if (!java.util.Arrays.equals(this.getTimeout(), other.getTimeout())) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SubscribeEntry;
    }

    public int hashCode() {
        // Mirrors equals field by field; a null array hashes to zero, so an entry with all four
        // null hashes to 59^4 = 12117361.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getProcessors());
        result = result * PRIME + java.util.Arrays.hashCode(this.getAck());
        result = result * PRIME + java.util.Arrays.hashCode(this.getAutoAck());
        result = result * PRIME + java.util.Arrays.hashCode(this.getTimeout());
        return result;
    }

    public String toString() {
        return "SubscribeEntry(processors=" + java.util.Arrays.deepToString(this.getProcessors()) + ", ack=" + java.util.Arrays.toString(this.getAck()) + ", autoAck=" + java.util.Arrays.toString(this.getAutoAck()) + ", timeout=" + java.util.Arrays.toString(this.getTimeout()) + ")";
    }
}
