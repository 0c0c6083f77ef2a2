/*
 * Names eight kinds of notification as fixed enum constants.
 */
package jp.co.zalralor.iot.droom.data;

public enum NotificationType {
    ElectricBill, Excess, Heatstroke, StopUpload, Overuse, MultiNotification, GohomeNotification, QuestionNotification
}
