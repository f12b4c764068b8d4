// Stand-in for the host platform's designer text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
}
