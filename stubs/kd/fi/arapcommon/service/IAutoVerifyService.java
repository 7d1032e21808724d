// Replacement for the shared AR/AP library's automatic verification service interface.
package kd.fi.arapcommon.service;

import java.util.Set;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/** Automatic verification of main bills against assistant bills. */
public interface IAutoVerifyService {

    /** Verifies the main bills (by id) against the assistant bills (by id) under the scheme. */
    void autoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme);
}
