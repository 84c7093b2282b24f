/*
 * Holds the user-visible text of the loader as public static String fields that Eclipse NLS fills
 * in once, when the class is first initialized, by copying each properties entry whose key equals
 * a field's name. Callers read the fields directly, as Runner does for its result dialog, so no
 * lookup method or instance is involved. The mapping is purely by name: renaming a field, or its
 * key in any locale's properties file, breaks the link for that text. Fields may sit before or
 * after the static initializer, because binding works by reflection over all declared fields of
 * the class.
 */
package com.selnelor.hiloader;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the bundle, resolved on the classpath as messages.properties in the
     * com/selnelor/hiloader folder, plus any locale variants; the trailing marker tells Eclipse's
     * externalized-string check to ignore this literal.
     */
    private static final String BUNDLE_NAME = "com.selnelor.hiloader.messages"; //$NON-NLS-1$

    /**
     * Private so the class is never instantiated; every text lives in a static field.
     */
    private Messages() {
    }

    /**
     * Several keys share one declaration here, but each name still binds on its own, and the
     * field's exact spelling, including all-capital names such as XMLINVALID, must match its key.
     */
    public static String SymbolRate, ValidSymbolRate, Cable;
    public static String Satellite, TransferMode, InsertLinkedDescriptor;
    public static String InsertEmptyPacket, PackageOptions, Terrestrial, Warning, XMLINVALID;
    public static String TerrestrialBandwidth, TerrestrialConstellation,SELECTFILE;
    /**
     * The suffixes 000, 001 and 010 are part of each key; these are separate fields, so choosing
     * one by a computed suffix needs an explicit switch or reflection.
     */
    public static String TerrestrialBandwidthValue000,TerrestrialBandwidthValue001,TerrestrialBandwidthValue010;
    public static String TerrestrialConstellation000,TerrestrialConstellation001,TerrestrialConstellation010;
    public static String CableModulation01,CableModulation02,CableModulation03, SEL,SsuaUpgradeInfoGroup_FileLengthError;
    public static String CableModulation04,CableModulation05, CableModulation00;
    public static String CableModulation, FileSize_Maximum, FileSize_Minimum,CableModuValue;
    public static String FileSize_Error, FileSize_Null, FileSize_Value,PARTITIONNAMECOL,PARTITIONVERSIONCOL,PARTITIONVERIFYTAGCOL;
    public static String CableFrequency, TerrestrialCentreFrequency, FileSizeMultiples;
    public static String TsError,ControlInformationInsertionFrequencyTitle,Information;
    public static String Undefined, Nonforcibleupgrade,IsOverWrite,UpgradeType,Forcibleupgrade,DataPackageError,ControlInformationInsertionFrequency, ControlInformationInsertionFrequencyTip;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Declared after the static initializer yet still bound, because binding covers every field of
     * the class; these fields must stay without initializers, since an initializer placed below
     * the static block would run later and overwrite the bound text.
     */
    public static String UpgradeInfoGroup_OriginalNetworkId;

    /**
     * Each numbered name is an opaque key and the gaps in the sequence need no entries, but every
     * field listed here needs a matching properties entry, otherwise NLS fills it with a
     * missing-message placeholder instead of real text.
     */
    public static String HiLoaderComposite_0;
    public static String HiLoaderComposite_1;
    public static String HiLoaderComposite_2;
    public static String HiLoaderComposite_3;
    public static String HiLoaderComposite_4;
    public static String HiLoaderComposite_5;
    /**
     * Runner uses this as the title of the dialog that reports the result of each packaging job.
     */
    public static String HiLoaderComposite_9;
    public static String HiLoaderComposite_10;
    public static String HiLoaderComposite_11;
    public static String HiLoaderComposite_12;
    public static String HiLoaderComposite_13;
    public static String HiLoaderComposite_14;
    public static String HiLoaderComposite_15;
    public static String HiLoaderComposite_InvalidInput;
    public static String HiLoaderComposite_SelectFile;
    public static String HiLoaderComposite_InvalidUnit;
    public static String Length_should_be_with_unit_KorM_or_1024_times;
    public static String HiLoaderComposite_InvaildInputLength;
    public static String HiLoaderComposite_36;
    public static String HiLoaderComposite_MaxPartFile;
    public static String HiLoaderComposite_43;
    public static String HiLoaderComposite_44;
    public static String HiLoaderComposite_45;
    public static String HiLoaderComposite_46;
    public static String HiLoaderComposite_47;
    public static String HiLoaderComposite_48;
    public static String HiLoaderComposite_49;
    public static String HiLoaderComposite_50;
    public static String HiLoaderComposite_51;
    /**
     * Runner shows this as the success text for any builder that is not a HisiUsbPackageBuilder.
     */
    public static String HiLoaderComposite_53;
    public static String HiLoaderComposite_55;
    public static String HiLoaderComposite_56;
    public static String HiLoaderComposite_57;
    public static String HiLoaderComposite_58;
    public static String HiLoaderComposite_59;
    public static String HiLoaderComposite_60;
    /**
     * Runner's success text when the builder is a HisiUsbPackageBuilder.
     */
    public static String HiLoaderComposite_61;
    public static String HiLoaderComposite_62;
    public static String HiLoaderComposite_63;
    public static String HiLoaderComposite_64;
    public static String HiLoaderComposite_65;
    public static String HiLoaderComposite_66;
    public static String HiLoaderComposite_67;
    public static String HiLoaderComposite_70;
    public static String HiLoaderComposite_85;
    public static String HiLoaderComposite_86;
    public static String HiLoaderComposite_87;
    public static String HiLoaderComposite_88;
    public static String HiLoaderComposite_89;
    public static String HiLoaderComposite_90;
    public static String HiLoaderComposite_91;
    public static String HiLoaderComposite_SelectFileFirst;
    public static String HiLoaderComposite_ConfigFile;
    public static String HiLoaderComposite_FileSystem;
    public static String HiLoaderComposite_InvalidFileLength;
    /**
     * Runner appends the captured failure detail directly after this text, with no separator, when
     * a HisiUsbPackageBuilder job does not finish OK; with no detail only this text is shown.
     */
    public static String HiLoaderComposite_FailedToPackageUsb;
    public static String HiLoaderComposite_InvalidFileLength2;
    public static String HiLoaderComposite_InvalidFile;

    /**
     * The prefix before the underscore is plain text within the key, not a namespace or a separate
     * bundle; all these fields come from the one bundle named above.
     */
    public static String UpgradeInfoGroup_0;
    public static String UpgradeInfoGroup_1;
    public static String UpgradeInfoGroup_2;
    public static String UpgradeInfoGroup_3;
    public static String UpgradeInfoGroup_4;
    public static String UpgradeInfoGroup_5;
    public static String UpgradeInfoGroup_7;
    public static String UpgradeInfoGroup_9;
    public static String UpgradeInfoGroup_SoftwareMode;
    public static String UpgradeInfoGroup_SoftwareMode_Error;
    public static String UpgradeInfoGroup_HardwareMode;
    public static String UpgradeInfoGroup_HardwareMode_Error;
    public static String UpgradeInfoGroup_29;
    public static String UpgradeInfoGroup_32;
    public static String UpgradeInfoGroup_35;
    public static String UpgradeInfoGroup_36;
    public static String UpgradeInfoGroup_UpgradeMode;
    public static String UpgradeInfoGroup_Simple;
    public static String UpgradeInfoGroup_Enhance;
    public static String SelectFileDialog_Partition;
    public static String SelectFileDialog_BurnType;
    public static String SelectFileDialog_partitionLabel;


    public static String UpgradeInfoGroup_13;
    public static String UpgradeInfoGroup_14;
    public static String UpgradeInfoGroup_15;
    public static String UpgradeInfoGroup_23;
    public static String UpgradeInfoGroup_26;
    public static String UpgradeInfoGroup_BurningSpaceError;
    public static String UpgradeInfoGroup_FileNotFound;
    public static String UpgradeInfoGroup_FileIsEmpty;
    public static String UpgradeInfoGroup_InputError;
    /**
     * Failure prefix Runner uses for every other builder; the exception or status message it
     * captured is concatenated right after it.
     */
    public static String HiLoaderComposite_FailedToPackageTs;

    public static String SelectFileDialog_19;
    public static String SelectFileDialog_20;
    public static String SelectFileDialog_21;
    public static String SelectFileDialog_22;
    public static String SelectFileDialog_23;
    public static String SelectFileDialog_24;
    public static String SelectFileDialog_25;
    public static String SelectFileDialog_26;
    public static String SelectFileDialog_27;
    public static String SelectFileDialog_28;
    public static String SelectFileDialog_29;
    public static String SelectFileDialog_30;
    public static String SelectFileDialog_37;
    public static String SelectFileDialog_38;
    public static String SelectFileDialog_39;
    public static String SelectFileDialog_Raw;

    public static String SelectProtocolDialog_Select;

    public static String InvalidUpgradeInfo;

    public static String SsuUpgradeInfoGroup_groupId;

    public static String UsbPackageBuilder_ReadError;

    public static String UsbPackageBuilder_WriteError;

    public static String UsbPackageBuilder_CreateError;

    public static String IniFileParser_FileNumberError;

    public static String IniFileParser_EmptyValue;

    public static String IniFileParser_ValueScopeError;

    public static String IniFileParser_ErrorValue;

    public static String IniFileParser_OpenFileError;

    public static String SsuUpgradeInfoGroup_GroupIdIsEmpty;

    public static String SsuUpgradeInfoGroup_GroupIdInputError;

    public static String ValidationSpareseFailed;

    public static String InvalidFileLength;

    public static String SelectFileDialog_SaveConfig;

    public static String TsPackageBuilder_CreateError;

    public static String TsPackageBuilder_FillError;

    public static String TsPackageBuilder_ReadError;

    public static String TsPackageBuilder_2;

    public static String SsuUpgradeInfoGroup_NameInputError;

    public static String SsuUpgradeInfoGroup_PartitionVersionInputError;

    public static String SelectProtocolDialog_SelectInformation;

    public static String SerialPackageBuilder_CreateError;

    public static String SerialPackageBuilder_WriteError;

    public static String SerialPackageBuilder_ReadError;


    /**
     * These keys mix Sn and sn casing; keys are case-sensitive, so each properties entry must
     * match its field's casing exactly.
     */
    public static String UpgradeInfoGroup_Start_Sn;
    public static String UpgradeInfoGroup_End_Sn;
    public static String UpgradeInfoGroup_start_sn_isEmpty;
    public static String UpgradeInfoGroup_end_sn_isEmpty;

    public static String UpgradeInfoGroup_InputInvalid;
    public static String UpgradeInfoGroup_StartSnInputError;
    public static String UpgradeInfoGroup_EndSnInputError;
    public static String UpgradeInfoGroup_StartSnAndEndSnInputError;
    public static String InvalidFileName;
    public static String InvalidLengthFileName;
}
