/*
 * Builds the SSU packaging panel: the partition file table from the superclass, an upgrade info
 * group, package options and a TS output group with a build button. The build button and saveIni
 * both run validateInput first. The build button then passes only the selected update files,
 * together with the upgrade info and options, to a runner job that uses SsuTsPackageBuilder.
 * saveIni writes the whole inherited updateFiles list and upgrade fields to an INI or XML file,
 * and loadIni reads either format back through SsuIniFileParser into the groups and updateFiles.
 * start and stop toggle the build button while a job runs.
 */
package com.selnelor.hiloader.ui.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.model.PartitionItem;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.ui.AbstractComposite;
import com.selnelor.hiloader.ui.ControlFactory;
import com.selnelor.hiloader.ui.FileField;
import com.selnelor.hiloader.util.FileHelper;
import com.selnelor.hiloader.util.FileUtil;
import com.selnelor.hiloader.util.InvalidDataFormatException;
import com.selnelor.hiloader.util.StringUtil;
import com.selnelor.hiloader.util.ssu.SsuIniFileParser;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;
import com.selnelor.hiloader.util.ssu.SsuTsPackageBuilder;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

public class SsuHiLoaderComposite extends AbstractComposite
{
    public SsuHiLoaderComposite(Composite parent, int style)
    {
        super(parent, style);
    }

    private static final String[] CHIPS = { "chip 0" }; //$NON-NLS-1$

    /**
     * Names and extensions are paired by index, so XML is listed first and is the dialog's initial
     * filter.
     */
    private static final String[] INI_FILTER_NAMES = { "xml Files(*.xml)", "ini Files (*.ini)"}; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String[] INI_FILTER_EXTS = { "*.xml", "*.ini"}; //$NON-NLS-1$ //$NON-NLS-2$

    private SsuUpgradeInfoGroup upgradeInfo;

    private SsuPackageOptionsInfoGroup packageOptionsInfo;

    private FileField ssuTsFileField;

    private Button ssuTsButton;

