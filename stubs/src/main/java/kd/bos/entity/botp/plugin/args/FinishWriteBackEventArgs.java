/*
 * Stand-in for the host platform (kd.bos): the end of a write-back.
 */
package kd.bos.entity.botp.plugin.args;

public class FinishWriteBackEventArgs {
}
