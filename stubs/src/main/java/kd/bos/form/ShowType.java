// Stand-in for the host platform's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewWindow, InContainer, InCurrentForm, Floating, NewTabPage
}
