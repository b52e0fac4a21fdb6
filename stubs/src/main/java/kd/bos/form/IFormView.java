/*
 * Stand-in for the host platform (kd.bos): a form's view (only what the task click calls; the host
 * gives a view that records what it is asked to show).
 */
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void sendFormAction(IFormView view);
}
