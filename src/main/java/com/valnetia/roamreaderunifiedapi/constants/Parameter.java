/*
 * Describes every tag or reader data item as an enum constant whose constructor arguments fix a
 * tag number, a minimum and maximum length, a value format and a proprietary flag. Constants
 * declared without arguments go through the empty constructor, so their tag and both lengths stay
 * 0, their format stays null and they are not proprietary. Both getEnum overloads resolve a tag by
 * scanning values() in declaration order and returning the first match, so where two constants
 * share a tag the earlier one wins. getTagString and getDebugString turn a constant's fields into
 * hex text and a one-line table row.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Tags and reader data items, with their tag number, length limits, value format and
 * whether they are proprietary. Constants without a tag carry reader data that has no tag.
 */
public enum Parameter {
    /**
     * Tags are written as hex literals with or without the L suffix and in either letter case; an
     * int literal such as 0xDF73 widens to the same long, so 0XFF7FL and 0xFF7F compare equal in
     * getEnum.
     */
    AcquirerExclusionList(         0XFF7FL, 3, 127, ValueFormat.BINARY,                           true),
    AcquirerIdentifier(            0X9F01L, 6, 6,   ValueFormat.NUMERIC),
    AdditionalTerminalCapabilities(0X9F40L, 5, 5,   ValueFormat.BINARY),
    AlternateMessageForRemoveCardPrompt(0xDF73, 1, 21, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    AmexExpresspayPseudoTrack1Data(0xDF45, 62, 62 , ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS,true),
    AmexExpresspayPseudoTrack2Data(0xDF46, 39, 39,  ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    /**
     * A minimum of 0 puts an empty value within range, as it does for the next constant,
     * FCITemplate and Track2DataContactless.
     */
    DiscoverDPASPseudoTrack1Data(0xDF56, 0, 80, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    DiscoverDPASPseudoTrack2Data(0XDF57, 0, 50,  ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    AmexExpresspayUnpredictableNumberRange(0xDF44, 2, 2 ,  ValueFormat.NUMERIC, true),
    AmountAuthorizedBinary(        0x81L,   4, 4,   ValueFormat.BINARY),
    AmountAuthorizedNumeric(       0X9F02L, 6, 6,   ValueFormat.NUMERIC),
    AmountOfLasttransactionWithSameCard(0xDF25, 4, 4, ValueFormat.NUMERIC, true),
    AmountOtherBinary(             0X9F04L, 4, 4,   ValueFormat.BINARY),
    AmountOtherNumeric(            0X9F03L, 6, 6,   ValueFormat.NUMERIC),
    AmountReferenceCurrency(       0X9F3AL, 4, 4,   ValueFormat.BINARY),
    ApplicationCurrencyExponent(   0X9F44L, 1, 1,   ValueFormat.NUMERIC),
    ApplicationCurrencyCode(       0X9F42L, 2, 2,   ValueFormat.BINARY),
    ApplicationCryptogram(         0X9F26L, 8, 8,   ValueFormat.BINARY),
    ApplicationDiscretionaryData(  0X9F05L, 1, 32,  ValueFormat.BINARY),
    ApplicationEffectiveDate(      0X5F25L, 3, 3,   ValueFormat.NUMERIC),
    ApplicationExpirationDate(     0X5F24L, 3, 3,   ValueFormat.NUMERIC),
    ServiceCode(                   0X5F30L, 2, 2,   ValueFormat.NUMERIC),
    ApplicationFileLocator(        0X94L,   1, 252, ValueFormat.BINARY),
    ApplicationIdentifier(         0X4FL,   5, 16,  ValueFormat.BINARY),
    ApplicationInterchangeProfile( 0X82L,   2, 2,   ValueFormat.BINARY),
    ApplicationLabel(              0X50L,   1, 16,  ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    ApplicationPreferredName(      0X9F12L, 1, 16,  ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    ApplicationPriorityIndicator(  0X87L,   1, 1,   ValueFormat.BINARY),
    ApplicationTemplate(           0X61L,   1, 252, ValueFormat.BINARY),
    ApplicationTransactionCounter( 0X9F36L, 2, 2,   ValueFormat.BINARY),
    ApplicationUsageControl(       0X9F07L, 2, 2,   ValueFormat.BINARY),
    ApplicationVersionNumber(      0X9F08L, 2, 2,   ValueFormat.BINARY),
    TerminalApplicationVersionNumber( 0X9F09L, 2, 2,   ValueFormat.BINARY),
    AuthorizationCode(             0X89L,   6, 6,   ValueFormat.FORMAT_DEFINED_BY_PAYMENT_SYSTEMS),
    AuthorizationResponseCode(     0X8AL,   2, 2,   ValueFormat.ALPHANUMERIC),
    AuthorizationResponseCodeList( 0xDF16, 20, 20,  ValueFormat.ALPHANUMERIC, true),
    BankIndentifierCode(           0X5F54L, 8, 11,  ValueFormat.BINARY),
    /**
     * First constant declared without arguments, so its tag is 0; every tagless constant shares
     * tag 0 and the scan stops at the first, so getEnum(0) or getEnum("0") returns BatteryLevel
     * rather than null.
     */
    BatteryLevel,
    IsDeviceCharging,
    /**
     * A three-byte tag: 0xDF8222 is above 0xFFFF, so getTagString prints it as the six digits
     * DF8222.
     */
    CanadianFlag(                  0XDF8222L, 32, 32, ValueFormat.NUMERIC, true),
    CardAdditionalProcesses(       0X9F68L, 4, 4,   ValueFormat.BINARY),
    CardExpDate,
    CardholderLanguage(            0xdf12, 2, 2,    ValueFormat.ALPHANUMERIC, true),
    CardHolderName(                0X5F20L, 2, 26,  ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    CardholderVerificationMethodList( 0x8eL, 1, 252, ValueFormat.BINARY),
    CardholderVerificationMethodResult( 0X9F34L, 3, 3, ValueFormat.BINARY),
    CardIsInTheHotlist(            0XDF26L, 1, 1,   ValueFormat.BINARY,           true),       
    CardRiskManagementDataObjectList1( 0X8CL, 1, 252, ValueFormat.BINARY),
    CardRiskManagementDataObjectList2( 0X8DL, 1, 252, ValueFormat.BINARY),
    CardType,

    //certification authority public key index
    CertificationAuthorityPublicKeyIndex( 0X8FL, 1, 1, ValueFormat.BINARY),

	  CertificationVerificationValue              (0xDF50,12, 12, ValueFormat.NUMERIC, true),
    Command,
    ContactlessInformationOut                   (0xDF6F, 2, 2, ValueFormat.NUMERIC, true),
    ContactlessKernelIdentifier                 (0xDF6C, 2, 2, ValueFormat.NUMERIC, true),
    ContactlessSignatureCheckResult             (0xDF6E, 1, 1, ValueFormat.NUMERIC, true),
  
    CryptogramInformationData(0X9F27L,1, 1, ValueFormat.BINARY),
    CustomerExclusiveData(0X9F7CL,1, 32, ValueFormat.BINARY),
    CVMOUTresult(0xDF38      ,1, 2, ValueFormat.NUMERIC, true ),
    DedicatedFileName(            0X84L,   5, 16,  ValueFormat.BINARY),
    DefaultValueForDDOL(           0xDF15, 1, 256, ValueFormat.BINARY, true),
    DefaultValueForTDOL(           0xDF18, 1, 256, ValueFormat.BINARY, true),
    DirectoryDefinitionFile(      0X9DL, 5, 16, ValueFormat.BINARY),
    DirectoryDiscretionaryTemplate(0X73L, 1,  252, ValueFormat.BINARY),
    DynamicDataAuthenticationDataObjectList( 0X9F49L, 1, 252, ValueFormat.BINARY),
    PackedEncryptedTrack,
    EMVTLVData,
    EncryptedTrackDataMode,
    ErrorCode,
    ErrorDetails,
    ExtraProgressMessageFlag                    (0xDF68, 1, 1, ValueFormat.BINARY, true),
    FileControlInformationIssuerDiscretionaryData(0XBF0CL,1,222, ValueFormat.BINARY),
    FileControlInformationTemplate(               0XA5L,  1,252, ValueFormat.BINARY),
    FDDAVersion(0X9F69L,1, 32, ValueFormat.BINARY),
    FormatID,
    /**
     * Shares tag 0x9F6E with PayPassThirdPartyData, declared later, so a lookup of 9F6E always
     * returns FormFactorIndicator.
     */
    FormFactorIndicator(0X9F6EL,4, 4, ValueFormat.BINARY),
    GenerateACControl                           (0xdf72, 1, 1, ValueFormat.NUMERIC, true),
    HandOverCardFlag                            (0xdf71, 1, 1, ValueFormat.BINARY, true),

    ICCDynamicNumber(          0X9F4CL,2, 8,   ValueFormat.BINARY),
    //ICC PIN Encipherment Public Key
        ICCPINEnciphermentPublicKeyCertificate(0X9F2DL,1, 248, ValueFormat.BINARY),
        ICCPINEnciphermentPublicKeyExponent(0X9F2EL, 1, 3, ValueFormat.BINARY),
        ICCPINEnciphermentPublicKeyRemainder(0X9F2FL, 1, 42, ValueFormat.BINARY),
    //ICC Public Key
        ICCPublicKeyCertificate(0X9F46L,1, 248, ValueFormat.BINARY),
        ICCPublicKeyExponent(0X9F47L, 1, 3, ValueFormat.BINARY),
        ICCPublicKeyRemainder(0X9F48L, 1, 42, ValueFormat.BINARY),
    InterfaceDeviceSerialNumber(               0X9F1EL,  8, 8, ValueFormat.ALPHANUMERIC),
    InternationalBankAccountNumber(0X5F53L, 1, 34, ValueFormat.BINARY),
    IssuerApplicationData(0X9F10L, 1,32, ValueFormat.BINARY),
    IssuerAuthenticationData(0X91L, 8, 16, ValueFormat.BINARY),
    IssuerCountryCode(0X5F28L, 2, 2, ValueFormat.NUMERIC),
    IssuerCountryCodeAlpha2(0X5F55L, 2, 2, ValueFormat.ALPHABETIC),
    IssuerCountryCodeAlpha3(0X5F56L, 3, 3, ValueFormat.ALPHABETIC),
    IssuerIdentificationNumber(0X42L, 3, 3, ValueFormat.NUMERIC),
    IssuerPublicKeyExponent(0X9F32L, 1, 3, ValueFormat.BINARY),
    IssuerPublicKeyRemainder(0X92L,1,  36, ValueFormat.BINARY),
    /**
     * The lowercase l suffix still makes this the long value 0x71.
     */
    IssuerScript1(0X71l,1, 256, ValueFormat.BINARY),
    IssuerScript2(0X72L,1,  256, ValueFormat.BINARY),
    IssuerScriptCommand(0X86L,1,  261, ValueFormat.BINARY),
    IssuerScriptResults                          			(0xdf11, 5, 160, ValueFormat.NUMERIC, true),
    /**
     * Passing false gives the same result as the four-argument constructor, which leaves
     * proprietary false.
     */
    IssuerScriptResultsForProcessor(0X9F5BL ,1,5, ValueFormat.BINARY, false), 
    KSN                                          			(0xDF8225, 20, 20, ValueFormat.BINARY,true),
    EncryptedIsoPinBlock,
    ListOfTransactionTypesUsedByTheApplication(0xDF3A, 5, 5, ValueFormat.NUMERIC, true),
    LanguagePreference(0X5F2DL, 2, 8, ValueFormat.ALPHANUMERIC),
    Last4PANDigits,
    ListOfApplicationIdentifiers,
    LogFormat(                                               0X9F4FL, 1, 256, ValueFormat.BINARY),
    MACData                                                 (0xDF8205, 16, 16, ValueFormat.NUMERIC, true),
    MACDOL                                                  (0xDF8204, 16, 256, ValueFormat.BINARY, true),
    MACInitialisationVector                                 (0xDF8206, 8, 8, ValueFormat.NUMERIC, true),
    /**
     * The leading zeros in 0x00DF8220 do not change the value, so getTagString still gives the six
     * digits DF8220.
     */
    MasterSessionKeyLocator	(					0x00DF8220,     4,  4, ValueFormat.NUMERIC, true),
    Maximumtargetpercentage                                 (0xDF09, 1, 1, ValueFormat.NUMERIC, true),
    MerchantCategoryCode                                    (0X9F15L, 2, 2, ValueFormat.NUMERIC),
    MerchantIdentifier                                      (0X9F16L, 15, 15, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    OnGuardModeStatus,
    OnlinePINBlock										(0X0000DF4F,     8,   8, ValueFormat.NUMERIC, true),
    OnlinePINBlockFormat							( 0X00DF8202,    1,   1, ValueFormat.NUMERIC, true),
    OnlinePINBlockKeyLocator                                  ( 0X00DF8200,     4,   4, ValueFormat.NUMERIC, true),
    OnlinePINSMID									(0X0000DF4E,    10, 10, ValueFormat.NUMERIC, true),
    OverallContactlessTransactionLimit          (0xdf65, 4, 4, ValueFormat.NUMERIC, true),
    PAN(0X5AL, 1, 10, ValueFormat.COMPRESSED_NUMERIC),
    PANSequenceNumber(0x5f34, 1, 1, ValueFormat.NUMERIC),
    PartialTrackData,
    /**
     * Reachable only by name: getEnum(0x9F6E) stops at FormFactorIndicator further up.
     */
    PayPassThirdPartyData(0X9F6EL, 5, 32, ValueFormat.BINARY),

    PayPassTransactionOutcome(0xDF6D, 1, 1, ValueFormat.NUMERIC, true),
    PINEntryDisplayPromptString(0xDF69, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    POSEntryMode(0X9F39L, 1, 1, ValueFormat.NUMERIC),
    ProcessingOptionsDataObjectList(0X9F38L, 1, 256, ValueFormat.BINARY),
    ReaderRiskParameterRecord( 0xDF6B,  1, 256, ValueFormat.NUMERIC, true), 
    ReaderVersion,
    ResponseCode,
    ResponseMessageTemplateFormat1(      0X80L, 1, 256, ValueFormat.BINARY),
    ResponseMessageTemplateFormat2(0X77L, 1,  256, ValueFormat.BINARY),
    ResponseType,
    ResultofOnlineProcess(0xDF39, 1, 1, ValueFormat.NUMERIC, true),
    RetryConfigurationFlag(0xDF74, 1, 1, ValueFormat.BINARY, true),
    RoamEncryptedEMVdata(0x00DF8223, 1, 256, ValueFormat.BINARY, true),    // same tag as EncryptedTrack
    /**
     * RoamEncryptedEMVdata is declared first with the same tag, so getEnum(0xDF8223) returns
     * RoamEncryptedEMVdata and never EncryptedTrack.
     */
    EncryptedTrack(0x00DF8223, 1, 256, ValueFormat.BINARY, true),

    ManuallyEnteredPAN(0x00DF8226, 1, 10, ValueFormat.COMPRESSED_NUMERIC),
    ManuallyEnteredExpiryDate(0x00DF8227, 4, 4, ValueFormat.NUMERIC),
       
    RawResponse,
    RawResponseWithResponseCode,
    
    SignedDynamicApplicationData(0X9F4BL,1, 248, ValueFormat.BINARY),
    SignedStaticApplicationData(0X93L,1,  248, ValueFormat.BINARY),
    StaticDataAuthenticationTagList(0X9F4AL,1,256, ValueFormat.BINARY),
    TargetPercentage(                               0xdf08  , 1, 1, ValueFormat.NUMERIC, true),
    TerminalActionCodeDefault( 0XDF03,5, 5, ValueFormat.NUMERIC,        true),
    TerminalActionCodeDenial(  0XDF04,5, 5, ValueFormat.NUMERIC,        true),
    TerminalActionCodeOnline(  0XDF05,5, 5, ValueFormat.NUMERIC,        true),
    TerminalApplicationIdentifier(0X9F06L, 5, 16, ValueFormat.BINARY),
    TerminalCapabilities(0X9F33L, 3, 3, ValueFormat.BINARY),
    /**
     * The annotation does not affect lookup: getEnum(0xDF3D) still returns TerminalConfiguration.
     */
    @Deprecated
    TerminalConfiguration(0XDF3DL, 1, 1, ValueFormat.NUMERIC, true),
    TerminalCountryCode(0X9f1aL, 2, 2, ValueFormat.NUMERIC),
    TerminalDecisionafterGenerateAC(                                0xDF31, 1, 1, ValueFormat.BINARY, true),
    TerminalFloorLimit(0X9F1BL, 4, 4, ValueFormat.BINARY),
    TerminalIdentification(0X9F1CL, 8, 8, ValueFormat.ALPHANUMERIC),
    /**
     * 0X0DF0B is 0xDF0B with a leading zero and prints as DF0B.
     */
    TerminalOptions                               (0X0DF0B, 1, 1, ValueFormat.BINARY,             true),
    TerminalRiskManagementData(0X9F1DL, 1, 8, ValueFormat.BINARY),
    TerminalType(0X9F35L, 1, 1, ValueFormat.NUMERIC),
    ThresholdValue                                  (0xdf07, 4, 4, ValueFormat.NUMERIC, true),
    Track1Data(0X56, 76, 76, ValueFormat.BINARY),
    /**
     * Unlike Track1Data above, the track items from here through VirtualTrack5Data carry no tag.
     */
    Track2Data,
    Track3Data,
    Track1Status,
    Track2Status,
    Track3Status,
    VirtualTrackData,
    VirtualTrack5Data,
    /**
     * Shares tag 0x9F6B with Track2DataContactless, declared later, so getEnum returns this
     * constant for that tag; the two also differ in minimum length, 1 here against 0.
     */
    Track2DataMasterCard(0x9F6B, 1, 19, ValueFormat.BINARY),
    Track2EquivalentData(0X57L, 1, 19, ValueFormat.BINARY),
    TransactionCertificateDataObjectList(         0X97L,    1,  256, ValueFormat.BINARY),
    TransactionCertificateHashValue(                              0X98L,    20, 20,  ValueFormat.BINARY),
    TransactionClass(               0xdf4d, 1, 1, ValueFormat.NUMERIC, true),
    TransactionCurrencyCode(      0X5F2AL,      2,  2,  ValueFormat.NUMERIC),
    TransactionCurrencyExponent(          0X5F36L,      1,   1,  ValueFormat.NUMERIC),
    TransactionDate(                        0X9AL,      3, 3,  ValueFormat.NUMERIC),
    
    TransactionForcedOnline                                 (0xDF1C,     1,       1,              ValueFormat.BINARY,     true),       
    TransactionPersonalIdentificationNumberData(0X99L,      1,     256, ValueFormat.BINARY),
    TransactionReferenceCurrency(                 0X9F3CL,      2,    2, ValueFormat.NUMERIC),
    TransactionReferenceCurrencyExponent(         0X9F3DL,      1,    1, ValueFormat.NUMERIC),
    TransactionSequenceCounter(                   0X9F41L,      2,    4, ValueFormat.NUMERIC),
    TransactionStatusInformation(   0X9B, 2, 2,  ValueFormat.BINARY),
    TransactionTime(                                              0X9F21L,   3, 3,  ValueFormat.NUMERIC),
    TransactionType(                                              0X9CL,     1,   1,  ValueFormat.NUMERIC),
    TransactionTypeDescription(                                   0xDF70, 1, 21, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS,true),
    TerminalVerificationResults(                  0X95L,     5, 5, ValueFormat.BINARY),
    UnpredictableNumber(                          0X9F37L,   4, 4, ValueFormat.BINARY),
    VerificationonlyTransactionFlag              (0xDF75, 1, 1, ValueFormat.BINARY, true),

    TransactionCategoryCode(0x9F53, 1, 1, ValueFormat.ALPHANUMERIC),
    VisaContactlessOfflineAvailableSpendingAmount(          0X9F5DL, 6, 6, ValueFormat.NUMERIC),
    VisaDebitOptOut                                         (0x00DF8221,     1,   1, ValueFormat.BINARY, true),
    VisaTerminalEntryCapability                             (0xdf6a,     1,   1,              ValueFormat.NUMERIC,                           true),

    WrapperforIssuerScriptTagWithIncorrectLength(0XDF0C, 2, 256, ValueFormat.NUMERIC,true),
    ApplicationReferenceCurrency(0X9F3BL,2, 8, ValueFormat.NUMERIC),
    ApplicationReferenceCurrencyExponent(0X9F43L,1, 1, ValueFormat.NUMERIC,false),
    CardholderNameExtended(0X9F0BL,27, 45, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    DataAuthenticationCode(0X9F45L,2, 2, ValueFormat.BINARY),
    FCITemplate(0X6FL,0, 252, ValueFormat.BINARY),
    IssuerActionCodeDefault(0X9F0DL,5, 5, ValueFormat.BINARY),
    IssuerActionCodeDenial(0X9F0EL,5, 5, ValueFormat.BINARY),
    IssuerActionCodeOnline(0X9F0FL,5, 5, ValueFormat.BINARY),
    IssuerCodeTableIndex(0X9F11L,1, 1, ValueFormat.BINARY),
    IssuerPublicKeyCertificate(0X90L,64, 248, ValueFormat.BINARY),
    LowerConsecutiveOfflineLimit(0X9F14L,1, 1, ValueFormat.BINARY),
    PersonalIdentificationNumberTryCounter(0X9F17L, 1, 1, ValueFormat.BINARY),
    ShortFileIndicator(0X88L,1, 1, ValueFormat.BINARY),
    Track1DiscretionaryData(0X9F1FL,1, 255, ValueFormat.BINARY),
    Track2DiscretionaryData(0X9F20L, 1, 255, ValueFormat.BINARY),
    UpperConsecutiveOfflineLimit(0X9F23L,1, 1, ValueFormat.BINARY),

    CVC3(0x9F61,2, 2, ValueFormat.BINARY),
    PCVC3(0x9F62, 6, 6, ValueFormat.BINARY),
    LogEntry(0x9F4D,2, 2, ValueFormat.BINARY),  
    IssuerURL(0x5F50,1, 255, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    VLPAvailableFunds(0x9F79,1, 255, ValueFormat.BINARY),
    VLPFundsLimit(0x9F77,1, 255, ValueFormat.BINARY),
    VLPIssuerAuthorisationCode(0x9F74,6, 6, ValueFormat.ALPHABETIC),
    VLPSingleTransactionLimit(0x9F78,1, 255, ValueFormat.BINARY),
    TerminalCompatibilityIndicator(0x9F52,1, 1, ValueFormat.BINARY),
    VLPResetThreshold(0x9F6D, 1, 6, ValueFormat.BINARY),
    VLPTerminalTransactionLimit(0x9F7B, 1, 255, ValueFormat.BINARY),
    LastOnlineApplicationTransactionCounterRegister(0x9F13, 2, 2, ValueFormat.BINARY),
    PUNATCTrack1(0x9F63, 6, 6, ValueFormat.BINARY),
    NATCTrack2(0x9F67, 1, 1, ValueFormat.BINARY),
    CVC3Track1(0x9F60, 2, 2, ValueFormat.BINARY),
    NATCTrack1(0x9F64, 1, 1, ValueFormat.BINARY),
    PCVC3Track2(0x9F65, 2, 2, ValueFormat.BINARY),
    /**
     * Declared after Track2DataMasterCard with the same tag 0x9F6B, so getEnum never returns it;
     * it is reachable by name, for example through valueOf.
     */
    Track2DataContactless(0x9f6b, 0, 19, ValueFormat.BINARY),
    CertificationAuthorityPKI(0x9f22, 1, 1, ValueFormat.BINARY),
    IssuerScriptIdentifier(0x9f18, 4, 4, ValueFormat.BINARY),
    MerchantNameLocation(0x9f4e, 1, 255, ValueFormat.BINARY),
    VLPTerminalSupportIndicator(0x9f7A, 1, 1, ValueFormat.NUMERIC),
    AccountType(0x5F57, 1, 1, ValueFormat.NUMERIC),
    PUNATCTrack2(0x9F66, 2, 2, ValueFormat.BINARY),
    CardTransactionQualifiers(0x9F6C, 2, 2, ValueFormat.BINARY),
    /**
     * From here through ZipCode every constant is declared without arguments, so each has tag 0,
     * both lengths 0 and a null value format.
     */
    P2Field,
	
	SystemCountPowerON,
    SystemCountKeyHit,
    SystemCountTotalSwipes,
    SystemCountAudioJackInsertions,
    SystemCountUSBEvent,
    SystemCountBadSwipes,
    SystemCountFallbackSwipes,
    SystemCountChipInsertions,
    SystemCountPowerOnFailForChipCards,
    SystemCountAPDUFailForChipCards,
    SystemCountRFWupa,
    SystemCountClessActivateFail,
    SystemCountClessAPDUFail,
    SystemCountCharges,
    SystemCountBluetoothConnectionsLost,
    SystemCountOutOfBattery,
    SystemCountCompleteCharge,
    SystemCountCommands,
    ReaderVersionInfo,
    KeyMappingInfo,
    CertificateFilesVersionInfo,
    VasVersion,
    VasMerchantCount,
    LastVasErrorMessage,
    VasExchangedMessageLog,
    VasData,
    FirmwareChecksum,
    FirmwareVersion,
    ZipCode,
    ApplicationProgramIdentifier(0x9F5A, 1, 16, ValueFormat.BINARY),
    /**
     * Built with the four-argument constructor, so isProprietary returns false even though the tag
     * is three bytes long.
     */
    OutcomeParameterSet(0XDF8129, 8, 8, ValueFormat.BINARY),
    ForceOnlinePIN(      0XDF8230, 1, 1, ValueFormat.BINARY, true),
    EnableContactlessPINBypass(      0XDF8231, 1, 1, ValueFormat.BINARY, true),
    POSCardholderInteractionInformation(0XDF4B, 3, 3, ValueFormat.BINARY),
    EnableUSQuickChipMode(0XDF8232, 1, 1, ValueFormat.BINARY, true),
    /**
     * Tagless, like the two constants after it.
     */
    RedactedCardNumber,
    BluetoothDeviceRssi,
    UsbDeviceInfo
    ;

    /**
     * Written only by the four-argument constructor and never changed afterwards; tagless
     * constants leave valueFormat null, both lengths 0 and tag 0.
     */
    private ValueFormat      valueFormat;
    private int                    maxLength;
    private int                    minLength;
    private long                   tag;
    /**
     * Defaults to false; only the five-argument constructor sets it.
     */
    private boolean                proprietary;  // whether the tag is proprietary

    /**
     * Linear scan over values(), which builds a new array on each call, comparing the stored long
     * tag; it returns the first constant in declaration order whose tag matches. For example
     * getEnum(0x9F02) returns AmountAuthorizedNumeric and getEnum(0x9F6E) returns
     * FormFactorIndicator.
     */
    public static Parameter getEnum(long tagEnum) {
        for (Parameter item : Parameter.values()) {
            if (item.getTag() == tagEnum) {
                return item;
            }
        }
        // Reached when no constant has the requested tag, for example 0x1234.
        return null;
    }
    /**
     * Parses the text as hex digits without a 0x prefix, so "9f02" and "9F02" both give 0x9F02 and
     * AmountAuthorizedNumeric; a null argument yields null, while an empty string, a 0x prefix or
     * any non-hex character makes Long.parseLong throw NumberFormatException.
     */
    public static Parameter getEnum(String tagEnum) {
        if(tagEnum != null) {
            return getEnum(Long.parseLong(tagEnum, 16));
        }
        return null;
    }
    /**
     * Used by the tagless constants; it assigns nothing, so every field keeps its Java default.
     */
    Parameter(){
    }

    /**
     * Delegates to the four-argument constructor for tag, lengths and format, then sets the
     * proprietary flag, which the four-argument form leaves false.
     */
    Parameter(long tag, int minLength, int maxLength, ValueFormat valueFormat, boolean isProprietary) {
        this(tag, minLength, maxLength, valueFormat);
        this.proprietary = isProprietary;
    }

    /**
     * Leaves proprietary at its default of false, so constants built only through this form, such
     * as AcquirerIdentifier, are not proprietary.
     */
    Parameter(long tag, int minLength, int maxLength, ValueFormat valueFormat) {
        this.tag = tag;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.valueFormat = valueFormat;
    }

    public int getMaxLength(){
        return maxLength;
    }

    /**
     * Both bounds are 0 for tagless constants.
     */
    public int getMinLength(){
        return minLength;
    }

    /**
     * Returns 0 for every tagless constant, so the value alone cannot tell those constants apart.
     */
    public long getTag(){
        return tag;
    }

    /**
     * Picks the width by magnitude and pads with zeros in upper case: 0xDF8222 gives DF8222,
     * 0x9F02 gives 9F02, 0x5A gives 5A, and a tagless constant's 0 gives 00. 0xFF stays two digits
     * while 0x100 becomes 0100, and since the widths are minimums, a tag above 0xFFFFFF would
     * print in full with more digits.
     */
    public String getTagString() {
        if(tag > 0xFFFF) {
            return String.format("%06X", tag);
        }
        if(tag > 0xFF) {
            return String.format("%04X", tag);
        }
        return String.format("%02X", tag);
    }

    /**
     * Null for the tagless constants, so callers reading the format must handle that case.
     */
    public ValueFormat getTagValueFormat(){
        return valueFormat;
    }

    /**
     * Compares the two limits only: ApplicationIdentifier, 5 to 16, is variable;
     * AcquirerIdentifier, 6 to 6, is not; a tagless constant, with both limits at 0, is not.
     */
    public boolean isVariableLength() { return maxLength != minLength; }

    /**
     * True only for constants built with the five-argument constructor and passed true.
     */
    public boolean isProprietary() { return proprietary; }

    /**
     * Builds one table-style row. The name and a comma are joined straight onto RUAParameter with
     * no space and left-justified in a field of at least 46 characters; longer names are not cut.
     * The row then holds the quoted hex tag, both lengths, RUA followed by the format's string
     * form, and YES or NO for the proprietary flag. For AmountAuthorizedNumeric it starts with {
     * RUAParameterAmountAuthorizedNumeric, and continues with "9F02", 6, 6 and NO.
     */
    public String getDebugString(){
        StringBuilder str = new StringBuilder();
        String name = toString();
        str.append("{ RUAParameter");
        str.append(String.format("%1$-46s", name + ","));
        str.append(" \"").append(getTagString()).append("\", ");
        str.append(getMinLength()).append(", ");
        str.append(getMaxLength()).append(", ");
        // A tagless constant has a null format, which StringBuilder appends as the text null,
        // giving RUAnull.
        str.append("RUA").append(getTagValueFormat()).append(", ");
        str.append(isProprietary() ? "YES" : "NO");
        str.append(" },");
        return str.toString();

    }
}
