/*
 * Constants of report sharing.
 */
package kd.hr.hrptc.common.constant.share;

public interface ReportShareConstants {
}
