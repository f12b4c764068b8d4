// Stand-in for the host platform's hyperlink click listener.
package kd.bos.form.events;


public interface HyperLinkClickListener extends java.util.EventListener {
    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
