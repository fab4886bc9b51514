package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

/**
 * Represents the service to control reader display capability if any
 *
 */
@SuppressWarnings({"Convert2Diamond", "unused"})
public interface DisplayControl
{

    /**
     * To turn back light of the display of the reader if it supports the ability to
     * show backlight.
     *
     * @param isOn true/false
     * @param deviceResponseHandler will get a call back
     */
    void enableBackLight(boolean isOn, DeviceResponseHandler deviceResponseHandler);

    /**
     * To clear the views / blank the LCD of the device
     * @param deviceResponseHandler will get a call back
     */
    void clearDisplay(DeviceResponseHandler deviceResponseHandler);

    /**
     * To write a text on the display of the device.
     *
     * @param lineNumber     line of the display the text is written on
     * @param textPosition   position on the line where the text will be written
     * @param charsetNumber  Specifies the character set of the text. See DisplayTextCharset
     * @param message        the text to be displayed
     * @param deviceResponseHandler will get a call back
     */
    void writeText(final Integer lineNumber,
                          final Integer textPosition,
                          final DisplayTextCharset charsetNumber,
                          final String message, DeviceResponseHandler deviceResponseHandler);

}
