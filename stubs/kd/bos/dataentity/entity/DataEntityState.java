// Stand-in for the host platform's data entity state flags.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean pushChanged;

    public void setPushChanged(final boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
