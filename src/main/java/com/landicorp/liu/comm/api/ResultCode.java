/*
 * Pairs a numeric transfer result code with a text description, and defines the code values and
 * their English messages. A caller either builds an instance with both values or calls
 * autoDespriction to fill the text from the switch table for a given number. Any number without a
 * case, including negatives, gets the unknown-error message.
 */
package com.landicorp.liu.comm.api;

public class ResultCode
{
    /**
     * The numeric result. The constructor and setCode accept any int, not just the constants
     * below.
     */
    private int m_n_code;
    /**
     * The text for the result. It is set by the constructor, setCodeDespriction or
     * autoDespriction, independently of m_n_code.
     */
    private String m_str_code_despription;

    /**
     * Stores both values as given, with no check that the text matches the code. Call
     * autoDespriction(Code) afterwards to take the text from the table instead.
     */
    public ResultCode(int Code, String CodeDespriction)
    {
        m_n_code = Code;
        m_str_code_despription = CodeDespriction;
    }

    public int getCode()
    {
        return m_n_code;
    }

    public void setCode(int m_n_code)
    {
        this.m_n_code = m_n_code;
    }

    public String getCodeDespriction()
    {
        return m_str_code_despription;
    }

    public void setCodeDespriction(String CodeDespriction)
    {
        this.m_str_code_despription = CodeDespriction;
    }

    /**
     * Overwrites only the description; m_n_code is left unchanged. For example, autoDespriction(5)
     * sets the timeout message while getCode still returns whatever was stored before. A caller
     * that wants the two to agree passes the same number to setCode as well.
     */
    public void autoDespriction(int CodeDespriction)
    {
        switch(CodeDespriction)
        {
            // Codes 8, 17 and 18 have no case here and fall to the unknown message.
            case TRANS_SUCCESS:
                this.setCodeDespriction(TRANS_SUCCESS_MESSAGE);
                break;
            case TRANS_ERROR_NOT_OVER:
                this.setCodeDespriction(TRANS_ERROR_NOT_OVER_MESSAGE);
                break;
            case TRANS_ERROR_ALREADY_OVER:
                this.setCodeDespriction(TRANS_ERROR_ALREADY_OVER_MESSAGE);
                break;
            case TRANS_RECV_ERROR_HAS_NOISE:
                this.setCodeDespriction(TRANS_RECV_ERROR_HAS_NOISE_MESSAGE);
                break;
            case TRANS_RECV_ERROR_MALLOC_MEMORY:
                this.setCodeDespriction(TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE);
                break;
            case TRANS_ERROR_TIMEOUT:
                this.setCodeDespriction(TRANS_ERROR_TIMEOUT_MESSAGE);
                break;
            case TRANS_DECODE_ERROR_BYTEFORMAT:
                this.setCodeDespriction(TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE);
                break;
            case TRANS_DECODE_ERROR_FRAMEFORMAT:
                this.setCodeDespriction(TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
                break;
            case TRANS_ERROR_TRACK_FAILED:
                this.setCodeDespriction(TRANS_ERROR_TRACK_FAILED_MESSAGE);
                break;
            case TRANS_ERROR_RECORD_FAILED:
                this.setCodeDespriction(TRANS_ERROR_RECORD_FAILED_MESSAGE);
                break;
            case TRANS_EXCHANGE_ERROR_STATE:
                this.setCodeDespriction(TRANS_EXCHANGE_ERROR_STATE_MESSAGE);
                break;
            case TRANS_ERROR_USER_CANCEL_SUCCESS:
                this.setCodeDespriction(TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
                break;
            case TRANS_ERROR_USER_CANCEL_FAILED:
                this.setCodeDespriction(TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
                break;
            case TRANS_ERROR_DATA_TIMEOUT:
                this.setCodeDespriction(TRANS_ERROR_DATA_TIMEOUT_MESSAGE);
                break;
            case TRANS_ERROR_BLUETOOTH_DISCONNECTED:
                this.setCodeDespriction(TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
                break;

            // Any value without a case, such as -1 or 99, lands here.
            default:
                this.setCodeDespriction(TRANS_ERROR_UNKNOWN_MESSAGE);
                break;
        }
    }

    /**
     * Code 0 is the only plain success value; the other codes report an error or a cancel outcome.
     */
    public static final int TRANS_SUCCESS = 0;
    public static final String TRANS_SUCCESS_MESSAGE = "Success.";

    /**
     * Codes 1 and 2 are protected, so only this class, subclasses and the same package can name
     * them. autoDespriction still maps them for any caller that passes the raw numbers.
     */
    protected static final int TRANS_ERROR_NOT_OVER = 1;
    protected static final String TRANS_ERROR_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";

    protected static final int TRANS_ERROR_ALREADY_OVER = 2;
    protected static final String TRANS_ERROR_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";

    public static final int TRANS_RECV_ERROR_HAS_NOISE = 3;
    public static final String TRANS_RECV_ERROR_HAS_NOISE_MESSAGE = "Failed to decode audio waveform, prompt send command again.";

    public static final int TRANS_RECV_ERROR_MALLOC_MEMORY = 4;
    public static final String TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";

    public static final int TRANS_ERROR_TIMEOUT = 5;
    public static final String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

    public static final int TRANS_DECODE_ERROR_BYTEFORMAT = 6;
    public static final String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";

    public static final int TRANS_DECODE_ERROR_FRAMEFORMAT = 7;
    public static final String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";

    /**
     * Code 8 is the unknown code itself. Its message is also the default text for every unmapped
     * value.
     */
    public static final int TRANS_ERROR_UNKNOWN = 8;
    public static final String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";

    public static final int TRANS_ERROR_TRACK_FAILED = 9;
    public static final String TRANS_ERROR_TRACK_FAILED_MESSAGE = "AudioTrack write data error, you must call openDevice again.";

    public static final int TRANS_ERROR_RECORD_FAILED = 10;
    public static final String TRANS_ERROR_RECORD_FAILED_MESSAGE = "AudioRecord read data error, you must call openDevice again.";

    public static final int TRANS_EXCHANGE_ERROR_STATE = 11;
    public static final String TRANS_EXCHANGE_ERROR_STATE_MESSAGE = "Exchage state error,prompt send command again.";
    
    public static final int TRANS_ERROR_USER_CANCEL_SUCCESS = 12;
    public static final String TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE = "Cancel success.";
    
    public static final int TRANS_ERROR_USER_CANCEL_FAILED = 13;
    public static final String TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE = "Cancel failed.";

    /**
     * Code 14 carries the same text as code 5, so the description alone cannot tell the two
     * timeouts apart.
     */
    public static final int TRANS_ERROR_DATA_TIMEOUT = 14;
    public static final String TRANS_ERROR_DATA_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

    /**
     * Codes 17 and 18 have no message constant; 15, 16 and 19 are not defined in this class.
     */
    public static final int TRANS_ERROR_REPEAT = 17;
    
    public static final int TRANS_ERROR_SUBFRAME = 18;
    
    /**
     * Code 20 is the highest value in the table.
     */
    public static final int TRANS_ERROR_BLUETOOTH_DISCONNECTED = 20;
    public static final String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";

}
