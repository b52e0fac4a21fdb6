/*
 * Stand-in for the host platform (kd.bos): a plug-in of a mobile form, run like a form's.
 */
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