    /**
     * A null path falls back to the controller's SSU_TS default; createLoaderContents passes the
     * path it found in tempPath.ini.
     */
    private void createTsGroup(Composite parent, String path)
    {
        String title = Messages.HiLoaderComposite_49;
        Composite group = createGroup(parent, title, 4);
        ssuTsFileField = new FileField(group, Messages.HiLoaderComposite_50,
                80, Messages.HiLoaderComposite_51,
                80, SWT.SAVE | SWT.SHEET, "ssuTsFileField"); //$NON-NLS-1$
        
        if (null == path)
        {
            ssuTsFileField.setDefaultFileName(GlobleControler.intance.SSU_TS);
        }
        else
        {
            ssuTsFileField.setDefaultFileName(path);
        }
        ssuTsFileField.setFileExtensions(new String[] { "*.ts", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        ssuTsButton = ControlFactory.createPushButton(group, Messages.HiLoaderComposite_53);
        ssuTsButton.addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (!validateInput())
                {
                    return;
                }

                // FileUtil.isContinue can stop the build before any work is done.
                String file = ssuTsFileField.getFilePath();

                if (!FileUtil.isContinue(file))
                {
                    return;
                }

                SsuUpgradeInfo info = upgradeInfo.getInput();
                SsuPackageOptions packageOtions = packageOptionsInfo.getInput();

                // Only checked rows are packaged; if none are checked, the user gets an error and
                // no job is created.
                List<UpgradeFileInfo> selUpdateFiles = new ArrayList<UpgradeFileInfo>();
                for (int i = 0; i < updateFiles.size(); i++)
                {
                    UpgradeFileInfo fileInfo = updateFiles.get(i);
                    if (fileInfo.isSel())
                    {
                        selUpdateFiles.add(fileInfo);
                    }
                }

                if (selUpdateFiles.size() > 0)
                {
                    GlobleControler.runner.createRunnerJob("Packaged Ts (SSU)", selUpdateFiles,
                            info, packageOtions, file, new SsuTsPackageBuilder());
                }
                else
                {
                    showError(Messages.SELECTFILE);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
    }

    protected Composite createGroup(Composite parent, String title, int num)
    {
        return ControlFactory.createGroup(parent, title, num);
    }

    protected void createPackageOptions(Composite container)
    {
        Composite group = createGroup(container, Messages.PackageOptions, 8);
        packageOptionsInfo = new SsuPackageOptionsInfoGroup(group);
    }

    protected void createUpgradeInfoGroup(Composite container)
    {
        Composite group = createGroup(container, Messages.UpgradeInfoGroup_0, 8);
        upgradeInfo = new SsuUpgradeInfoGroup(group);
    }

    /**
     * Validates first so that nothing invalid is written. The chosen file's suffix, compared in
     * upper case, picks the format: for example "out.ini" becomes "OUT.INI" and goes to the INI
     * branch. A name ending in neither suffix writes nothing and shows no message.
     */
    @SuppressWarnings("unchecked") //$NON-NLS-1$
    @Override
    protected void saveIni(String path)
    {
        if (!validateInput())
        {
            return;
        }

        FileDialog dlg = new FileDialog(getShell(), SWT.SAVE | SWT.SINGLE);
        dlg.setFilterNames(INI_FILTER_NAMES);
        dlg.setFilterExtensions(INI_FILTER_EXTS);
        dlg.setFileName(path);
        // setOverwrite makes the dialog ask before replacing an existing file.
        dlg.setOverwrite(true);
        String filename = dlg.open();

        if ((null != filename) && (!filename.isEmpty()))
        {

            if (filename.toUpperCase().endsWith("INI")) //$NON-NLS-1$
            {
                String file = ssuTsFileField.getFilePath();
                Ini ini;
                try
                {
                    ini = new Ini();

                    Profile.Section sec = ini.add("packer_tsfilename"); //$NON-NLS-1$
                    sec.put("ts_file_name", StringUtil.addQuote(file)); //$NON-NLS-1$
                    sec = ini.add("packer_attr"); //$NON-NLS-1$
                    // Each upgrade value is formatted by StringUtil.convertString with its own
                    // width argument: 2 for group id and PID, 4 for manufacturer, and 8 for
                    // versions and serial numbers.
                    sec.put("Download_GroupId", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getDownloadGroupId(), 2));
                    sec.put("Download_PID", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getDownloadPid(), 2));
                    sec.put("STB_manufacturerID", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getManufacturerId(), 4));
                    sec.put("hardware_version", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getHardwareVersion(), 8));
                    sec.put("software_version", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getSoftwareVersion(), 8));
                    
                    sec.put("start_sn", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getStartSn(), 8));
                    
                    sec.put("end_sn", StringUtil.convertString( //$NON-NLS-1$
                            upgradeInfo.getEndSn(), 8));

                    sec = ini.add("packer_file"); //$NON-NLS-1$

                    // The count covers every row, checked or not, and each row's selection is
                    // stored in its flash_sel key.
                    sec.put("bin_file_num", updateFiles.size()); //$NON-NLS-1$
                    // Keys are numbered from 1 while the list is indexed from 0, so the first file
                    // (index 0) is written as flash_sel1, bin_name1 and so on.
                    for (int i = 1; i <= updateFiles.size(); i++)
                    {
                        UpgradeFileInfo f = updateFiles.get(i - 1);
                        String sel = null;
                        if (f.isSel())
                        {
                            sel = "1"; //$NON-NLS-1$
                        }
                        else
                        {
                            sel = "0"; //$NON-NLS-1$
                        }
                        sec.put(new StringBuilder("flash_sel").append(i).toString(), sel); //$NON-NLS-1$
                        sec.put(new StringBuilder("flash_PartitionName").append(i).toString(), //$NON-NLS-1$
                        		f.getPartitionName());
                        sec.put(new StringBuilder("flash_PartitionVersion").append(i).toString(), f.getPartitionVersion()); //$NON-NLS-1$
                        sec.put(new StringBuilder("flash_PartitionVersionTag").append(i).toString(), f.getPartitionVerifyTag()); //$NON-NLS-1$
                        sec.put(new StringBuilder("bin_name").append(i).toString(), StringUtil.addQuote(f //$NON-NLS-1$
                                .getFileName()));
                        sec.put(new StringBuilder("flash_addr").append(i).toString(), //$NON-NLS-1$
                                StringUtil.toHexString(f.getStartAddress(), 8));
                        // The flash type is stored as its enum ordinal, so reordering that enum's
                        // constants would change how existing INI files read back. The file system
                        // is stored by name.
                        sec.put(new StringBuilder("flash_type").append(i).toString(), f.getFlashType().ordinal()); //$NON-NLS-1$
                        sec.put(new StringBuilder("flash_system").append(i).toString(), f.getFileSystem().name()); //$NON-NLS-1$
                        sec.put(new StringBuilder("flashindex").append(i).toString(), f.getFlashIndex()); //$NON-NLS-1$
                        sec.put(new StringBuilder("file_length").append(i).toString(), f.getLength()); //$NON-NLS-1$
                    }

                    ini.store(new File(filename));
                    showMessage(Messages.HiLoaderComposite_85);
                }
                catch (IOException e)
                {
                    showError(Messages.HiLoaderComposite_12);
                }
            }
            else if(filename.toUpperCase().endsWith("XML"))
            {
                // Every row, unchecked ones included, becomes a PartitionItem carrying its checked
                // state. Any exception, including one from validateFileName, ends the save with
                // the same generic error.
                try
                {
                    File out = new File(filename);
                    List<PartitionItem> hiburn = new ArrayList<PartitionItem>();
                    for (int i = 0; i < updateFiles.size(); i++)
                    {
                        UpgradeFileInfo f = updateFiles.get(i);
                        f.validateFileName();
                        PartitionItem item = new PartitionItem();
                        item.setChecked(f.isSel());
                        item.setPartitionVersione(f.getPartitionVersion());
                        item.setPartitionVersionTag(f.getPartitionVerifyTag());
                        item.setFile(new File(f.getFileName()));
                        item.setFileSystem(f.getFileSystem());
                        item.setFlashType(f.getFlashType());
                        item.setLength(f.getLength());
                        item.setName(f.getPartitionName());
                        item.setStart(f.getStartAddress());
                        hiburn.add(item);
                    }
                    PartitionItem.save(out, hiburn);
                    showMessage(Messages.HiLoaderComposite_85);
                }
                catch (Exception e)
                {
                    showError(Messages.HiLoaderComposite_12);
                }
            }
        }
    }

    /**
     * Returns the opened file name on success and "" on cancel, on an unsupported suffix and on
     * XML failures. The INI branch returns the name even when parsing failed and an error was
     * shown.
     */
    @Override
    protected String loadIni()
    {
        FileDialog dlg = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
        dlg.setFilterNames(INI_FILTER_NAMES);
        dlg.setFilterExtensions(INI_FILTER_EXTS);
        String fileName = dlg.open();

        if ((null == fileName) || (fileName.isEmpty()))
        {
            return "";
        }
        if (fileName.toUpperCase().endsWith("INI")) //$NON-NLS-1$
        {
            try
            {
                SsuIniFileParser parser = new SsuIniFileParser(fileName);

                // The upgrade fields are filled before updateFiles is replaced, and the viewer is
                // refreshed so the table shows the new list.
                upgradeInfo.setInput(parser, parser.getUpgradeInfo());
                ssuTsFileField.setDefaultFileName(GlobleControler.intance.SSU_TS);
                updateFiles = parser.getUpgradFiles();
                getViewer().refresh();
            }
            catch (InvalidDataFormatException e)
            {
                showError(e.getMessage());
            }
            catch (Exception e)
            {
                showError(Messages.HiLoaderComposite_86);
            }
            return fileName;
        }
        else if (fileName.toUpperCase().endsWith("XML")) //$NON-NLS-1$
        {
            List<PartitionItem> load = null;
            try
            {
                // On a DocumentException, load stays null, so after the error the method returns
                // "".
                load = PartitionItem.load(new File(fileName), true);
            }
            catch (DocumentException e)
            {
                showError(Messages.XMLINVALID);
            }
            if (null == load)
                return "";
            // An empty partition list is treated like a malformed document: it shows the same
            // XMLINVALID message and returns "".
            if (load.isEmpty())
            {
                try
                {
                    throw new DocumentException();
                }
                catch (DocumentException e)
                {
                    showError(Messages.XMLINVALID);
                    return "";
                }
            }
            try
            {
                SsuIniFileParser parser = new SsuIniFileParser(load);
                ssuTsFileField.setDefaultFileName(GlobleControler.intance.SSU_TS);
                upgradeInfo.setInput(parser, parser.getUpgradeInfo());
                updateFiles = parser.getUpgradFiles();
            }
            catch (InvalidFileFormatException e)
            {
                showError(Messages.HiLoaderComposite_86);
                return "";
            }
            catch (IOException e)
            {
                showError(Messages.HiLoaderComposite_86);
                return "";
            }
            catch (InvalidDataFormatException e)
            {
                showError(e.getMessage());
                return "";
            }
            return fileName;
        }
        else 
        {
            return "";
        }
    }

    
    /**
     * Runs the file-list checks first (non-empty, valid file info, at most TS_PART_MAX_NUM
     * entries, no address conflicts), then the upgrade fields, then the output path, then the
     * package options. It stops at the first failure.
     */
    private boolean validateInput()
    {
        if (updateFiles.size() == 0)
        {
            showError(Messages.HiLoaderComposite_87);
            return false;
        }
        if(! FileHelper.checkUpgradeFileInfo(updateFiles))
        {
            return false;
        }

        if (updateFiles.size() > Constants.TS_PART_MAX_NUM)
        {
            String message = String.format(Messages.HiLoaderComposite_88,
                    Constants.TS_PART_MAX_NUM);
            showError(message);
            return false;
        }

        // Each file is checked against the whole list, and the first conflict found is reported.
        for (UpgradeFileInfo file : updateFiles)
        {
            try
            {
                FileUtil.checkAddressConflict(file, updateFiles);
            }
            catch (InvalidDataFormatException e)
            {
                showError(e.getMessage());
                return false;
            }
        }

        if (!upgradeInfo.hasInputText())
        {
            return false;
        }

        if (!upgradeInfo.validateInput())
        {
            return false;
        }

        if (!ssuTsFileField.hasInputText(Messages.HiLoaderComposite_5))
        {
            return false;
        }

        SsuPackageOptions ssu = packageOptionsInfo.getInput();
        // When empty packets are inserted, the valid symbol rate must be strictly below the symbol
        // rate. For example, with a symbol rate of 6875.0 a valid rate of 6875 or 7000 is rejected
        // with a warning, while 6000 passes. The int is widened to double for the comparison.
        if ((ssu != null) && ssu.getInsertEmptyPacket())
        {
            double SymbolRate = ssu.getSymbolRate();
            int ValidSymbolRate = ssu.getValidSymbolRate();
            String message =
                    NLS.bind(Messages.FileSize_Error, Messages.SymbolRate, Messages.ValidSymbolRate);
            if (SymbolRate == ValidSymbolRate || ValidSymbolRate > SymbolRate)
            {
                MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                        message);
                return false;
            }
        }

        return true;
    }

    @Override
    public void createLoaderContents(Composite comp)
    {
        // On screens 768 pixels high or smaller, the partition file control is created with 100
        // instead of 300.
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        if(screenHeight <= 768)
        	createPartFileContentControl(comp, 100);
        else
        	createPartFileContentControl(comp, 300);
        
        String tsPath = null;
        ArrayList<String> pathList = FileField.loadFilterPath("tempPath.ini");
        // Looks for a line starting with "ssuitspath" and takes the text after the first "="; if
        // several lines match, the last one wins, and if none match tsPath stays null.
        for(String str : pathList)
        {
            if(str.startsWith("ssuitspath"))
            {
                tsPath = str.split("=")[1];//$NON-NLS-1$
            }
        }
        // The groups are added to comp in this order, so upgrade info appears above package
        // options and the TS group.
        createUpgradeInfoGroup(comp);
        createPackageOptions(comp);
        createTsGroup(comp, tsPath);
        
    }

    @Override
    protected String[] getChipList()
    {
        return CHIPS;
    }

	/**
	 * The isDisposed check is needed because SWT throws when a disposed widget is used, which can
	 * happen if a job ends after the panel has closed.
	 */
	@Override
	public void start() {
		if(ssuTsButton.isDisposed()){
			return;
		}
		ssuTsButton.setEnabled(false);	
	}

	/**
	 * Re-enables the build button, with the same guard against a disposed button as start.
	 */
	@Override
	public void stop() {
		if(ssuTsButton.isDisposed()){
			return;
		}
		ssuTsButton.setEnabled(true);
	}
}
