/*
 * Defines the registration-state callback: cbOnRegisterState converts the native int through
 * RegisterState.get and passes the enum to onRegisterState.
 */
package com.britedor.alllink;

public interface AllLinkRegisterStateListener {
    public enum RegisterState {
        None(-1),
        Registered(0),
        Deregistered(1),
        DeregisteredAuthFail(2),
        DeregisteredTimeout(3);

        private int value;

        RegisterState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes -1 to 3 map to their constants; any other code, for example 7, returns None, the
         * same as -1.
         */
        public static RegisterState get(int code) {
            switch (code) {
                case -1: return None;
                case 0: return Registered;
                case 1: return Deregistered;
                case 2: return DeregisteredAuthFail;
                case 3: return DeregisteredTimeout;
                default:
                    return None;
            }
        }
    }
    /**
     * Called by the SDK when the register state changes.
     */
    void onRegisterState(RegisterState registerState);
}
