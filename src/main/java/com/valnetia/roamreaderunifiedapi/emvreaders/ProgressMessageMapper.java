package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Turns the reader's progress codes into ProgressMessage values.
 */
abstract class ProgressMessageMapper {

	/**
	 * Convert the progress message from Landi format to a
	 * {@link ProgressMessage}.
	 * @param message Landi progress message
	 * @return mapped progress message, {@link ProgressMessage#Unknown} if not known
	 */
	protected ProgressMessage toProgressMessage(String message) {
		ProgressMessage returnMessage = ProgressMessage.Unknown;
		// Codes are matched without regard to case, and a null message throws. Some codes share a
		// value: c009 and c0ff both give PleaseRemoveCard, and c0e0 and c0ed both give
		// TransactionVoid. Codes c018 and c0fb are grouped; c019 has no mapping and gives Unknown.
		if (message.equalsIgnoreCase("c000")) {
			// Card has been detected inside contact and/or contactless
			returnMessage = ProgressMessage.CardInserted;
		} else if (message.equalsIgnoreCase("c001")) {
			// Doing application selection.
			returnMessage = ProgressMessage.ApplicationSelectionStarted;
		} else if (message.equalsIgnoreCase("c002")) {
			// Done with application selection.
			returnMessage = ProgressMessage.ApplicationSelectionCompleted;
		} else if (message.equalsIgnoreCase("c003")) {
			// User prompting for pin [first time]
			returnMessage = ProgressMessage.FirstPinEntryPrompt;
		} else if (message.equalsIgnoreCase("c004")) {
			// User prompting for pin [retry]
			returnMessage = ProgressMessage.RetrytPinEntryPrompt;
		} else if (message.equalsIgnoreCase("c005")) {
			// User prompting for pin [last try]
			returnMessage = ProgressMessage.LasttPinEntryPrompt;
		} else if (message.equalsIgnoreCase("c006")) {
			// Pin entry started.
			returnMessage = ProgressMessage.PinEntryInProgress;
		} else if (message.equalsIgnoreCase("c007")) {
			// User successfully entered pin.
			returnMessage = ProgressMessage.PinEntrySuccessful;
		} else if (message.equalsIgnoreCase("c008")) {
		// User failed to enter pin correctly.
			returnMessage = ProgressMessage.PinEntryFailed;
		} else if (message.equalsIgnoreCase("c009")) {
			// Prompt user to remove their card.
			returnMessage = ProgressMessage.PleaseRemoveCard;
		} else if (message.equalsIgnoreCase("c00a")) {
			// Error reading the ICC, the user is asked to swipe instead.
			returnMessage = ProgressMessage.ICCErrorSwipeCard;
		} else if (message.equalsIgnoreCase("c00b")) {
			// Error reading the magnetic stripe, the user is asked to re-swipe the card.
			returnMessage = ProgressMessage.SwipeErrorReswipeMagStripe;
		} else if (message.equalsIgnoreCase("c00c")) {
			// Prompt user to insert their card
			returnMessage = ProgressMessage.PleaseInsertCard;
		} else if (message.equalsIgnoreCase("c00d")) {
			// Contactless transaction reverted to contact.
			returnMessage = ProgressMessage.ContactlessTransactionRevertedToContact;
		} else if (message.equalsIgnoreCase("c00e")) {
			// Multiple contactless cards detected.
			returnMessage = ProgressMessage.MultipleContactlessCardsDetected;
		} else if (message.equalsIgnoreCase("c00f")) {
			// Cardholder pressed the cancel key.
			returnMessage = ProgressMessage.CardHolderPressedCancelKey;
		} else if (message.equalsIgnoreCase("c010")) {
			// Error reading the contactless card.
			returnMessage = ProgressMessage.ErrorReadingContactlessCard;
		} else if (message.equalsIgnoreCase("c011")) {
			// Contactless card is still in the field.
			returnMessage = ProgressMessage.ContactlessCardStillInField;
		} else if (message.equalsIgnoreCase("c012")) {
			// Message from partial online PIN change flow.
			returnMessage = ProgressMessage.FirstEnterNewPINPrompt;
		} else if (message.equalsIgnoreCase("c013")) {
			// Message from partial online PIN change flow.
			returnMessage = ProgressMessage.ValidateNewPINPrompt;
		} else if (message.equalsIgnoreCase("c014")) {
			// Message from partial online PIN change flow.
			returnMessage = ProgressMessage.RetryEnterNewPINPrompt;
		} else if (message.equalsIgnoreCase("c015")) {
			// Message from partial online PIN change flow.
			returnMessage = ProgressMessage.PINChangeFailed;
		} else if (message.equalsIgnoreCase("c016")) {
			// Message from partial online PIN change flow.
			returnMessage = ProgressMessage.PINChangeEnded;
		} else if (message.equalsIgnoreCase("c017")) {
			// Contactless interface failed, please try contact interface.
			returnMessage = ProgressMessage.ContactlessInterfaceFailedTryContact;
		} else if (message.equalsIgnoreCase("c01a")) {
			// Please see phone.
			returnMessage = ProgressMessage.PleaseSeePhone;
		} else if (message.equalsIgnoreCase("c01b")) {
			// Requests that the user presents their card again.
			returnMessage = ProgressMessage.PresentCardAgain;
		} else if (message.equalsIgnoreCase("c018")  || message.equalsIgnoreCase("c0fb")) {
			// Card has been removed.
			returnMessage = ProgressMessage.CardRemoved;
		} else if (message.equalsIgnoreCase("c0fc")) {
			// The card has been blocked.
			returnMessage = ProgressMessage.CardBlocked;
		} else if (message.equalsIgnoreCase("c0fd")) {
			// Not authorized.
			returnMessage = ProgressMessage.NotAuthorized;
		} else if (message.equalsIgnoreCase("c0fe")) {
			// Card has been removed.
			returnMessage = ProgressMessage.CompleteCardRemove;
		} else if (message.equalsIgnoreCase("c0ff")) {
			// Please remove card.
			returnMessage = ProgressMessage.PleaseRemoveCard;
		} else if (message.equalsIgnoreCase("c0fa")) {
			// Insert or swipe card.
			returnMessage = ProgressMessage.InsertOrSwipeCard;
		} else if (message.equalsIgnoreCase("c0e0")) {
			// Transaction Void.
			returnMessage = ProgressMessage.TransactionVoid;
		} else if (message.equalsIgnoreCase("c0e1")) {
			// Card read OK, remove card.
			returnMessage = ProgressMessage.CardReadOkRemoveCard;
		} else if (message.equalsIgnoreCase("c0f8")) {
			// Processing.
			returnMessage = ProgressMessage.ProcessingTransaction;
		} else if (message.equalsIgnoreCase("c0e2")) {
			// Cardholder bypassed PIN entry.
 			returnMessage = ProgressMessage.CardHolderBypassedPIN;
		} else if (message.equalsIgnoreCase("c0e3") || message.equalsIgnoreCase("c0e6")) {
			// Not accepted.
			returnMessage = ProgressMessage.NotAccepted;
		} else if (message.equalsIgnoreCase("c0e4")) {
			// Processing, don't remove card.
			returnMessage = ProgressMessage.ProcessingDoNotRemoveCard;
		} else if (message.equalsIgnoreCase("c0e5")) {
			// Authorizing
			returnMessage = ProgressMessage.Authorizing;
		} else if (message.equalsIgnoreCase("c0e7") || message.equalsIgnoreCase("c0ea")) {
			// Not accepted, please remove card.
			returnMessage = ProgressMessage.NotAcceptedRemoveCard;
		} else if (message.equalsIgnoreCase("c0e8")) {
			// Card Error.
			returnMessage = ProgressMessage.CardError;
		} else if (message.equalsIgnoreCase("c0e9")) {
			// Card Error, please remove card.
			returnMessage = ProgressMessage.CardErrorRemoveCard;
		} else if (message.equalsIgnoreCase("c0eb")) {
			// Cancelled.
			returnMessage = ProgressMessage.Cancelled;
		} else if (message.equalsIgnoreCase("c0ec")) {
			// Cancelled, please remove card.
			returnMessage = ProgressMessage.CancelledRemoveCard;
		} else if (message.equalsIgnoreCase("c0ed")) {
			// Transaction void.
			returnMessage = ProgressMessage.TransactionVoid;
		} else if (message.equalsIgnoreCase("c0ee")) {
			// Transaction void, remove card.
			returnMessage = ProgressMessage.TransactionVoidRemoveCard;
		} else if (message.equalsIgnoreCase("c0ef")) {
			// Unknown AID.
			returnMessage = ProgressMessage.UnknownAID;
		}
    // Every mapping is logged, including Unknown, so codes with no mapping show up in the logs.
    LogUtils.write("getEnum","getEnum::message::" + message + "::returnMessage::" + returnMessage.toString());
		return returnMessage;
	}
}
