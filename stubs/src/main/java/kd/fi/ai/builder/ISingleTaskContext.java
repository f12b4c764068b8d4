// Stand-in for the voucher-building engine (not rebuilt here): the context of one task (one source entity into one book).
package kd.fi.ai.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);

    MainEntityType getSrcEntityType();

    void setBuildVchContext(IBuildVchContext buildVchContext);

    IBuildVchContext getBuildVchContext();

    void setSourceBill(SourceBillInfo sourceBill);

    SourceBillInfo getSourceBill();

    void setBookInfo(AcctBookInfo bookInfo);

    AcctBookInfo getBookInfo();
}
