// Stand-in for the host platform's basedata entity type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }
}
