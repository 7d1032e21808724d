// Stand-in for the host platform's data entity state flags.
package kd.bos.dataentity.entity;

import java.util.Map;

public class DataEntityState {

    private boolean pushChanged;
    /** The stored values the entity was loaded (or last saved) with; a save writes only what differs. Null: new. */
    private Map<String, Object> origin;

    public void setPushChanged(final boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public Map<String, Object> getOrigin() {
        return origin;
    }

    public void setOrigin(final Map<String, Object> origin) {
        this.origin = origin;
    }
}
