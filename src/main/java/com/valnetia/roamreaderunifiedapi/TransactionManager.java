/*
 * Declares the reader operations for card transactions and value-added services (VAS). Every
 * method here returns nothing; each one except stopWaitingForMagneticCardSwipe and
 * cancelLastCommand takes a DeviceResponseHandler, whose onResponse gets the result map and whose
 * onProgress gets messages while the command runs, so results reach the caller only through that
 * handler.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;

import java.util.Map;

/**
 * Represents the service to run card transactions and value-added services on the reader
 *
 */
public interface TransactionManager
{
    /**
     * Runs one EMV step. Parameter.Command names it (EMVStartTransaction,
     * EMVFinalApplicationSelection, EMVTransactionData, EMVCompleteTransaction or
     * EMVTransactionStop); the other values are hex strings.
     */
    void sendCommand(Map<Parameter, Object> inputParams, DeviceResponseHandler deviceResponseHandler);

    void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler);

    void stopWaitingForMagneticCardSwipe();

    /**
     * Takes no handler and returns nothing, so it gives the caller no result of its own.
     */
    void cancelLastCommand();

    /**
     * The timeout is counted in seconds; the outcome arrives through the handler's onResponse.
     */
    void waitForCardRemoval(Integer timeoutInSeconds, DeviceResponseHandler deviceResponseHandler);

    void getVasVersion(DeviceResponseHandler deviceResponseHandler);

    void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler);

    void clearVasMerchants(DeviceResponseHandler deviceResponseHandler);

    void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler);

    void activateVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler);

    void deactivateVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler);

    void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler);

    void enableVasMode(VasMode vasMode, DeviceResponseHandler deviceResponseHandler);

    void enableVasPlseState(Boolean plseState, DeviceResponseHandler deviceResponseHandler);

    void getVasDataForMerchant(Integer vasMerchantIndex, DeviceResponseHandler deviceResponseHandler);

    void setVasApplicationVersion(String applicationVersion, DeviceResponseHandler deviceResponseHandler);

    void setVasUnpredictableNumber(String vasUnpredictableNumber, DeviceResponseHandler deviceResponseHandler);

    /**
     * Like enableVasMode, but takes a merchant id as well.
     */
    void enableVasModeForMerchant(VasMode vasMode, String merchantId, DeviceResponseHandler deviceResponseHandler);

    /**
     * Takes the merchant's VAS mode, id, URL and customer-category filter as separate arguments.
     */
    void addVasMerchant(VasMode vasMode, String merchantId, String urlString, String customerCategoryFilter,
                        DeviceResponseHandler deviceResponseHandler);
}
