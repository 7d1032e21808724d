// Replacement for the shared AR/AP library's execution-control validator base.
package kd.fi.arapcommon.excecontrol;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Base of validators attached through execution control. Subclasses name the fields their rules
 * read in preparePropertys and implement validate() as any validator does.
 */
public abstract class AbstractExecControlValidator extends AbstractValidator {
}
