package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 应收操作插件基类：各事件原样交给平台处理，由子类追加各自的逻辑
 */
public abstract class ArBaseOp extends AbstractOperationServicePlugIn {
}
