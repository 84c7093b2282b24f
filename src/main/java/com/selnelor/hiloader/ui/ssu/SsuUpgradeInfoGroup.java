/*
 * Builds the labelled hex input fields for an SSU upgrade's identifiers and serial-number range,
 * and turns their text into an SsuUpgradeInfo. When HiLoaderView.isETSITS102006V141() is true, the
 * constructor adds hardware and software mode fields and an upgrade-mode combo, and narrows the
 * defaults and ranges. The same check gates the extra reads and validation later. A caller is
 * expected to run hasInputText, then validateInput, then getInput, since getInput parses the text
 * without checking it. The min and max strings are shared mutable state that both createControls
 * and validateInputV141 overwrite.
 */
package com.selnelor.hiloader.ui.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.ui.ComboField;
import com.selnelor.hiloader.ui.LabelTextField;
import com.selnelor.hiloader.util.StringUtil;
import com.selnelor.hiloader.util.ssu.SsuIniFileParser;
import com.selnelor.hiloader.views.HiLoaderView;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SsuUpgradeInfoGroup {
	private LabelTextField downloadGroupId;
	private LabelTextField downloadPid;
	private LabelTextField manufacturerId;
	private LabelTextField softwareId;
	private LabelTextField hardwareMode;
	private LabelTextField startSn;
	private LabelTextField endSn;
	private LabelTextField hardwareId;
	private LabelTextField softwareMode;
	private ComboField upgradeMode;
	private static final int labelWidth = 200;
	/**
	 * Holds the object last passed to setInput. getInput writes into it and returns that same
	 * instance, creating a fresh one only when none was set.
	 */
	private SsuUpgradeInfo input;

	/**
	 * Java runs the field initializers below before this body, so createControls sees the 32-bit
	 * default strings and may overwrite them for V141 mode.
	 */
	public SsuUpgradeInfoGroup (Composite parent) {
		createControls (parent);
	}

	/**
	 * The Min and Max strings feed validateInput's range checks and error text, and the Default
	 * and Range strings are passed to LabelTextField. They are instance fields because V141 mode
	 * replaces them; for example, the manufacturer range becomes 0x000000~0xFFFFFF.
	 */
	private String manufacturerIdMin = "0x0000";
	private String manufacturerIdMax = "0xFFFF";
	private String manufacturerIdDefault = "0x0003";
	private String manufacturerIdRange = "0x0000~0xFFFF";

	private String hardwareIdMin = "0x00000000";
	private String hardwareIdMax = "0xFFFFFFFF";
	private String hardwareIdDefault = "0x00000001";
	private String hardwareIdRange = "0x00000000~0xFFFFFFFF";

	private String softwareIdMin = "0x00000000";
	private String softwareIdMax = "0xFFFFFFFF";
	private String softwareIdDefault = "0x01010101";
	private String softwareIdRange = "0x00000000~0xFFFFFFFF";

	/**
	 * The serial-number bounds are narrowed to 16 bits by createControls in V141 mode, matching
	 * the 0x0000~0xFFFF range given to those fields.
	 */
	private String startSnMin = "0x00000000";
	private String startSnMax = "0xFFFFFFFF";
	private String endSnMin = "0x00000000";
	private String endSnMax = "0xFFFFFFFF";

	private void createControls (final Composite group) {
		// This branch only rewrites the Default and Range strings and the serial bounds. The
		// manufacturer, hardware and software min/max used for validation are switched later, in
		// validateInputV141.
		if (HiLoaderView.isETSITS102006V141()){
			manufacturerIdDefault = "0x000003";
			manufacturerIdRange = "0x000000~0xFFFFFF";
			hardwareIdDefault = "0x0001";
			hardwareIdRange = "0x0000~0xFFFF";
			softwareIdDefault ="0x0001";
			softwareIdRange ="0x0000~0xFFFF";
			startSnMin = "0x0000";
			startSnMax = "0xFFFF";
			endSnMin = "0x0000";
			endSnMax = "0xFFFF";
		}
		downloadGroupId = new LabelTextField(group, Messages.SsuUpgradeInfoGroup_groupId, labelWidth, null, "0x2", "0x2~0xFFFF");
		downloadPid = new LabelTextField(group, Messages.UpgradeInfoGroup_1, labelWidth, null, "0x1b58", "0x20~0x1FFE");
		manufacturerId = new LabelTextField(group, Messages.UpgradeInfoGroup_5, labelWidth, null, manufacturerIdDefault, manufacturerIdRange);
		// hardwareMode and softwareMode exist only in V141 mode and stay null otherwise. getInput
		// and validateInputV141 read them only behind the same check.
		if(HiLoaderView.isETSITS102006V141()){
			hardwareMode = new LabelTextField(group, Messages.UpgradeInfoGroup_HardwareMode, labelWidth, null, "0x0001", "0x0000~0xFFFF");
			softwareMode = new LabelTextField(group, Messages.UpgradeInfoGroup_SoftwareMode, labelWidth, null, "0x0001", "0x0000~0xFFFF");
		}
		hardwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_7, labelWidth, null, hardwareIdDefault, hardwareIdRange);
		softwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_9, labelWidth, null, softwareIdDefault, softwareIdRange);
		if(HiLoaderView.isETSITS102006V141()){
			startSn = new LabelTextField(group, Messages.UpgradeInfoGroup_Start_Sn, labelWidth, null, "0x0000", "0x0000~0xFFFF");
			endSn = new LabelTextField(group, Messages.UpgradeInfoGroup_End_Sn, labelWidth, null, "0xffff", "0x0000~0xFFFF");
			// The items are listed Simple then Enhance, so that getUpgradeMode can compare the
			// selection index with the UpgradeMode ordinal.
			upgradeMode = new ComboField(group, Messages.UpgradeInfoGroup_UpgradeMode, 80,
					new String[]{Messages.UpgradeInfoGroup_Simple,
					Messages.UpgradeInfoGroup_Enhance
			});
		}else{
			startSn = new LabelTextField(group, Messages.UpgradeInfoGroup_Start_Sn, labelWidth, null, "0x00000000", "0x00000000~0xFFFFFFFF");
			endSn = new LabelTextField(group, Messages.UpgradeInfoGroup_End_Sn, labelWidth, null, "0xffffffff", "0x00000000~0xFFFFFFFF");
		}
	}

	/**
	 * Copies each non-null parser value into its field and keeps the current text for null ones.
	 * The mode fields and the combo are not touched, and info is only stored, so its values matter
	 * only once getInput writes into it.
	 */
	public void setInput (SsuIniFileParser parser, SsuUpgradeInfo info) {
		this.input = info;
		if (parser.getDownloadGroupId() != null){
			downloadGroupId.getTextControl().setText(parser.getDownloadGroupId());
		}
		if (parser.getDownloadPid() != null){
			downloadPid.getTextControl().setText(parser.getDownloadPid());
		}
		if (parser.getManufacturerId() != null){
			manufacturerId.getTextControl().setText(parser.getManufacturerId());
		}
		if (parser.getHardwareVersion() != null){
			hardwareId.getTextControl().setText(parser.getHardwareVersion());
		}
		if (parser.getSoftwareVersion() != null){
			softwareId.getTextControl().setText(parser.getSoftwareVersion());
		}
		if (parser.getStartSn() != null){
			startSn.getTextControl().setText(parser.getStartSn());
		}
		if (parser.getEndSn() != null){
			endSn.getTextControl().setText(parser.getEndSn());
		}
	}

	/**
	 * Overwrites input from the current text without any range checks, so it should follow a
	 * successful validateInput. Outside V141 mode the three mode values are not set, so input
	 * keeps whatever it already held for them.
	 */
	public SsuUpgradeInfo getInput() {
		if (input == null){
			input = new SsuUpgradeInfo();
		}
		input.setDownloadGroupId((int) StringUtil.convertString(getDownloadGroupId()));
		input.setDownloadPid((int) StringUtil.convertString(getDownloadPid()));
		input.setManufacturerId((int) StringUtil.convertString(getManufacturerId()));
		input.setHardwareVersion((int) StringUtil.convertString(getHardwareVersion()));
		input.setSoftwareVersion((int) StringUtil.convertString(getSoftwareVersion()));
		input.setStartSn((int) StringUtil.convertString(getStartSn()));
		input.setEndSn((int) StringUtil.convertString(getEndSn()));
		if(HiLoaderView.isETSITS102006V141()){
			input.setHardwareMode((int) StringUtil.convertString(getHardwareMode()));
			input.setSoftwareMode((int) StringUtil.convertString(getSoftwareMode()));
			input.setUpgradeMode(getUpgradeMode());
		}
		return input;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, showing a single error dialog.
	 * The order is: mode fields, group id, PID, manufacturer, hardware, software, start and end
	 * serial numbers, then the start/end order.
	 */
	public boolean validateInput() {
		try {
			//V141
			if(validateInputV141()==false){
				return false;
			}
			if (downloadGroupId != null) {
				if (!StringUtil.hexInRange(downloadGroupId.getText(), "0x2", "0xFFFF")) {
					showError(Messages.SsuUpgradeInfoGroup_GroupIdInputError);
					return false;
				}
			}
			if (!StringUtil.hexInRange(downloadPid.getText(), "0x20", "0x1FFE")) {
				showError(Messages.UpgradeInfoGroup_23);
				return false;
			}
			if (!StringUtil.hexInRange(manufacturerId.getText(), manufacturerIdMin, manufacturerIdMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_29, new Object[] { manufacturerIdMin,
						manufacturerIdMax }));
				return false;
			}
			if (!StringUtil.hexInRange(hardwareId.getText(), hardwareIdMin, hardwareIdMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_32, new Object[] { hardwareIdMin,
						hardwareIdMax }));
				return false;
			}
			if (!StringUtil.hexInRange(softwareId.getText(), softwareIdMin, softwareIdMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_35, new Object[] { softwareIdMin,
						softwareIdMax }));
				return false;
			}
			if (!StringUtil.hexInRange(startSn.getText(), startSnMin, startSnMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_StartSnInputError, new Object[] { startSnMin,
						startSnMax }));
				return false;
			}
			if (!StringUtil.hexInRange(endSn.getText(), endSnMin, endSnMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_EndSnInputError, new Object[] { endSnMin,
						endSnMax }));
				return false;
			}
			// Start must be strictly below end. Start 0x0000 with end 0xffff passes, while equal
			// values such as 0x10 and 0x10 show the start/end error.
			BigInteger sn = StringUtil.toBigInteger(startSn.getText());
			BigInteger en = StringUtil.toBigInteger(endSn.getText());
			if (sn.compareTo(en) < 0) {
				return true;
			} else {
				showError(Messages.UpgradeInfoGroup_StartSnAndEndSnInputError);
				return false;
			}
		} catch (NumberFormatException e) {
			showError(Messages.UpgradeInfoGroup_InputInvalid);
			return false;
		}
	}

	/**
	 * Returns true at once outside V141 mode. Otherwise it sets the 24-bit manufacturer bounds and
	 * the 16-bit hardware and software bounds, which remain in the fields for later calls. It then
	 * checks both mode fields against 0x0000~0xFFFF.
	 */
	private boolean validateInputV141() {
		if (!HiLoaderView.isETSITS102006V141()) {
			return true;
		}
		manufacturerIdMin = "0x000000";
		manufacturerIdMax = "0xFFFFFF";
		hardwareIdMin = "0x0000";
		hardwareIdMax = "0xFFFF";
		softwareIdMin = "0x0000";
		softwareIdMax = "0xFFFF";
		if (!StringUtil.hexInRange(hardwareMode.getText(), hardwareIdMin, hardwareIdMax)) {
			showError(NLS.bind(Messages.UpgradeInfoGroup_HardwareMode_Error, new Object[] { hardwareIdMin,
					hardwareIdMax }));
			return false;
		}
		if (!StringUtil.hexInRange(softwareMode.getText(), hardwareIdMin, hardwareIdMax)) {
			showError(NLS.bind(Messages.UpgradeInfoGroup_SoftwareMode_Error, new Object[] { hardwareIdMin,
					hardwareIdMax }));
			return false;
		}

		return true;
	}

	/**
	 * The dialog is parented on the default display's active shell, so this must be called on the
	 * UI thread.
	 */
	private void showError (final String message) {
		MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.UpgradeInfoGroup_36, message);
	}

	/**
	 * Relies on && short-circuiting: the checks stop at the first field whose hasInputText returns
	 * false, so later fields are not checked on that call. The mode fields are not part of this
	 * check.
	 */
	public boolean hasInputText() {
		if (downloadGroupId.hasInputText(Messages.SsuUpgradeInfoGroup_GroupIdIsEmpty) && downloadPid.hasInputText(Messages.UpgradeInfoGroup_2)
				&& manufacturerId.hasInputText(Messages.UpgradeInfoGroup_13) && hardwareId.hasInputText(Messages.UpgradeInfoGroup_14)
				&& softwareId.hasInputText(Messages.UpgradeInfoGroup_15) && startSn.hasInputText(Messages.UpgradeInfoGroup_start_sn_isEmpty)
				&& endSn.hasInputText(Messages.UpgradeInfoGroup_end_sn_isEmpty)) {
			return true;
		}
		return false;
	}

	public String getDownloadGroupId() {
		return downloadGroupId.getText();
	}

	public String getDownloadPid() {
		return downloadPid.getText();
	}
	public String getManufacturerId() {
		return manufacturerId.getText();
	}

	public String getSoftwareVersion() {
		return softwareId.getText();
	}

	public String getHardwareVersion() {
		return hardwareId.getText();
	}

	public String getStartSn() {
		return startSn.getText();
	}

	public String getEndSn() {
		return endSn.getText();
	}

	public String getHardwareMode() {
		return hardwareMode.getText();
	}

	public String getSoftwareMode() {
		return softwareMode.getText();
	}

	/**
	 * Any index other than ENHANCE's ordinal, including -1 when nothing is selected, yields
	 * SIMPLE. Only valid in V141 mode, where upgradeMode is created.
	 */
	public UpgradeInfo.UpgradeMode getUpgradeMode() {
		if(UpgradeInfo.UpgradeMode.ENHANCE.ordinal()==upgradeMode.getCombo().getSelectionIndex()){
			return UpgradeInfo.UpgradeMode.ENHANCE;
		}
		return UpgradeInfo.UpgradeMode.SIMPLE;
	}
}
