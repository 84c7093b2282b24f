/*
 * Gathers seven hex-valued upgrade parameters as labelled text fields, fills them from an INI
 * parser and converts them into an UpgradeInfo. Callers check hasInputText and then validateInput
 * before getInput, because getInput converts the raw text without checking it. setInput keeps the
 * passed UpgradeInfo so that getInput later writes into that same object rather than a fresh one.
 * Each check stops at the first failing field and reports it in an error dialog.
 */
package com.selnelor.hiloader.ui;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.util.IniFileParser;
import com.selnelor.hiloader.util.StringUtil;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class UpgradeInfoGroup
{
    private LabelTextField downloadPid;
    private LabelTextField tableId;
    private LabelTextField manufacturerId;
    private LabelTextField hardwareId;
    private LabelTextField softwareId;
    private LabelTextField startSn;
    private LabelTextField endSn;

    /**
     * Set by setInput and created lazily by getInput; getInput overwrites all seven numeric fields
     * of this object on each call.
     */
    private UpgradeInfo input;

    /**
     * These bounds are passed to hexInRange and also inserted into the error messages, so the
     * check and its message share one source.
     */
    private static final String manufacturerIdMin = "0x0000"; //$NON-NLS-1$

    private static final String manufacturerIdMax = "0xFFFF"; //$NON-NLS-1$

    /**
     * The hardware bounds also serve as the 32-bit range for the software id and both
     * serial-number fields.
     */
    private static final String hardwareIdMin = "0x00000000"; //$NON-NLS-1$

    private static final String hardwareIdMax = "0xFFFFFFFF"; //$NON-NLS-1$

    private static final int labelWidth = 200;

    public UpgradeInfoGroup(Composite parent)
    {
        createControls(parent);
    }

    private void createControls(Composite group)
    {
        // Each range string given here matches the bounds that validateInput checks for the same
        // field, for example 0x20~0x1FFE for the download PID.
        downloadPid = new LabelTextField(group, Messages.UpgradeInfoGroup_1,
                labelWidth, null, "0x1b58", "0x20~0x1FFE");
        tableId = new LabelTextField(group, Messages.UpgradeInfoGroup_3,
                labelWidth, null, "0xdd", "0x40~0xFF");
        manufacturerId = new LabelTextField(group, Messages.UpgradeInfoGroup_5,
                labelWidth, null, "0x0003", "0x0000~0xFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
        hardwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_7,
                labelWidth, null, "0x00000001", "0x00000000~0xFFFFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
        softwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_9,
                labelWidth, null, "0x01010101", "0x00000000~0xFFFFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
        startSn = new LabelTextField(group, Messages.UpgradeInfoGroup_Start_Sn,
                labelWidth, null, "0x00000000", "0x00000000~0xFFFFFFFF");
        endSn = new LabelTextField(group, Messages.UpgradeInfoGroup_End_Sn,
                labelWidth, null, "0xffffffff", "0x00000000~0xFFFFFFFF");
        
        
    }

    /**
     * A null value from the parser leaves that field's current text (its default or an earlier
     * value) in place, so a partial INI only overrides the keys it contains.
     */
    public void setInput(IniFileParser parse, UpgradeInfo info)
    {
        input = info;
        if (parse.getDownloadPid() != null)
        {
            downloadPid.getTextControl().setText(parse.getDownloadPid());
        }
        
        if (parse.getDownloadTableId() != null)
        {
            tableId.getTextControl().setText(parse.getDownloadTableId());
        }

        if (parse.getManufacturerId() != null)
        {
            manufacturerId.getTextControl().setText(parse.getManufacturerId());
        }

        if (parse.getHardwareVersion() != null)
        {
            hardwareId.getTextControl().setText(parse.getHardwareVersion());
        }

        if (parse.getSoftwareVersion() != null)
        {
            softwareId.getTextControl().setText(parse.getSoftwareVersion());
        }
        if(parse.getStartSn() != null)
        {
            startSn.getTextControl().setText(parse.getStartSn());
        }
        
        if(parse.getEndSn() != null)
        {
            endSn.getTextControl().setText(parse.getEndSn());
        }
    }

    /**
     * Converts each field's text with StringUtil.convertString. The text is not checked here, so
     * validateInput should have passed first.
     */
    public UpgradeInfo getInput()
    {
        if (null == input)
        {
            input = new UpgradeInfo();
        }
        input.setDownloadPid((int) StringUtil.convertString(getDownloadPid()));
        input.setDownloadTableId((int) StringUtil.convertString(getDownloadTableId()));
        input.setManufacturerId((int) StringUtil.convertString(getManufacturerId()));
        input.setHardwareVersion((int) StringUtil.convertString(getHardwareVersion()));
        input.setSoftwareVersion((int) StringUtil.convertString(getSoftwareVersion()));
        input.setStartSn((int) StringUtil.convertString(getStartSn()));
        input.setEndSn((int) StringUtil.convertString(getEndSn()));
        return input;
    }

    /**
     * Checks run in a fixed order and the first failure shows its own message and returns false,
     * so only one problem is reported per call. A NumberFormatException from parsing any field is
     * caught and reported with one generic message.
     */
    public boolean validateInput()
    {
        try
        {
            if (!StringUtil.hexInRange(downloadPid.getText(), "0x20", "0x1FFE" ))
            {
                showError(Messages.UpgradeInfoGroup_23);
                return false;
            }

            if (!StringUtil.hexInRange(tableId.getText(), "0x40", "0xFF"))
            {
                showError(Messages.UpgradeInfoGroup_26);
                return false;
            }

            if (!StringUtil.hexInRange(manufacturerId.getText(), manufacturerIdMin,
                    manufacturerIdMax))
            {
                showError(NLS.bind(Messages.UpgradeInfoGroup_29, manufacturerIdMin,
                        manufacturerIdMax));
                return false;
            }

            if (!StringUtil.hexInRange(hardwareId.getText(), hardwareIdMin, hardwareIdMax))
            {
                showError(NLS.bind(Messages.UpgradeInfoGroup_32, hardwareIdMin,
                        hardwareIdMax));
                return false;
            }

            // The software id, start SN and end SN reuse the 32-bit hardware bounds, 0x00000000 to
            // 0xFFFFFFFF.
            if (!StringUtil.hexInRange(softwareId.getText(), hardwareIdMin, hardwareIdMax))
            {
                showError(NLS.bind(Messages.UpgradeInfoGroup_35, hardwareIdMin,
                        hardwareIdMax));
                return false;
            }
            
            if (!StringUtil.hexInRange(startSn.getText(), hardwareIdMin, hardwareIdMax))
            {
                showError(NLS.bind(Messages.UpgradeInfoGroup_StartSnInputError, hardwareIdMin,
                        hardwareIdMax));
                return false;
            }
            
            if (!StringUtil.hexInRange(endSn.getText(), hardwareIdMin, hardwareIdMax))
            {
                showError(NLS.bind(Messages.UpgradeInfoGroup_EndSnInputError, hardwareIdMin,
                        hardwareIdMax));
                return false;
            }
            
            // Converted as BigInteger so the full unsigned 32-bit range compares correctly.
            BigInteger sn = StringUtil.toBigInteger(startSn.getText());
            BigInteger en = StringUtil.toBigInteger(endSn.getText());
            // The comparison is strict: start 0x10 with end 0x10 gives compareTo of 0 and is
            // rejected, so the start must be below the end.
            if(sn.compareTo(en) < 0)
            {
                return true;
            }
            else
            {
                showError(Messages.UpgradeInfoGroup_StartSnAndEndSnInputError);
                return false;
            }
            
        }
        catch (NumberFormatException e)
        {
            showError(Messages.UpgradeInfoGroup_InputInvalid);
            return false;
        }
    }

    /**
     * Uses the default display's active shell as the dialog parent.
     */
    private void showError(String message)
    {
        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.UpgradeInfoGroup_36,
                message);
    }

    /**
     * Each field gets its own message. Because && short-circuits, checking stops at the first
     * field whose hasInputText returns false and later fields are not examined.
     */
    public boolean hasInputText()
    {
        if ((downloadPid.hasInputText(Messages.UpgradeInfoGroup_2))
                && (tableId.hasInputText(Messages.UpgradeInfoGroup_4))
                && (manufacturerId.hasInputText(Messages.UpgradeInfoGroup_13))
                && (hardwareId.hasInputText(Messages.UpgradeInfoGroup_14))
                && (softwareId.hasInputText(Messages.UpgradeInfoGroup_15))
                && (startSn.hasInputText(Messages.UpgradeInfoGroup_start_sn_isEmpty))
                && (endSn.hasInputText(Messages.UpgradeInfoGroup_end_sn_isEmpty)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public String getDownloadPid()
    {
        return downloadPid.getText();
    }

    public String getDownloadTableId()
    {
        return tableId.getText();
    }
    
    public String getManufacturerId()
    {
        return manufacturerId.getText();
    }

    public String getSoftwareVersion()
    {
        return softwareId.getText();
    }

    public String getHardwareVersion()
    {
        return hardwareId.getText();
    }
    
    public String getStartSn()
    {
        return startSn.getText();
    }
    
    public String getEndSn()
    {
        return endSn.getText();
    }
}
