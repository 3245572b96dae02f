/*
 * Stand-in for the platform's thread task types.
 */
package kd.hr.hrptmc.common.model.thread;

public enum RptThreadTaskTypeEnum {
    REPORT_SUBSCRIBE
}
