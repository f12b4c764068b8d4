// Stand-in for the host platform's reference to an entity object (bos_entityobject), whose pk is the entity's
// number: the field stores that number, so the paths <field>, <field>.id and <field>.number all read it.
package kd.bos.entity.property;

public class EntityObjectRefProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
