// Stand-in for the host platform's assistant data field property (a basedata reference to assistant data).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
