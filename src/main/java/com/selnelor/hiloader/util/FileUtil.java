package com.selnelor.hiloader.util;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.ui.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;

/**
 * Utility class to handle file information
 */
public class FileUtil {

    /**
     * Check if a file can be read.
     *
     * @param fileName
     *      the file name to check.
     * @param errorMsg
     *      If the file can not be read, an UI message will be display there is one
     *      message provided.
     *
     * @return return true if you can read the file, false otherwise.
     */
    public static boolean canReadFile(String fileName, String errorMsg) {
        File f = new File(fileName);

        // A missing file counts as unreadable. A dialog is shown only when errorMsg is not null.
        boolean res = f.exists() && f.canRead();
        if (!res && errorMsg != null) {
            DialogUtil.displayError(errorMsg);
        }

        return res;
    }

    /**
     * Check if a file can be write
     *
     * @param fileName
     *      the file name to check
     * @param errorMsg
     *      If the file can not be writen, an UI message will be display there is one
     *      message provided.
     *
     * @return return true it can do write operation, false otherwise
     */
    public static boolean canWriteFile(String fileName, String errorMsg) {
        File f = new File(fileName);

        try {
            // An absent file is created empty by this check and stays on disk afterwards.
            boolean res = f.createNewFile() || f.canWrite();
            if (!res && errorMsg != null) {
                DialogUtil.displayError(errorMsg);
            }

            return res;
        } catch (IOException e) {
            if (errorMsg != null) {
                DialogUtil.displayError(errorMsg);
            }

            return false;
        }
    }

    /**
     * Delete the files in the give file list.
     *
     * @param infoList
     *      the file list which to delete
     */
    public static void deleteListFile(List<UpgradeFileInfo> infoList) {
        // A null or empty list is a no-op.
        if (infoList == null || infoList.size() == 0) {
            return;
        }
        for (UpgradeFileInfo info : infoList) {
            deleteFile(info.getFileName());
        }
    }

    /**
     * delete the file in the give file name.
     *
     * @param fileName
     *      file name to delete
     *
     * @return return true if the file existed and was deleted, otherwise false
     */
    public static boolean deleteFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        File file = new File(fileName);
        if (file.exists()) {
            // A missing file returns false here, while the File overload returns true for it.
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * delete one file on the given path.
     *
     * @param file
     *      file to delete
     *
     * @return this method will return true if file does not exist or delete file success within
     *          5 seconds, otherwise return false
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        long startTime = System.currentTimeMillis();
        long outTime = 5000;
        // Retries every millisecond for up to 5 seconds. An interrupt stops the retry and keeps
        // the thread's interrupt flag set.
        while (!file.delete() && System.currentTimeMillis() - startTime < outTime) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * check if there is file partition address conflict.
     *
     * @param newFile
     *      The upgrade file to check
     * @param files
     *      The upgrade files list
     *
     * @return Return true if the address conflict.
     * @throws InvalidDataFormatException throws when checking address conflict failed.
     */
    public static boolean checkAddressConflict(UpgradeFileInfo newFile, List<UpgradeFileInfo> files)
            throws InvalidDataFormatException {
        if (files == null || files.size() == 0) {
            return false;
        }
        // Entries that are null or equal to newFile are skipped, so a list may contain the file
        // being checked.
        for (int i = 0; i < files.size(); i++) {
            UpgradeFileInfo file = files.get(i);
            if (file == null || file.equals(newFile)) {
                continue;
            }
            if (file.getFlashType() != newFile.getFlashType()) {
                continue;
            }
            // Only the low 16 bits of the flash index are compared.
            if ((file.getFlashIndex() & 0xFFFF) != (newFile.getFlashIndex() & 0xFFFF)) {
                continue;
            }
            // Ranges are treated as half-open [start, end). For example, 0 to 100 and 100 to 200
            // do not conflict.
            if ((file.getStartAddress() <= newFile.getStartAddress() && newFile.getStartAddress() < file
                    .getEndAddress())
                    || (newFile.getStartAddress() <= file.getStartAddress() && file.getStartAddress() < newFile
                    .getEndAddress())) {
                throw new InvalidDataFormatException(Messages.SelectFileDialog_39);
            }
        }
        // The method never returns true. A conflict is reported only by the exception.
        return false;
    }

    /**
     * Check if we can overwrite the old file.
     *
     * @param path
     *      The path which we are going to do something.
     *
     * @return return true if we can process the file, otherwise false
     */
    public static boolean isContinue(String path) {
        boolean isOverWrite = true;
        File file = new File(path);
        // Directories and one-character paths are rejected whatever the user answers in the
        // dialog.
        if (file.isDirectory() || file.getPath().length() == 1) {
            MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.Information,
                    Messages.InvalidFileName);
            return false;
        }
        if (file.exists()) {
            isOverWrite = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.Information,
                    Messages.IsOverWrite);
        }
        return isOverWrite;
    }

    /**
     * Set grid layout properties for different operation
     *
     * @param gridData
     *      The {@link GridData} which to set different width according to different OS.
     * @param windowsWidth
     *      The width for windows, unit by pixels
     * @param linuxWidth
     *      The width for linux, unit by pixels
     */
    public static void setWidthForOS(GridData gridData, int windowsWidth, int linuxWidth) {
        String osName = System.getProperties().getProperty("os.name");
        // Any operating system that is not Windows gets linuxWidth.
        if (osName.toLowerCase().startsWith("windows")) { //$NON-NLS-1$
            gridData.widthHint = windowsWidth;
        } else {
            gridData.widthHint = linuxWidth;
        }
    }
}
