/*
 * Groups deleted ids with three item lists; hasChanges reports whether deleted, updated or created
 * holds any element, ignoring deletedPre.
 */
package de.ixvirex.rpdb.shared.models;

import java.util.List;

public class UpdateDetails<T> {
    public List<Long> deleted;
    public List<T> deletedPre;
    public List<T> updated;
    public List<T> created;

    public final boolean hasChanges() {
        if ((deleted != null && !deleted.isEmpty()) ||
                (updated != null && !updated.isEmpty()) ||
                (created != null && !created.isEmpty())) return true;
        return false;
    }
}
