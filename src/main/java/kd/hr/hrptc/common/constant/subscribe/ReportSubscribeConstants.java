/*
 * Constants of report subscription.
 */
package kd.hr.hrptc.common.constant.subscribe;

public interface ReportSubscribeConstants {
}
