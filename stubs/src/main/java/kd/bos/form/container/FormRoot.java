// Stand-in for the host platform's root control of a form: the form's controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
