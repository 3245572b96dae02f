/*
 * Stand-in for the platform's thread task type; it names the worker thread.
 */
package kd.hr.hrptmc.common.model.thread;

public record RptThreadTaskType(RptThreadTaskTypeEnum type) {
}
