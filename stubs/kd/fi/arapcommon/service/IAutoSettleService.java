// Replacement for the shared AR/AP library's automatic settlement service interface.
package kd.fi.arapcommon.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/** Automatic settlement of main bills against assistant bills, and its undo. */
public interface IAutoSettleService {

    /** Settles the main bills (by id) against the assistant bills of asstEntity (by id) under the scheme. */
    void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme);

    /** Undoes the automatic settlements these bills take part in. */
    void unAutoSettle(DynamicObject[] bills);
}
