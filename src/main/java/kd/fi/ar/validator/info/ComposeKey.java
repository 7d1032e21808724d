/*
 * Immutable key that groups rows by range, source type list and mutex flag. equals and hashCode
 * cover all three fields, so the key works in hash maps and sets.
 */
package kd.fi.ar.validator.info;

import java.util.List;
import java.util.Objects;

/**
 * 组合键：适用范围 + 来源类型；mutex 表示各行来源类型互斥（无交集且无空来源类型）
 */
public class ComposeKey {
    private final String range;
    private final List<Long> sourceType;
    private final boolean mutex;

    public ComposeKey(final String range, final List<Long> sourceType, final boolean mutex) {
        this.range = range;
        this.sourceType = sourceType;
        this.mutex = mutex;
    }

    public String getRange() {
        return range;
    }

    public List<Long> getSourceType() {
        return sourceType;
    }

    public boolean isMutex() {
        return mutex;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ComposeKey)) {
            return false;
        }
        final ComposeKey k = (ComposeKey) o;
        // Objects.equals treats two null ranges or two null lists as equal. Keys with the same
        // range and sources but different mutex flags are not equal.
        return mutex == k.mutex && Objects.equals(range, k.range) && Objects.equals(sourceType, k.sourceType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, sourceType, mutex);
    }
}
