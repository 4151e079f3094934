package mobile.app.topitup.Events;

public class UserVerificationEvent {
    private String mStatus;
    private String mCli;
    private String mSmsVerificationCode;
    public static final String FLASH_CALL_SUCCESS = "FlashCallSuccess";
    public static final String FLASH_CALL_FAILURE = "FlashCallFailure";
    public static final String SMS_SUCCESS = "SmsSuccess";
    public static final String SMS_FAILURE = "SmsFailure";
    public static final String GCM_REGISTRATION_COMPLETE = "GcmRegistrationComplete";
    public static final String SMS_VERIFICATION_CODE_SENT = "SmsVerificationCodeSent";
    public static final String USER_ALREADY_REGISTERED = "UserAlreadyRegistered";
    public static final String SMS_RECEIVED = "SmsReceived";
    public static final String FLASH_CALL_RECEIVED = "FlashCallReceived";
    public static final String FLASH_CALL_PENDING = "FlashCallPending";
    public static final String START_USER_REGISTRATION = "StartUserRegistration";

    public UserVerificationEvent(String status) {
        this.mStatus = status;
    }

    public UserVerificationEvent(String status, String smsVerificationCodeOrCli) {
        this.mStatus = status;
        // Switching on a null status throws NullPointerException. Only FLASH_CALL_RECEIVED keeps
        // the value as CLI, and only SMS_RECEIVED and SMS_VERIFICATION_CODE_SENT keep it as the
        // code. For any other status the value is dropped and both getters return null.
        switch (status) {
            case FLASH_CALL_RECEIVED :
                this.mCli = smsVerificationCodeOrCli;
                break;
            case SMS_RECEIVED :
            case SMS_VERIFICATION_CODE_SENT :
                this.mSmsVerificationCode = smsVerificationCodeOrCli;
                break;
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public String getCli() {
        return mCli;
    }

    public String getSmsVerificationCode() {
        return mSmsVerificationCode;
    }
}
