/*
 * Checks that EmvParameterRules.findMissingParameter reports a mandatory parameter absent for the
 * map's Command, or returns null when none is missing. With no Command at all, Command itself is
 * reported. The same map passes for EMVStartTransaction, lacks ResultofOnlineProcess under
 * EMVCompleteTransaction, and passes again for EMVFinalApplicationSelection.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

public class EmvParameterRulesTest {

    @Test
    public void findsMissingMandatoryParameter() {
        Map<Parameter, Object> params = new EnumMap<>(Parameter.class);
        assertEquals(Parameter.Command, EmvParameterRules.findMissingParameter(params));

        params.put(Parameter.Command, Command.EMVStartTransaction);
        params.put(Parameter.TransactionCurrencyCode, "0840");
        params.put(Parameter.TransactionType, "00");
        params.put(Parameter.AmountAuthorizedNumeric, "000000001000");
        assertEquals(Parameter.TransactionDate, EmvParameterRules.findMissingParameter(params));

        params.put(Parameter.TransactionDate, "250101");
        assertNull(EmvParameterRules.findMissingParameter(params));

        // The start-transaction entries stay in the map, so extra parameters do not hide a missing
        // one.
        params.put(Parameter.Command, Command.EMVCompleteTransaction);
        assertEquals(Parameter.ResultofOnlineProcess, EmvParameterRules.findMissingParameter(params));

        params.put(Parameter.Command, Command.EMVFinalApplicationSelection);
        assertNull(EmvParameterRules.findMissingParameter(params));
    }
}
