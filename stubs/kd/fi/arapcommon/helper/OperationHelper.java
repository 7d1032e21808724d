// Replacement for the shared AR/AP library's operation result helper.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public final class OperationHelper {

    /** Throws a KDBizException carrying the result's messages (one per line) when it failed. */
    public static void assertResult(final OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        final List<String> messages = new ArrayList<>();
        for (final IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !messages.contains(info.getMessage())) {
                messages.add(info.getMessage());
            }
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        throw new KDBizException(String.join("\n", messages));
    }
}
