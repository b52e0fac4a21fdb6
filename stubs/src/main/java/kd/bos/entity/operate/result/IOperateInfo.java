/*
 * Stand-in for the host platform (kd.bos): what an operation reports about one bill.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
