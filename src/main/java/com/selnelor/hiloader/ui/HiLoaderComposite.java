/*
 * Builds the panel for packing checked partition images into a HISI TS stream or a USB upgrade
 * file, and for saving or loading the partition list and upgrade attributes as INI or XML.
 * createLoaderContents builds, in order, the partition list area, the upgrade info group, the TS
 * group (only when the parent's "SUPPORTTS" data is "YES") and the USB group. Each package button
 * runs validateInput, copies the checked entries of updateFiles and hands them with
 * upgradeInfo.getInput() and a builder to GlobleControler.runner.createRunnerJob. start() and
 * stop() disable and re-enable whichever package buttons exist while a job runs.
 */
package com.selnelor.hiloader.ui;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.model.PartitionItem;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.UpgradeInfo;
import com.selnelor.hiloader.util.FileHelper;
import com.selnelor.hiloader.util.FileUtil;
import com.selnelor.hiloader.util.HisiTsPackageBuilder;
import com.selnelor.hiloader.util.HisiUsbPackageBuilder;
import com.selnelor.hiloader.util.IniFileParser;
import com.selnelor.hiloader.util.InvalidDataFormatException;
import com.selnelor.hiloader.util.StringUtil;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

/**
 * Widgets are built by createLoaderContents rather than by the constructor, so fields such as
 * upgradeInfo and usbFileField stay null until it has run.
 */
public class HiLoaderComposite extends AbstractComposite {
    
    public HiLoaderComposite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Returned as-is by getChipList.
     */
    private static final String[] CHIPS = { "chip 0", "chip 1", "chip 2",
        "chip 3" };
    
    /**
     * Parallel to INI_FILTER_EXTS: FileDialog pairs names and extensions by index, so index 0 is
     * XML and index 1 is INI in both arrays.
     */
    private static final String[] INI_FILTER_NAMES = { "xml Files(*.xml)", "ini Files (*.ini)" };
    
    private static final String[] INI_FILTER_EXTS = { "*.xml", "*.ini" };

    /**
     * Set by createUpgradeInfoGroup; the button handlers, saveIni and loadIni all dereference it.
     */
    private UpgradeInfoGroup upgradeInfo;

    /**
     * Holds the insertion frequency for TS packaging, which valiDataPackageInput limits to 5..200.
     */
    private Text dataPackageText;

    /**
     * Stays null when the TS group is not created, which is why saveIni, loadIni and validateInput
     * test it before use.
     */
    private FileField tsFileField;

    private FileField usbFileField;

    /**
     * Null until its group is built; start() and stop() check for null before toggling.
     */
    private Button usbButton;

    private Button tsButton; 
    
    /**
     * Mode keys for validateInput, compared with equals: index 0 checks both file paths (used by
     * saveIni), index 1 the TS path, index 2 the USB path.
     */
    private final String[] contants = {"ALL","TS_PACKAGE","USB_PACKAGE"};

