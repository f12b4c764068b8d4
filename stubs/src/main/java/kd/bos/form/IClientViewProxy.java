// Stand-in for the host platform's proxy of the client side of a view: actions sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
