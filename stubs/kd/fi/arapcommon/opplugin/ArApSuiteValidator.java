// Replacement for the shared AR/AP library's kit (suite) row validator.
package kd.fi.arapcommon.opplugin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Rows of one kit share entry.groupnumber and are numbered by entry.groupseq: inside a kit every row
 * needs its own group sequence, and the kit's quantities must all go in one direction.
 */
public class ArApSuiteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final Map<String, Set<String>> seqs = new LinkedHashMap<>();
            final Map<String, Set<Integer>> signs = new LinkedHashMap<>();
            final Set<String> badSeq = new HashSet<>();
            for (final DynamicObject row : data.getDataEntity().getDynamicObjectCollection("entry")) {
                final String group = row.getString("groupnumber").trim();
                if (group.isEmpty()) {
                    continue;
                }
                if (!seqs.containsKey(group)) {
                    seqs.put(group, new HashSet<String>());
                    signs.put(group, new HashSet<Integer>());
                }
                final String seq = row.getString("groupseq").trim();
                if (seq.isEmpty() || "0".equals(seq) || !seqs.get(group).add(seq)) {
                    badSeq.add(group);
                }
                if (row.getBigDecimal("e_quantity").signum() != 0) {
                    signs.get(group).add(row.getBigDecimal("e_quantity").signum());
                }
            }
            for (final String group : seqs.keySet()) {
                if (badSeq.contains(group)) {
                    addErrorMessage(data, ResManager.loadKDString("套件%s的分录组内序号为空或重复，请检查。", "ArApSuiteValidator_0",
                            "fi-arapcommon", group));
                }
                if (signs.get(group).size() > 1) {
                    addErrorMessage(data, ResManager.loadKDString("套件%s的分录数量方向不一致，请检查。", "ArApSuiteValidator_1",
                            "fi-arapcommon", group));
                }
            }
        }
    }
}
