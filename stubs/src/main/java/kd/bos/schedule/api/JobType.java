/*
 * Stand-in for the host platform (kd.bos): kinds of job.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
