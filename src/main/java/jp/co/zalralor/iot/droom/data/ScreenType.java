/*
 * Gives each screen a fixed integer id; the ids skip values (2 to 12 and 20 are unused), and
 * UNKNOWN takes -1.
 */
package jp.co.zalralor.iot.droom.data;

public enum ScreenType {
    UNKNOWN(-1), LOGIN(1), AIR_REMOTE(13), SETTING_AIR_TIMER(14), GOOGLE_HOME(15), TV_REMOTE(16), LIGHT_REMOTE_ONE(17), SETTING(18),
    SETTING_SCENARIO(19), NOTIFICATION(21), NOTIFICATION_DETAIL(22), QUESTION_AND_ANSWER(23), CHANGE_PASSWORD(24),
    RESET_PASSWORD(25), TERMS_OF_USE(26), LIGHT_REMOTE_TWO(27);

    private final int value;
    ScreenType(int value){this.value = value;}

    /**
     * AIR_REMOTE returns 13, not its ordinal 2.
     */
    public int getValue() {
        return value;
    }
}
