// Stand-in for the host platform's MuliLangTextProp field property.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        this.propertyType = kd.bos.dataentity.entity.LocaleString.class;
    }
}
