package com.sec.pcw.device.common;

/**
 * Values that the SPP push client sends in its intents' extras.
 */
public class Extra {

    /**
     * Error codes of the SPP "Error" extra. Codes this enum does not list map to UNDEFINED.
     */
    public enum PushErrorCode {
        UNDEFINED(-1),
        NETWORK_NOT_AVAILABLE(1),
        BAD_REQUEST_FOR_PROVISION(2),
        FAIL_TO_AUTHENTICATE(3),
        INVALID_APP_ID(4),
        INVALID_REG_ID(5),
        WRONG_APP_ID(6),
        WRONG_REG_ID(7);

        private final int value;

        PushErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PushErrorCode valueOf(int value) {
            for (PushErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return UNDEFINED;
        }
    }
}
