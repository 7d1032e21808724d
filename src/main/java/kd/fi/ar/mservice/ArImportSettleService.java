/*
 * Lets the shared import settlement flow obtain templates, getting a new instance for each
 * relation from SettleServiceFactory.
 */
package kd.fi.ar.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.rpascheme.AbstractImportSettleService;

/**
 * 应收结算导入：按导入单的结算关系取应收结算服务执行结算
 */
public class ArImportSettleService extends AbstractImportSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService(final String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
