// Stand-in for the host platform's direction a floating form opens from.
package kd.bos.form;

public enum FloatingDirection {
    Left, Right, Top, Bottom, BottomRight
}
