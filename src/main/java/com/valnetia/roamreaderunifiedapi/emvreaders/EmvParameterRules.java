/*
 * Holds, for each EMV transaction command, the set of parameters a request may carry and marks
 * which of them are mandatory. It also checks a request map against that set. The table is built
 * once in the static initializer and is not changed by this class afterwards. Validation reads the
 * command from the map itself, looks up its set, and returns a required parameter whose key is
 * absent; optional entries never affect that result.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class EmvParameterRules {

    /**
     * Four commands have entries: EMVStartTransaction, EMVTransactionData, EMVCompleteTransaction
     * and EMVTransactionStop. Any other command, such as RawCommand, has none, and getRules
     * returns null for it.
     */
    private static final Map<Command, Set<ParameterRequirement>> RULES;

    static {
        // The map must exist before initRules runs, since initRules puts into it.
        RULES = new HashMap<>();
        initRules();
    }

    /**
     * Each bare block builds one command's set in its own scope, so the name rules can be reused.
     * ParameterRequirement does not override equals or hashCode, so a HashSet keeps every
     * instance, even two for the same parameter.
     */
    private static void initRules() {
        {
            // EMVStartTransaction
            Set<ParameterRequirement> rules = new HashSet<>();
            // Required entries for a start request are Command, TransactionCurrencyCode,
            // TransactionType and TransactionDate; all other entries may be omitted.
            rules.add(new ParameterRequirement(Parameter.Command, true));
            rules.add(new ParameterRequirement(Parameter.TransactionCurrencyCode, true));
            rules.add(new ParameterRequirement(Parameter.TransactionType, true));

            // All amount entries are optional, so a start request with no amount at all still
            // passes findMissingParameter.
            rules.add(new ParameterRequirement(Parameter.AmountAuthorizedNumeric, false));
            rules.add(new ParameterRequirement(Parameter.AmountAuthorizedBinary, false));
            rules.add(new ParameterRequirement(Parameter.AmountOtherNumeric, false));
            rules.add(new ParameterRequirement(Parameter.AmountOtherBinary, false));
            rules.add(new ParameterRequirement(Parameter.TransactionCurrencyExponent, false));
            // TransactionDate is mandatory even though it sits among the optional entries.
            rules.add(new ParameterRequirement(Parameter.TransactionDate, true));
            rules.add(new ParameterRequirement(Parameter.AcquirerIdentifier, false));
            rules.add(new ParameterRequirement(Parameter.MerchantCategoryCode, false));
            rules.add(new ParameterRequirement(Parameter.MerchantIdentifier, false));
            rules.add(new ParameterRequirement(Parameter.TerminalCountryCode, false));
            rules.add(new ParameterRequirement(Parameter.TerminalIdentification, false));
            rules.add(new ParameterRequirement(Parameter.TerminalRiskManagementData, false));
            rules.add(new ParameterRequirement(Parameter.TransactionTime, false));
            rules.add(new ParameterRequirement(Parameter.TerminalCapabilities, false));
            rules.add(new ParameterRequirement(Parameter.TerminalType, false));
            rules.add(new ParameterRequirement(Parameter.POSEntryMode, false));
            rules.add(new ParameterRequirement(Parameter.AmountReferenceCurrency, false));
            rules.add(new ParameterRequirement(Parameter.TransactionReferenceCurrency, false));
            rules.add(new ParameterRequirement(Parameter.TransactionReferenceCurrencyExponent, false));
            rules.add(new ParameterRequirement(Parameter.AdditionalTerminalCapabilities, false));
            rules.add(new ParameterRequirement(Parameter.TransactionSequenceCounter, false));
            rules.add(new ParameterRequirement(Parameter.DefaultValueForDDOL, false));
            rules.add(new ParameterRequirement(Parameter.DefaultValueForTDOL, false));
            rules.add(new ParameterRequirement(Parameter.AuthorizationResponseCodeList, false));
            rules.add(new ParameterRequirement(Parameter.TerminalConfiguration, false));
            rules.add(new ParameterRequirement(Parameter.OverallContactlessTransactionLimit, false));
            rules.add(new ParameterRequirement(Parameter.PINEntryDisplayPromptString, false));
            rules.add(new ParameterRequirement(Parameter.ExtraProgressMessageFlag, false));
            rules.add(new ParameterRequirement(Parameter.RetryConfigurationFlag, false));
            rules.add(new ParameterRequirement(Parameter.AcquirerExclusionList, false));
            rules.add(new ParameterRequirement(Parameter.TransactionClass, false));

            rules.add(new ParameterRequirement(Parameter.KSN, false));
            rules.add(new ParameterRequirement(Parameter.EncryptedTrack, false));
            rules.add(new ParameterRequirement(Parameter.OnlinePINBlockKeyLocator, false));

            rules.add(new ParameterRequirement(Parameter.OnlinePINBlockFormat, false));
            rules.add(new ParameterRequirement(Parameter.P2Field, false));
            rules.add(new ParameterRequirement(Parameter.GenerateACControl, false));
            rules.add(new ParameterRequirement(Parameter.TerminalApplicationVersionNumber, false));
            rules.add(new ParameterRequirement(Parameter.ForceOnlinePIN, false));
            rules.add(new ParameterRequirement(Parameter.EnableContactlessPINBypass, false));
            rules.add(new ParameterRequirement(Parameter.TransactionCategoryCode, false));
            rules.add(new ParameterRequirement(Parameter.EnableUSQuickChipMode, false));

            // Stored under the command enum; put replaces any earlier set for the same key.
            RULES.put(Command.EMVStartTransaction, rules);
        }

        {
            // EMVTransactionData
            Set<ParameterRequirement> rules = new HashSet<>();
            // Eight entries are required here: Command, TerminalFloorLimit, ThresholdValue,
            // TargetPercentage, Maximumtargetpercentage and the three TerminalActionCode values
            // for Default, Denial and Online.
            rules.add(new ParameterRequirement(Parameter.Command, true));
            rules.add(new ParameterRequirement(Parameter.AmountAuthorizedBinary, false));
            rules.add(new ParameterRequirement(Parameter.AmountAuthorizedNumeric, false));
            rules.add(new ParameterRequirement(Parameter.AmountOtherBinary, false));
            rules.add(new ParameterRequirement(Parameter.AmountOtherNumeric, false));
            rules.add(new ParameterRequirement(Parameter.AmountOfLasttransactionWithSameCard, false));
            rules.add(new ParameterRequirement(Parameter.CardIsInTheHotlist, false));
            rules.add(new ParameterRequirement(Parameter.TransactionForcedOnline, false));
            rules.add(new ParameterRequirement(Parameter.TerminalCountryCode, false));
            // The floor limit, threshold and percentage values must be present for this command
            // even though every amount entry is optional.
            rules.add(new ParameterRequirement(Parameter.TerminalFloorLimit, true));
            rules.add(new ParameterRequirement(Parameter.TerminalCapabilities, false));
            rules.add(new ParameterRequirement(Parameter.ThresholdValue, true));
            rules.add(new ParameterRequirement(Parameter.TargetPercentage, true));
            rules.add(new ParameterRequirement(Parameter.Maximumtargetpercentage, true));
            rules.add(new ParameterRequirement(Parameter.TerminalActionCodeDefault, true));
            rules.add(new ParameterRequirement(Parameter.TerminalActionCodeDenial, true));
            rules.add(new ParameterRequirement(Parameter.TerminalActionCodeOnline, true));
            rules.add(new ParameterRequirement(Parameter.DefaultValueForDDOL, false));
            rules.add(new ParameterRequirement(Parameter.DefaultValueForTDOL, false));
            rules.add(new ParameterRequirement(Parameter.PINEntryDisplayPromptString, false));
            rules.add(new ParameterRequirement(Parameter.VerificationonlyTransactionFlag, false));

            rules.add(new ParameterRequirement(Parameter.MasterSessionKeyLocator, false));
            rules.add(new ParameterRequirement(Parameter.OnlinePINBlockKeyLocator, false));
            rules.add(new ParameterRequirement(Parameter.OnlinePINBlockFormat, false));
            rules.add(new ParameterRequirement(Parameter.KSN, false));
            rules.add(new ParameterRequirement(Parameter.EncryptedTrack, false));

            RULES.put(Command.EMVTransactionData, rules);
        }

        {
            // EMVCompleteTransaction
            Set<ParameterRequirement> rules = new HashSet<>();
            // Only Command and ResultofOnlineProcess are required for completion; the
            // issuer-script, authorization and amount entries are optional.
            rules.add(new ParameterRequirement(Parameter.Command, true));
            rules.add(new ParameterRequirement(Parameter.ResultofOnlineProcess, true));
            rules.add(new ParameterRequirement(Parameter.IssuerScript1, false));
            rules.add(new ParameterRequirement(Parameter.IssuerScript2, false));
            rules.add(new ParameterRequirement(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
            rules.add(new ParameterRequirement(Parameter.AuthorizationCode, false));
            rules.add(new ParameterRequirement(Parameter.AuthorizationResponseCode, false));
            rules.add(new ParameterRequirement(Parameter.IssuerAuthenticationData, false));
            rules.add(new ParameterRequirement(Parameter.AuthorizationResponseCodeList, false));
            rules.add(new ParameterRequirement(Parameter.KSN, false));
            rules.add(new ParameterRequirement(Parameter.EncryptedTrack, false));
            rules.add(new ParameterRequirement(Parameter.AmountAuthorizedBinary, false));
            rules.add(new ParameterRequirement(Parameter.AmountAuthorizedNumeric, false));
            rules.add(new ParameterRequirement(Parameter.GenerateACControl, false));
            RULES.put(Command.EMVCompleteTransaction, rules);
        }

        {
            // EMVTransactionStop
            Set<ParameterRequirement> rules = new HashSet<>();
            // Command is the only required entry, so any request that names this command passes
            // findMissingParameter.
            rules.add(new ParameterRequirement(Parameter.Command, true));

            rules.add(new ParameterRequirement(Parameter.AlternateMessageForRemoveCardPrompt, false));
            rules.add(new ParameterRequirement(Parameter.ContactlessSignatureCheckResult, false));

            RULES.put(Command.EMVTransactionStop, rules);
        }

    }

    /**
     * Returns the stored set itself, not a copy, so a caller that changes it changes later
     * validation; returns null for commands without rules.
     */
    static Set<ParameterRequirement> getRules(Command command) {
        return (RULES.get(command));
    }

    /**
     * @return the parameter if it is missing, null if all necessary parameters exists
     */
    static Parameter findMissingParameter(Map<Parameter, Object> parameters) {
        // The cast throws ClassCastException if the Command key holds another type; a missing key
        // or a null value returns Parameter.Command.
        Command command = (Command) parameters.get(Parameter.Command);
        if (command == null) {
            return Parameter.Command;
        }

        Set<ParameterRequirement> required = getRules(command);
        // A command without rules passes with null, so nothing is checked for it.
        if (required != null) {
            for (ParameterRequirement pr: required) {
                // containsKey counts a key mapped to null as present. HashSet order is
                // unspecified, so when several required parameters are missing, which one is
                // returned is not fixed. For example, {Command: EMVCompleteTransaction} alone
                // returns ResultofOnlineProcess, and adding that key gives null.
                if (pr.isRequired() && !parameters.containsKey(pr.getParameter())) {
                    return (pr.getParameter());
                }
            }
        }

        // Reached when every required key is present, or when the command has no rules.
        return null;
    }
}
