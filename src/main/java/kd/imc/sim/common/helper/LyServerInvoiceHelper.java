package kd.imc.sim.common.helper;

/**
 * 乐企服务器开票（开票过程的日志以此命名）
 */
public class LyServerInvoiceHelper {
}
