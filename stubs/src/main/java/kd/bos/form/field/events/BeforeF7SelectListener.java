// Stand-in for the host platform's listener of F7 (basedata picker) openings.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