    /**
     * Create ts group.
     * 
     * @param parent
     * @param path
     *            default ts file path, or null
     */
    private void createTsGroup(final Composite parent, final String path) {
        // createGroup sets a 4-column layout, which is replaced by a single column so the
        // frequency row and the file row stack vertically.
        Composite tsGroup = createGroup(parent, Messages.HiLoaderComposite_49, 4);
        tsGroup.setLayout(new GridLayout(1, false));
        Composite controlSectionComposite = new Composite(tsGroup, SWT.NONE);
        controlSectionComposite.setLayout(new GridLayout(2, false));
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        controlSectionComposite.setLayoutData(gridData);
        Label dataPackageLabel = new Label(controlSectionComposite, SWT.NONE);
        dataPackageLabel.setText(Messages.ControlInformationInsertionFrequencyTitle);
        dataPackageLabel.setToolTipText(Messages.ControlInformationInsertionFrequencyTip);
        GridData gd = new GridData();
        gd.widthHint = 235;
        dataPackageLabel.setLayoutData(gd);
        dataPackageText = new Text(controlSectionComposite, SWT.SINGLE | SWT.BORDER);
        // The default of 100 lies inside the 5..200 range accepted by valiDataPackageInput.
        dataPackageText.setText("100");
        GridData dataPackageTextGd = new GridData();
        dataPackageTextGd.widthHint = 120;
        dataPackageText.setLayoutData(dataPackageTextGd);

        Composite FileComposite = new Composite(tsGroup, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        FileComposite.setLayout(layout);
        FileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tsFileField =
                new FileField(FileComposite, Messages.HiLoaderComposite_50, 100,
                        Messages.HiLoaderComposite_51, 80, SWT.OPEN | SWT.SHEET, "tsFileField");
        // path comes from the "hisitspath" entry of tempPath.ini; when absent, the controller's
        // HISI_TS default is used.
        if (path == null) {
            tsFileField.setDefaultFileName(GlobleControler.intance.HISI_TS);
        } else {
        tsFileField .setDefaultFileName(path);
        }
        tsFileField.setFileExtensions(new String[] { "*.ts", "*.*" });
        tsButton = ControlFactory.createPushButton(FileComposite, Messages.HiLoaderComposite_53);
        tsButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Validation runs before the path is read, so an empty partition list or a missing
                // TS path stops here with its message.
                if (!validateInput(contants[1])) {
                    return;
                }
                String file = tsFileField.getFilePath();
                // If FileUtil.isContinue rejects the target path, packaging is abandoned without a
                // further message from this handler.
                if (!FileUtil.isContinue(file)) {
                    return;
                }
                // Only checked entries are passed to the job, in list order.
                List<UpgradeFileInfo> selUpdateFiles = new ArrayList<UpgradeFileInfo>();
                for (int i = 0; i < updateFiles.size(); i++) {
                    UpgradeFileInfo fileInfo = updateFiles.get(i);
                    if(fileInfo.isSel()){
                        selUpdateFiles.add(fileInfo);
                    }
                }
                // The frequency is validated before the selection count is tested, so a bad
                // frequency is reported even when nothing is checked.
                String dataPackageStr = dataPackageText.getText();
                if (!valiDataPackageInput(dataPackageStr)) {
                    return;
                }
                if (selUpdateFiles.size() > 0) {
                    // This parse succeeds, since valiDataPackageInput returned true only after
                    // parsing the same string without error.
                    int dataPackage = Integer.parseInt(dataPackageStr);
                    UpgradeInfo info = upgradeInfo.getInput();
                    info.setDataPackage(dataPackage);
                    GlobleControler.runner.createRunnerJob("Packaged Ts (HISI) ", selUpdateFiles, info,
                            file, new HisiTsPackageBuilder());
                }
                else {
                    showError(Messages.SELECTFILE);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // Registers this composite with the controller as a runner state listener.
        GlobleControler.intance.addRunnerStateChangedListener(this);
    }

    /**
     * Create usb group.
     */
    private void createUsbGroup(final Composite parent, String path) {
        String title = Messages.HiLoaderComposite_56;
        // Unlike the TS group, there is no frequency field; the USB job receives the UpgradeInfo
        // without setDataPackage being called.
        Composite group = createGroup(parent, title, 4);
        usbFileField =
                new FileField(group, Messages.HiLoaderComposite_57, 100,
                        Messages.HiLoaderComposite_58, 80, SWT.OPEN | SWT.SHEET, "usbFileField");
        // path comes from the "hisiusbpath" entry of tempPath.ini; when absent, the controller's
        // HISI_USB default is used.
        if (path == null) {
            usbFileField.setDefaultFileName(GlobleControler.intance.HISI_USB);
        } else {
            usbFileField.setDefaultFileName(path);
        }
        usbFileField.setFileExtensions(new String[] { "*.bin", "*.*" });
        usbButton = ControlFactory.createPushButton(group, Messages.HiLoaderComposite_59);
        usbButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!validateInput(contants[2])) {
                    return;
                }
                String file = usbFileField.getFilePath();
                if (!FileUtil.isContinue(file)) {
                    return;
                }
                List<UpgradeFileInfo> selUpdateFiles = new ArrayList<UpgradeFileInfo>();
                for (int i = 0; i < updateFiles.size(); i++) {
                    UpgradeFileInfo fileInfo = updateFiles.get(i);
                    if(fileInfo.isSel()){
                        selUpdateFiles.add(fileInfo);
                    }
                }
                if (selUpdateFiles.size() > 0) {
                    UpgradeInfo info = upgradeInfo.getInput();
                    GlobleControler.runner.createRunnerJob("Package Usb Ts (HISI)",
                            selUpdateFiles, info, file, new HisiUsbPackageBuilder());
                }
                else {
                    showError(Messages.SELECTFILE);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * Delegates to ControlFactory; subclasses can override it to change how every group in this
     * panel is built.
     */
    protected Composite createGroup(Composite parent, String title, int num) {
        return ControlFactory.createGroup(parent, title, num);
    }

    /**
     * create upgrade info group
     * 
     * @param container
     * @wbp.parser.entryPoint
     */
    protected void createUpgradeInfoGroup(Composite container) {
        // UpgradeInfoGroup fills the group created here and becomes the source of the attributes
        // used by packaging and saving.
        Composite group = createGroup(container, Messages.UpgradeInfoGroup_0, 8);
        upgradeInfo = new UpgradeInfoGroup(group);
    }

    /**
     * Save to a file.
     * 
     * @param path
     *            ; the default path
     */
    @Override
    protected void saveIni(String path) {
        // Mode ALL requires both file paths when the TS group exists, so a save cannot store an
        // empty path from that group.
        if (!validateInput(contants[0])) {
            return;
        }
        FileDialog dlg = new FileDialog(this.getShell(), SWT.SAVE | SWT.SINGLE);
        dlg.setFilterNames(INI_FILTER_NAMES);
        dlg.setFilterExtensions(INI_FILTER_EXTS);
        // The incoming path is only a suggested name in the dialog; the user's choice is used.
        dlg.setFileName(path);
        dlg.setOverwrite(true);
        String filename = dlg.open();
        // The dialog returns null on cancel, which ends the save silently.
        if (filename == null || filename.isEmpty()) {
            return;
        }
        // The suffix is compared after upper-casing, so "a.ini" and "A.INI" both take the INI
        // branch.
        if (filename.toUpperCase().endsWith("INI")) {
            String usbfile = usbFileField.getFilePath();
            try {
                Ini ini = new Ini();
                Profile.Section fileSection = ini.add("packer_tsfilename");
                if (tsFileField != null) { // no TS group on the V551 group of chips
                    fileSection.put("ts_file_name", StringUtil.addQuote(tsFileField.getFilePath()));
                }
                fileSection.put("usb_file_name", StringUtil.addQuote(usbfile));

                Profile.Section attrSec = ini.add("packer_attr");
                // Each attribute goes through StringUtil.convertString with its own width
                // argument: 2 for PID and table id, 4 for manufacturer, 8 for versions and serial
                // numbers.
                attrSec.put("Download_PID",
                        StringUtil.convertString(upgradeInfo.getDownloadPid(), 2));
                attrSec.put("Download_TableId",
                        StringUtil.convertString(upgradeInfo.getDownloadTableId(), 2));
                attrSec.put("STB_manufacturerID",
                        StringUtil.convertString(upgradeInfo.getManufacturerId(), 4));
                attrSec.put("hardware_version",
                        StringUtil.convertString(upgradeInfo.getHardwareVersion(), 8));
                attrSec.put("software_version",
                        StringUtil.convertString(upgradeInfo.getSoftwareVersion(), 8));
                attrSec.put("start_sn", StringUtil.convertString(upgradeInfo.getStartSn(), 8));
                attrSec.put("end_sn", StringUtil.convertString(upgradeInfo.getEndSn(), 8));

                Profile.Section fileSec = ini.add("packer_file");
                // Keys are numbered from 1 while the list is 0-based, so the first entry (index 0)
                // is written as flash_sel1, bin_name1 and so on.
                fileSec.put("bin_file_num", updateFiles.size());
                for (int i = 1; i <= updateFiles.size(); i++) {
                    UpgradeFileInfo f = updateFiles.get(i - 1);
                    String sel = null;
                    // The checked state is stored as "1" or "0".
                    if(f.isSel()){
                        sel = "1";
                    }
                    else {
                        sel = "0";
                    }
                    fileSec.put("flash_sel" + i, sel);
                    fileSec.put("flash_PartitionName" + i, f.getPartitionName());
                    fileSec.put("flash_PartitionVersion" + i, f.getPartitionVersion());
                    fileSec.put("flash_PartitionVersionTag" + i, f.getPartitionVerifyTag());
                    fileSec.put("bin_name" + i, StringUtil.addQuote(f.getFileName()));
                    fileSec.put("flash_addr" + i,
                            StringUtil.toHexString(f.getStartAddress(), 8));
                    // The flash type is written as its enum ordinal and the file system as its
                    // enum name, so reordering FlashType constants changes what existing files
                    // mean.
                    fileSec.put("flash_type" + i, f.getFlashType().ordinal());
                    fileSec.put("flash_system" + i, f.getFileSystem().name());
                    fileSec.put("flashindex" + i, f.getFlashIndex());
                    fileSec.put("file_length" + i, f.getLength());
                }
                ini.store(new File(filename));
                showMessage(Messages.HiLoaderComposite_85);
            }
            catch (IOException e) {
                showError(Messages.HiLoaderComposite_12);
            }
        }
        else if (filename.toUpperCase().lastIndexOf("XML") > 0) {
            try {
                File out = new File(filename);
                List<PartitionItem> hiburn = new ArrayList<PartitionItem>();
                for (int i = 0; i < updateFiles.size(); i++) {
                    UpgradeFileInfo f = updateFiles.get(i);
                    // Any exception from validateFileName, the conversion or PartitionItem.save
                    // lands in the catch below and shows the generic save error.
                    f.validateFileName();
                    PartitionItem item = new PartitionItem();
                    item.setChecked(f.isSel());
                    item.setFile(new File(f.getFileName()));
                    item.setFileSystem(f.getFileSystem());
                    item.setFlashType(f.getFlashType());
                    item.setLength(f.getLength());
                    item.setName(f.getPartitionName());
                    item.setStart(f.getStartAddress());
                    item.setPartitionVersione(f.getPartitionVersion());
                    item.setPartitionVersionTag(f.getPartitionVerifyTag());
                    hiburn.add(item);
                }
                PartitionItem.save(out, hiburn);
                showMessage(Messages.HiLoaderComposite_85);
            }
            catch (Exception e) {
                showError(Messages.HiLoaderComposite_12);
            }
        }
    }

    /**
     * load a file.
     * 
     * @return the full path of the load file.<br>
     *         if cancel the load file or it is rejected,then return empty;
     */
    @Override
    protected String loadIni() {
        FileDialog dlg = new FileDialog(this.getShell(), SWT.OPEN | SWT.SINGLE);
        dlg.setFilterNames(INI_FILTER_NAMES);
        dlg.setFilterExtensions(INI_FILTER_EXTS);
        String fileName = dlg.open();
        // A cancelled dialog yields "", the same result as a rejected file.
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        if (fileName.toUpperCase().endsWith("INI")) {
            try {
                // The parser is built before any field is changed, so a file that fails to parse
                // leaves the panel as it was.
                IniFileParser parser = new IniFileParser(fileName);
                if (tsFileField != null) {
                    // File paths are reset to the controller defaults, not taken from the loaded
                    // file.
                    tsFileField.setDefaultFileName(GlobleControler.intance.HISI_TS);
                }
                usbFileField.setDefaultFileName(GlobleControler.intance.HISI_USB);
                upgradeInfo.setInput(parser, parser.getUpgradeInfo());
                // The parsed list replaces updateFiles entirely; on either error below, this
                // branch still falls through and returns fileName.
                updateFiles = parser.getUpgradFiles();
            }
            catch (InvalidDataFormatException e) {
                showError(e.getMessage());
            }
            catch (Exception e) {
                showError(Messages.HiLoaderComposite_86);
            }
        }
        else if (fileName.toUpperCase().endsWith("XML")) {
            List<PartitionItem> load = null;
            try {
                load = PartitionItem.load(new File(fileName), true);
            }
            catch (DocumentException e) {
                showError(Messages.XMLINVALID);
            }
            // load is still null only when PartitionItem.load threw, in which case the error has
            // already been shown.
            if (load == null) {
                return "";
            }

            // An XML file with no partitions counts as invalid: the throw is caught at once only
            // to show XMLINVALID and return "".
            if (load.isEmpty()) {
                try {
                    throw new DocumentException();
                }
                catch (DocumentException e) {
                    showError(Messages.XMLINVALID);
                    return "";
                }
            }
            try {
                // The same IniFileParser type also accepts the partition list, so both formats
                // feed upgradeInfo and updateFiles the same way.
                IniFileParser parser = new IniFileParser(load);
                if (tsFileField != null) {
                    tsFileField.setDefaultFileName(GlobleControler.intance.HISI_TS);
                }
                usbFileField.setDefaultFileName(GlobleControler.intance.HISI_USB);
                upgradeInfo.setInput(parser, parser.getUpgradeInfo());
                updateFiles = parser.getUpgradFiles();
            }
            catch (InvalidFileFormatException e) {
                showError(Messages.HiLoaderComposite_86);
                return "";
            }
            catch (IOException e) {
                showError(Messages.HiLoaderComposite_86);
                return "";
            }
            catch (InvalidDataFormatException e) {
                showError(e.getMessage());
                return "";
            }
        }
        else {
            return "";
        }
        // Reached with a successful XML load or after the INI branch, whether or not parsing
        // succeeded.
        return fileName;
    }

    /**
     * Accepts a whole number from 5 to 200 inclusive: "5" and "200" pass, "4" or "201" gives
     * DataPackageError, "abc" or " 100" fails to parse and gives the same error, and "" gives
     * FileSize_Null.
     */
    private boolean valiDataPackageInput(String dataPackageStr) {
        if (dataPackageStr.isEmpty()) {
            showError(NLS.bind(Messages.FileSize_Null,
                    Messages.ControlInformationInsertionFrequency));
            return false;
        }
        else {
            try {
                int dataPackage = Integer.parseInt(dataPackageStr);
                if (dataPackage < 5 || dataPackage > 200) {
                    showError(NLS.bind(Messages.DataPackageError,
                            Messages.ControlInformationInsertionFrequency));
                    return false;
                }
            }
            catch (NumberFormatException numberFormatException) {
                showError(NLS.bind(Messages.DataPackageError, Messages.ControlInformationInsertionFrequency));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order and the first failure returns false; the count, range and address checks
     * show their message here, while FileHelper and upgradeInfo checks return false without a
     * message from this method.
     */
    private boolean validateInput(String type) {
        if (updateFiles.size() == 0) {
            showError(Messages.HiLoaderComposite_87);
            return false;
        }
        
        if(!FileHelper.checkUpgradeFileInfo(updateFiles))
            return false;
        
        // The count limit is tested after FileHelper's check, so an over-long list is only
        // reported once its entries pass that check.
        if (updateFiles.size() > Constants.TS_PART_MAX_NUM) {
            String message = String.format(Messages.HiLoaderComposite_88, Constants.TS_PART_MAX_NUM);
            showError(message);
            return false;
        }
        // Each entry is compared against the whole list, including itself, by
        // checkAddressConflict; the first conflict's message is shown.
        for (UpgradeFileInfo file : updateFiles) {
            try {
                FileUtil.checkAddressConflict(file, updateFiles);
            }
            catch (InvalidDataFormatException e) {
                showError(e.getMessage());
                return false;
            }
        }
        if (!upgradeInfo.hasInputText()) {
            return false;
        }
        if (!upgradeInfo.validateInput()) {
            return false;
        }
        // Without a TS group, modes ALL and TS check no file path here, and ALL does not check the
        // USB path either.
        if (tsFileField != null) {
            if (type.equals(contants[0])
                    && (!tsFileField.hasInputText(Messages.HiLoaderComposite_5)
                            || !usbFileField.hasInputText(Messages.HiLoaderComposite_60))) {
                return false;
            }
            if (type.equals(contants[1])
                    && !tsFileField.hasInputText(Messages.HiLoaderComposite_5)) {
                return false;
            }
        }
        if (type.equals(contants[2])
                && !usbFileField.hasInputText(Messages.HiLoaderComposite_60)) {
            return false;
        }
        return true;
    }

    /**
     * create control form hisi dailog
     * 
     * @param comp
     */
    @Override
    public void createLoaderContents(Composite comp) {
        // Passes 180 to createPartFileContentControl on screens at most 768 pixels high and 380
        // otherwise.
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        if (screenHeight <= 768) {
            createPartFileContentControl(comp, 180);
        }
        else {
            createPartFileContentControl(comp, 380);
        }
        createUpgradeInfoGroup(comp);

        String tsPath = null;
        String usbPath = null;
        // Lines are taken as key=value; for "hisitspath=C:\out\a.ts" the text after the first "="
        // is "C:\out\a.ts", and a later matching line overwrites an earlier one.
        ArrayList<String> pathList = FileField.loadFilterPath("tempPath.ini");
        for(String str : pathList){
            if(str.startsWith("hisitspath")){
                tsPath = str.split("=")[1];
            }else if(str.startsWith("hisiusbpath")){
                usbPath = str.split("=")[1];
            }
        }
        
        // The TS group is built only when the parent composite carries the String "YES" under
        // "SUPPORTTS"; any other value or type leaves tsFileField and tsButton null.
        Object object = comp.getParent().getData("SUPPORTTS");
        if(object != null && object instanceof String){
            String value = (String)object;
            if(value.equals("YES")){
                createTsGroup(comp,tsPath);
            }
        }
        // The USB group is always built, so usbFileField is never null once this method has run.
        createUsbGroup(comp,usbPath);
    }

    @Override
    protected String[] getChipList() {
        return CHIPS;
    }

    @Override
    public void start() {
        // A disposed TS button returns early, leaving the USB button untouched as well.
        if (tsButton != null) {
            if (tsButton.isDisposed()) {
                return;
            }
            tsButton.setEnabled(false);
        }
        if (usbButton != null) {
            if (usbButton.isDisposed()) {
                return;
            }
            usbButton.setEnabled(false);
        }
    }

    @Override
    public void stop() {
        // Mirrors start(): a disposed TS button returns before the USB button is re-enabled.
        if (tsButton != null) {
            if (tsButton.isDisposed()) {
                return;
            }
            tsButton.setEnabled(true);
        }
        if (usbButton != null) {
            if (usbButton.isDisposed()) {
                return;
            }
            usbButton.setEnabled(true);
        }
    }
}
