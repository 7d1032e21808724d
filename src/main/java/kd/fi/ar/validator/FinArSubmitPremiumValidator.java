/*
 * Rejects premium bills whose detail-row amounts run opposite in sign to the premium amount of
 * their upstream financial receivable bill. validate first gathers the source bill id of every
 * premium bill in the batch into one query of ar_finarbill, which builds an id-to-premium map. It
 * then walks each premium bill's entry rows against that map. When the batch holds no premium
 * bill, the map stays empty and the row check never runs.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验质保金单据明细行金额方向与上游财务应收单的质保金金额方向一致
 */
public class FinArSubmitPremiumValidator extends AbstractValidator {
  @Override
  public void validate() {
    Map<Long, BigDecimal> sourcePremiums = getSourcePremiums();
    if(sourcePremiums.size() == 0) {
      return;
    }

    validate(sourcePremiums);
  }

  private void validate(Map<Long, BigDecimal> sourcePremiums) {
    for(ExtendedDataEntity dataEntity : this.dataEntities) {
      DynamicObject bill = dataEntity.getDataEntity();
      if(bill.getBoolean("ispremium")) {
        // A premium bill whose source id is not among the loaded keys gets a null sourcePremium
        // and is skipped, as when no source is found at all.
        Long sourceBillId = bill.getLong("sourcebillid");
        BigDecimal sourcePremium = sourcePremiums.get(sourceBillId);
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        for(DynamicObject entryrow : entry) {
          BigDecimal entryPremium = entryrow.getBigDecimal("e_recamount");
          // The product is negative only when the two amounts have opposite signs. For example, a
          // row of -100 against a source premium of 50 gives -5000 and fails. A zero on either
          // side gives zero and passes.
          if(sourcePremium != null && entryPremium.multiply(sourcePremium).compareTo(BigDecimal.ZERO) < 0) {
            String errorMessageTemplate = ResManager.loadKDString("\u5355\u636e%S\u660e\u7ec6\u884c\u91d1\u989d\u65b9\u5411\u4e0e\u4e0a\u6e38\u8d22\u52a1\u5e94\u6536\u5355\u7684\u8d28\u4fdd\u91d1\u91d1\u989d\u65b9\u5411\u4e0d\u4e00\u81f4\uff0c\u8bf7\u4fee\u6539\u3002", "FinArSubmitPremiumValidator_0", "fi-ar-opplugin");
            String message = String.format(errorMessageTemplate, bill.getString("billno"));
            // A message is added for each offending row, so a bill with several opposite-signed
            // rows collects several identical messages.
            this.addErrorMessage(dataEntity, message);
          }
        }
      }
    }
  }

  private Map<Long, BigDecimal> getSourcePremiums() {
    Map<Long, BigDecimal> sourcePremium = new HashMap<>(64);
    List<Long> sourcebillids = new ArrayList<>(64);
    for(ExtendedDataEntity dataEntity : this.dataEntities) {
      DynamicObject bill = dataEntity.getDataEntity();
      if(bill.getBoolean("ispremium")) {
        Long sourcebillid = bill.getLong("sourcebillid");
        sourcebillids.add(sourcebillid);
      }
    }

    // The query runs only when at least one premium bill was found, so the IN filter is never
    // built from an empty list.
    if(sourcebillids.size() > 0) {
      DynamicObjectCollection bills = QueryServiceHelper.query( "ar_finarbill",
              "id,premiumamt", new QFilter[] { new QFilter("id", "in", sourcebillids) });
      for(DynamicObject bill : bills) {
        sourcePremium.put(bill.getLong("id"), bill.getBigDecimal("premiumamt"));
      }
    }

    return sourcePremium;
  }
}
