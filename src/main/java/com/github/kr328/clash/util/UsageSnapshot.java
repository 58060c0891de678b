/*
 * Holds one usage reading: whether tracking is running, plus usage lists per app and per domain,
 * compared field by field.
 */
package com.github.kr328.clash.util;

import java.util.List;

public final class UsageSnapshot {
    public final List<UsageItem> apps;
    public final List<UsageItem> domains;
    public final boolean running;

    public UsageSnapshot(boolean running, List<UsageItem> apps, List<UsageItem> domains) {
        this.running = running;
        this.apps = apps;
        this.domains = domains;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageSnapshot)) {
            return false;
        }
        UsageSnapshot usageSnapshot = (UsageSnapshot) obj;
        return this.running == usageSnapshot.running && this.apps.equals(usageSnapshot.apps) && this.domains.equals(usageSnapshot.domains);
    }

    public final int hashCode() {
        // Uses the Boolean hash codes 1231 and 1237 and folds the fields by 31 in the order
        // running, apps, domains, so snapshots that are equal have equal hashes.
        return this.domains.hashCode() + ((this.apps.hashCode() + ((this.running ? 1231 : 1237) * 31)) * 31);
    }

    public final String toString() {
        return "UsageSnapshot(running=" + this.running + ", apps=" + this.apps + ", domains=" + this.domains + ")";
    }
}
