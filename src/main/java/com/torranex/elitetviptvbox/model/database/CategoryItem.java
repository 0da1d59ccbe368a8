/*
 * Read-only pair built by ChannelDatabase.getCategoryLocks; the lock status stays text, and a new
 * category row starts at '0' through its column default.
 */
package com.torranex.elitetviptvbox.model.database;

/** The lock status of one category: "1" locked, "0" unlocked. */
public class CategoryItem {
    private final String categoryId, lockStatus;

    public CategoryItem(String categoryId, String lockStatus) {
        this.categoryId = categoryId;
        this.lockStatus = lockStatus;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLockStatus() {
        return lockStatus;
    }
}
