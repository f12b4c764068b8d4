// Stand-in for the host platform's code editor control: shows a text.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
