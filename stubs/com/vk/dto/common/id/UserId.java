/* Stand-in for the VK SDK's user id (com.vk.dto.common.id.UserId). */
package com.vk.dto.common.id;

/**
 * Unlike the SDK's UserId, this has no equals or hashCode, so two ids with one value compare
 * unequal.
 */
public final class UserId {
    private final long mValue;

    public UserId(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
