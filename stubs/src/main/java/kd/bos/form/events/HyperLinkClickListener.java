/*
 * Stand-in for the host platform (kd.bos): hears the clicks on links of a grid's rows.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
