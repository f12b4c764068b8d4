// Stand-in for the voucher-building engine's result (not rebuilt here): a built general-ledger voucher, as it
// travels in JSON.
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GLVoucher {
    private long bookId;
    private long orgId;
    private Long periodId;
    private long bookTypeId;
    private long vchTypeId;
    private Date bizDate;
    private Date bookedDate;
    private int attachment;
    private long localcur;
    private String templateId;
    private Map<String, Object> expandFieldValue = new HashMap<>();
    private List<GLVoucherEntry> entryRows = new ArrayList<>();

    public long getBookId() { return bookId; }
    public void setBookId(long bookId) { this.bookId = bookId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public long getBookTypeId() { return bookTypeId; }
    public void setBookTypeId(long bookTypeId) { this.bookTypeId = bookTypeId; }
    public long getVchTypeId() { return vchTypeId; }
    public void setVchTypeId(long vchTypeId) { this.vchTypeId = vchTypeId; }
    public Date getBizDate() { return bizDate; }
    public void setBizDate(Date bizDate) { this.bizDate = bizDate; }
    public Date getBookedDate() { return bookedDate; }
    public void setBookedDate(Date bookedDate) { this.bookedDate = bookedDate; }
    public int getAttachment() { return attachment; }
    public void setAttachment(int attachment) { this.attachment = attachment; }
    public long getLocalcur() { return localcur; }
    public void setLocalcur(long localcur) { this.localcur = localcur; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public Map<String, Object> getExpandFieldValue() { return expandFieldValue; }
    public void setExpandFieldValue(Map<String, Object> expandFieldValue) { this.expandFieldValue = expandFieldValue; }
    public List<GLVoucherEntry> getEntryRows() { return entryRows; }
    public void setEntryRows(List<GLVoucherEntry> entryRows) { this.entryRows = entryRows; }
}
