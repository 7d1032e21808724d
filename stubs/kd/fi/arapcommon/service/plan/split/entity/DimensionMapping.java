// Replacement for the shared AR/AP library's plan split dimension mapping.
package kd.fi.arapcommon.service.plan.split.entity;

/** A detail row field and the plan row field that carries its value. */
public class DimensionMapping {

    private final String detailEntryKey;
    private final String planEntryKey;

    public DimensionMapping(final String detailEntryKey, final String planEntryKey) {
        this.detailEntryKey = detailEntryKey;
        this.planEntryKey = planEntryKey;
    }

    public String getDetailEntryKey() {
        return detailEntryKey;
    }

    public String getPlanEntryKey() {
        return planEntryKey;
    }
}
