/*
 * Stand-in (test code, not part of the library): a payment card that a test presents to the
 * StandInReader — a contact EMV card (inserted), a magnetic card (swiped) or a contactless card
 * (tapped). The reader builds its replies from what is set here.
 */
package com.valnetia.stubs.reader;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Card {

    public enum Kind { CONTACT, MAGNETIC, CONTACTLESS }

    /** One application on a chip card: AID (hex), label (text) and priority indicator. */
    public static final class Application {
        final String aid;
        final String label;
        final int priority;

        Application(String aid, String label, int priority) {
            this.aid = Hex.normalize(aid);
            this.label = label;
            this.priority = priority;
        }
    }

    final Kind kind;
    /** EMV data elements of the card: tag (hex) to value (hex). */
    final Map<String, String> tags = new LinkedHashMap<>();
    final List<Application> applications = new ArrayList<>();
    String track1;
    String track2;
    String track3;
    String virtualTrack;
    String virtualTrack5;
    String encryptedData;
    ErrorCode status;
    boolean online = true;
    boolean unreadable;

    private Card(Kind kind) {
        this.kind = kind;
    }

    public static Card contact() {
        return new Card(Kind.CONTACT);
    }

    public static Card magnetic() {
        return new Card(Kind.MAGNETIC);
    }

    public static Card contactless() {
        return new Card(Kind.CONTACTLESS);
    }

    /** A data element of the card, e.g. tag("5A", "4761739001010010"). */
    public Card tag(String tag, String valueHex) {
        tags.put(Hex.normalize(tag), Hex.normalize(valueHex));
        return this;
    }

    /** A text data element, e.g. text("5F20", "CARDHOLDER/VISA"); stored as its ASCII bytes. */
    public Card text(String tag, String value) {
        return tag(tag, Hex.of(Hex.ascii(value)));
    }

    /**
     * An application of a chip card. With one application the reader selects it itself; with
     * more it answers the start of a transaction with the list and waits for the host's choice.
     */
    public Card application(String aid, String label, int priority) {
        applications.add(new Application(aid, label, priority));
        return this;
    }

    /** The magnetic tracks as the stripe holds them, sentinels included (null for none). */
    public Card tracks(String track1, String track2, String track3) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        return this;
    }

    /** Reader-built virtual track (hex). */
    public Card virtualTrack(String hex) {
        this.virtualTrack = Hex.normalize(hex);
        return this;
    }

    /** Virtual track 5 (hex): 6 ASCII bytes of PAN, 3 of service code, then the name. */
    public Card virtualTrack5(String hex) {
        this.virtualTrack5 = Hex.normalize(hex);
        return this;
    }

    /** The encrypted card data (hex) the reader sends with its KSN after reading this card. */
    public Card encryptedData(String hex) {
        this.encryptedData = Hex.normalize(hex);
        return this;
    }

    /**
     * The status word the reader gives when it starts a transaction on this card (e.g.
     * CardExpired); the reply body is still the card's data.
     */
    public Card status(ErrorCode status) {
        this.status = status;
        return this;
    }

    /**
     * Whether the card asks to go online (default): contact cards answer transaction data with
     * the online DOL (else the response DOL); contactless cards answer the start with the
     * contactless online DOL (else the contactless response DOL).
     */
    public Card online(boolean online) {
        this.online = online;
        return this;
    }

    /** A swipe that cannot be read. */
    public Card unreadable() {
        this.unreadable = true;
        return this;
    }

    @Override
    public String toString() {
        return kind.toString().toLowerCase(Locale.ROOT) + " card " + tags;
    }
}
