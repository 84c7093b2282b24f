/*
 * Prepares burn images for transfer by splitting any file larger than a part size into several
 * part files. Each part records its own start and end address, and the splitting can also validate
 * the list and manage a temporary folder. validateUpdateFilesList checks each entry's real length
 * against its allowed length, expanding Android sparse images when needed. getRealBurnFileList
 * then sends every entry through splitLargeFileForEMMC, which either cuts plain byte slices or
 * rebuilds self-contained sparse images per part. All part files are written under
 * SMALL_FILE_PATH, a relative folder that createTempPartFile creates and deleteTempPartFile
 * empties, so that folder must exist before splitting.
 */
package com.selnelor.hiloader.util;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.sparse.SparseChunkHeader;
import com.selnelor.hiloader.sparse.SparseFileAgent;
import com.selnelor.hiloader.sparse.SparseHeader;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.UpgradeFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * File helper class which is used to process file
 */
public class FileHelper {
    /**
     * The temp location where to place the split file.
     */
    public static final String SMALL_FILE_PATH = "hiloader_PartTemp/";

    /**
     * unit is byte
     */
    static final int EMMC_BLOCKSZIE = 512;

    /**
     * Largest slice, in bytes, used when copying or skipping one raw sparse chunk, so no single
     * buffer ever holds a whole chunk; a 12 MiB chunk is handled as 5, 5 and 2 MiB.
     */
    static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;

    static final int EMPTY_LEN = 5 * 1024 * 1024;

    /**
     * Split the large file which bigger than part size to small files.
     *
     * @param largeFileInfo
     *      The large file information object.
     * @param filePartSize
     *      The part size(unit is byte) which to splite the file by.
     *
     * @return Return the list of small files
     * @throws IOException throws when reading or writing a file failed.
     */
    public static List<UpgradeFileInfo> splitLargeFileToSmallFileList(UpgradeFileInfo largeFileInfo,
                                                                      long filePartSize) throws IOException {
        // File.length() gives 0 for a missing file, so such an entry falls into the early return
        // below and comes back unchanged.
        long largeFileLength = new File(largeFileInfo.getFileName()).length();

        String largeFileName = largeFileInfo.getFileName();
        List<UpgradeFileInfo> smallFileList = new ArrayList<UpgradeFileInfo>();

        // A file no larger than one part is not copied; the original info object itself is
        // returned as the only element.
        if (largeFileLength <= filePartSize) {
            smallFileList.add(largeFileInfo);
            return smallFileList;
        }

        FileInputStream inputStream = null;
        try {
            // A fixed 2 MiB buffer; a part of any size is built from several reads of at most this
            // many bytes.
            byte[] buffer = new byte[2 * 1024 * 1024];
            int times = 0;

            File file = new File(largeFileName);
            if (file != null && file.exists() && file.isFile()) {
                inputStream = new FileInputStream(file);
            }
            // Only reached when the name is not an existing regular file; callers then get null
            // instead of a list.
            if (inputStream == null) {
                return null;
            }

            // Each part's start address is the large file's start plus the number of parts so far
            // times filePartSize.
            long address = largeFileInfo.getStartAddress();

            UpgradeFileInfo smallPartInfo = null;

            while (largeFileLength > 0) {
                File partfile = null;
                int partLength = 0;

                int read = -1;
                // The System.nanoTime() value keeps names distinct across calls, and the counter
                // keeps them distinct within one call; the path is relative to the working
                // directory.
                String partFilePath = FileHelper.SMALL_FILE_PATH + file.getName() + ".part" + System.nanoTime()
                        + "_" + times;
                partfile = new File(partFilePath);
                try {
                    // A failure here is only printed; the FileOutputStream opened below creates
                    // the file itself if it is still missing.
                    partfile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                OutputStream outputStream = null;
                // Each part starts as a copy of the large file's info, and then its name, length
                // and addresses are overwritten below.
                smallPartInfo = largeFileInfo.copy();
                try {
                    outputStream = new FileOutputStream(partfile);

                    // The first read is capped at the part size, so a part smaller than the buffer
                    // never takes more bytes than it may hold.
                    int length = (int) Math.min(filePartSize, buffer.length);

                    // Stops when the part is full or the input reaches end of stream. Example with
                    // a 3 MiB part size: the loop reads 2 MiB, then the cap shrinks to the
                    // remaining 1 MiB, then partLength equals filePartSize and the loop ends.
                    while (partLength < filePartSize && (read = inputStream.read(buffer, 0, length)) > 0) {
                        outputStream.write(buffer, 0, read);
                        partLength += read;

                        if (filePartSize - partLength < buffer.length) {
                            length = (int) (filePartSize - partLength);
                        } else {
                            length = buffer.length;
                        }
                    }
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }

                smallPartInfo.setFileName(partfile.getAbsolutePath());
                smallPartInfo.setFileLength(partLength);
                smallPartInfo.setStartAddress(address);
                // A short part can only be the last one, so it inherits the large file's end
                // address; full parts end exactly filePartSize bytes after their start. Example: 7
                // MiB split by 3 MiB from address A gives A..A+3, A+3..A+6, and A+6 up to the
                // original end.
                if (partLength < filePartSize) {
                    smallPartInfo.setEndAddress(largeFileInfo.getEndAddress());
                } else {
                    smallPartInfo.setEndAddress(address + filePartSize);
                }

                smallFileList.add(smallPartInfo);

                largeFileLength -= partLength;
                // The address always moves by the full part size, even after the last, shorter
                // part; that is harmless because the loop then ends.
                address += filePartSize;
                ++times;
            }
            return smallFileList;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Get the file real size which will be expand.
     *
     * @param sparseFile
     *      The source file which will be judged.
     * @param isSparse
     *      Used to judge if the file is sparse file.
     *
     * @return Return the file real size.
     *
     * @throws IOException throws when reading failed or a chunk type is unknown.
     */
    public static long getRealSizeOfSparseFile(File sparseFile, boolean isSparse) throws IOException {
        // A non-sparse file yields 0 rather than its length; callers only call this after
        // confirming the file is sparse.
        if (!isSparse) {
            return 0;
        }

        long partNeedSize = 0;
        RandomAccessFile inFile = null;
        try {
            inFile = new RandomAccessFile(sparseFile, "r");

            long readLength = 0;

            // The sparse file header is 28 bytes, as the part header built in splitLargeFile also
            // states. readLength tracks the offset of the next chunk header.
            byte[] sparseHeaderData = new byte[28];
            inFile.seek(0);

            int index = inFile.read(sparseHeaderData);
            if (index > -1) {
                readLength = readLength + 28;
            }

            SparseHeader sparseHeader = new SparseHeader();
            sparseHeader.fromBytes(sparseHeaderData);
            // Each iteration seeks to readLength before reading, so the file position depends only
            // on readLength and not on what was read earlier.
            for (int i = 0; i < sparseHeader.total_chunks; i++) {
                inFile.seek(readLength);
                byte[] chunkHeaderData = new byte[12];
                int length = inFile.read(chunkHeaderData);
                if (length > -1) {
                    readLength = readLength + 12;
                }

                SparseChunkHeader chunkHeader = new SparseChunkHeader();
                chunkHeader.fromBytes(chunkHeaderData);
                int chunkLen = 0;

                // -13631 is the raw chunk type, -13629 the "don't care" chunk type
                if (chunkHeader.getChunk_type() == -13631) {
                    // Expanded size of a raw chunk is its block count times the header's block
                    // size. Example: 256 blocks of 4096 bytes is 1 MiB.
                    chunkLen = (int) (chunkHeader.getChunk_sz() * sparseHeader.blk_sz);
                    partNeedSize = partNeedSize + chunkLen;

                    // Ceiling division gives the slice count. Example: a 12 MiB chunk gives (12
                    // MiB + 5 MiB - 1) / 5 MiB = 3 slices, with a remainder of 2 MiB for the last
                    // one; a 10 MiB chunk gives 2 slices, a remainder of 0 and a full last slice.
                    int chunkDataSpaceCount = (chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN;
                    int chunkDataSpaceRemainder = chunkLen % SEPARATE_CHUNKLEN;

                    if (chunkDataSpaceCount != 0) {
                        for (int j = 0; j < chunkDataSpaceCount; j++) {
                            byte[] chunkData = null;
                            int len = 0;
                            if (j == chunkDataSpaceCount - 1) {
                                if (chunkDataSpaceRemainder == 0) {
                                    chunkData = new byte[SEPARATE_CHUNKLEN];
                                    len = SEPARATE_CHUNKLEN;
                                } else {
                                    chunkData = new byte[chunkDataSpaceRemainder];
                                    len = chunkDataSpaceRemainder;
                                }
                            } else {
                                chunkData = new byte[SEPARATE_CHUNKLEN];
                                len = SEPARATE_CHUNKLEN;
                            }

                            // The chunk data is read only to move past it and advance readLength;
                            // the bytes themselves are never inspected.
                            int inFileLength = inFile.read(chunkData);
                            if (inFileLength > -1) {
                                readLength = readLength + len;
                            }
                        }
                    } else {
                        // Reached only for a raw chunk of zero length, so a zero-length array is
                        // read and readLength does not change.
                        byte[] chunkData = new byte[chunkLen];
                        int inFileLength = inFile.read(chunkData);
                        if (inFileLength > -1) {
                            readLength = readLength + chunkLen;
                        }
                    }
                } else if (chunkHeader.getChunk_type() == -13629) {
                    // A don't-care chunk adds its expanded size but has no data after its header,
                    // so readLength is left just past the 12-byte header.
                    partNeedSize = partNeedSize + (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                } else {
                    // Any other chunk type makes the whole file invalid for this size check.
                    throw new IOException(Messages.ValidationSpareseFailed);
                }
            }

            // The result counts both written and skipped regions. Example: a 1 MiB raw chunk
            // followed by 768 don't-care blocks of 4096 bytes gives 4 MiB, although the file
            // itself is only about 1 MiB.
            return partNeedSize;
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Split large file which for EMMC device.
     *
     * @param largeFileInfo
     *      The large file information object.
     * @param filePartSize
     *      The part size(unit is byte) which to split the file by.
     *
     * @return Return the list of small files
     * @throws IOException throws when split file failed.
     */
    public static List<UpgradeFileInfo> splitLargeFileForEMMC(UpgradeFileInfo largeFileInfo, long filePartSize)
            throws IOException {
        List<UpgradeFileInfo> smallFileList = new ArrayList<UpgradeFileInfo>();

        File file = new File(largeFileInfo.getFileName());
        long largeFileLength = file.length();

        if (largeFileLength <= filePartSize) {
            smallFileList.add(largeFileInfo);
            return smallFileList;
        }

        // Sparse handling applies only to ext3 or f2fs entries whose file is also detected as an
        // Android sparse image; any other large file is cut into plain byte slices.
        boolean isSparse = (largeFileInfo.getFileSystem() == FileSystem.ext3 || largeFileInfo.getFileSystem() == FileSystem.f2fs)
                && SparseFileAgent.isAndroidSparseFile(file);
        if (isSparse) {
            // The sparse path appends to smallFileList in place, while the plain path replaces the
            // list with a new one.
            splitLargeFile(largeFileInfo, filePartSize, smallFileList, file);
        } else {
            smallFileList = splitLargeFileToSmallFileList(largeFileInfo, filePartSize);
        }

        return smallFileList;
    }

    /**
     * Rebuilds the input sparse image as a series of complete sparse images, each written to a
     * temp file and appended to smallFileList. Chunks are never split, so a part holds whole
     * chunks whose expanded size fits filePartSize where possible; parts are measured by expanded
     * bytes, not file bytes.
     */
    private static void splitLargeFile(UpgradeFileInfo largeFileInfo, long filePartSize,
                                       List<UpgradeFileInfo> smallFileList, File file) throws FileNotFoundException,
            IOException {
        RandomAccessFile inFile = null;
        RandomAccessFile outFile = null;
        long address = largeFileInfo.getStartAddress();

        try {
            inFile = new RandomAccessFile(file, "r");

            File tmpFile = new File(FileHelper.SMALL_FILE_PATH + file.getName() + System.nanoTime() + ".tmp");
            long readLength = 0;

            byte[] sparseHeaderData = new byte[28];
            inFile.seek(0);

            int headerLength = inFile.read(sparseHeaderData);
            // An unreadable header leaves smallFileList unchanged and returns without error.
            if (headerLength < 0) {
                return;
            }

            readLength = readLength + 28;

            SparseHeader sparseHeader = new SparseHeader();
            sparseHeader.fromBytes(sparseHeaderData);

            long partNeedSize = 0;
            int partBlk = 0;
            int partChunkNum = 0;

            // Clears any stale file with the same name; FileUtil.deleteFile(File) retries for up
            // to 5 seconds and returns true if the file is absent.
            FileUtil.deleteFile(tmpFile);

            outFile = new RandomAccessFile(tmpFile, "rw");

            outFile.seek(0);
            // Reserves the 28 header bytes with a placeholder, because total_blks and total_chunks
            // are known only when the part is closed and the real header is written over it at
            // offset 0.
            outFile.write(SparseHeader.getEmpty());

            for (int i = 0; i < sparseHeader.total_chunks; i++) {
                // Seeking back to readLength here undoes the 12-byte look-ahead read of the next
                // header that happens at the end of the previous iteration.
                inFile.seek(readLength);
                byte[] chunkHeaderData = new byte[12];
                SparseChunkHeader chunkHeader = new SparseChunkHeader();

                int length = inFile.read(chunkHeaderData);
                if (length > -1) {
                    readLength = readLength + 12;
                    chunkHeader.fromBytes(chunkHeaderData);
                }

                int chunkLen = 0;

                // -13631 is the raw chunk type, -13629 the "don't care" chunk type
                if (chunkHeader.getChunk_type() == -13631) {
                    chunkLen = (int) (chunkHeader.getChunk_sz() * sparseHeader.blk_sz);

                    // partBlk becomes the part's total_blks, partChunkNum its total_chunks, and
                    // partNeedSize its expanded size, which is also the distance the address
                    // moves.
                    partBlk = partBlk + chunkHeader.getChunk_sz();
                    partNeedSize = partNeedSize + chunkLen;
                    partChunkNum = partChunkNum + 1;
                    // Chunk headers and data are copied byte for byte, so each part's chunks keep
                    // their original types and sizes.
                    outFile.write(chunkHeaderData);

                    int chunkDataSpaceCount = (chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN;
                    int chunkDataSpaceRemainder = chunkLen % SEPARATE_CHUNKLEN;

                    if (chunkDataSpaceCount != 0) {
                        for (int j = 0; j < chunkDataSpaceCount; j++) {
                            byte[] chunkData = null;
                            int len = 0;
                            if (j == chunkDataSpaceCount - 1) {
                                if (chunkDataSpaceRemainder == 0) {
                                    chunkData = new byte[SEPARATE_CHUNKLEN];
                                    len = SEPARATE_CHUNKLEN;
                                } else {
                                    chunkData = new byte[chunkDataSpaceRemainder];
                                    len = chunkDataSpaceRemainder;
                                }
                            } else {
                                chunkData = new byte[SEPARATE_CHUNKLEN];
                                len = SEPARATE_CHUNKLEN;
                            }
                            int index = inFile.read(chunkData);
                            if (index > -1) {
                                readLength = readLength + len;
                                outFile.write(chunkData);
                            }
                        }
                    } else {
                        byte[] chunkData = new byte[chunkLen];
                        int inlength = inFile.read(chunkData);
                        if (inlength > -1) {
                            readLength = readLength + chunkLen;
                            outFile.write(chunkData);
                        }
                    }
                } else if (chunkHeader.getChunk_type() == -13629) {
                    partBlk = partBlk + chunkHeader.getChunk_sz();
                    partNeedSize = partNeedSize + (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    partChunkNum = partChunkNum + 1;
                    outFile.write(chunkHeaderData);
                } else {
                    throw new IOException(Messages.ValidationSpareseFailed);
                }

                // Peeks at the next chunk header to decide whether adding that chunk would
                // overflow the part; the last chunk has no successor, so nextChunkHeader stays
                // null.
                SparseChunkHeader nextChunkHeader = null;
                if (i < sparseHeader.total_chunks - 1) {
                    nextChunkHeader = new SparseChunkHeader();
                    byte[] nextChunkHeaderData = new byte[12];

                    int inFilelength = inFile.read(nextChunkHeaderData);
                    if (inFilelength > -1) {
                        nextChunkHeader.fromBytes(nextChunkHeaderData);
                    }
                }

                long measureValue = 0;
                if (nextChunkHeader != null) {
                    if (nextChunkHeader.getChunk_type() == -13631) {
                        measureValue = partNeedSize + (long) nextChunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    } else if (nextChunkHeader.getChunk_type() == -13629) {
                        measureValue = partNeedSize + (long) nextChunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    } else {
                        throw new IOException(Messages.ValidationSpareseFailed);
                    }
                }
                // Closes the part when the next chunk would push it past filePartSize, or after
                // the final chunk. Example: with 4096-byte blocks and an 8 MiB part size, after a
                // 4 MiB chunk the next 6 MiB chunk gives 10 MiB, so a part holding only the first
                // chunk is written.
                boolean isEnough = (measureValue > filePartSize) || (nextChunkHeader == null);

                if (isEnough) {
                    SparseHeader partHeader = new SparseHeader();
                    partHeader.magic = sparseHeader.magic;
                    partHeader.major_version = sparseHeader.major_version;
                    partHeader.minor_version = sparseHeader.minor_version;
                    // The part header copies magic, versions and block size from the source, but
                    // counts only this part's blocks and chunks and sets the checksum to 0.
                    partHeader.file_hdr_sz = 28;
                    partHeader.chunk_hdr_sz = 12;
                    partHeader.blk_sz = sparseHeader.blk_sz;
                    partHeader.total_blks = partBlk;
                    partHeader.total_chunks = partChunkNum;
                    partHeader.image_checksum = 0;

                    outFile.seek(0);
                    outFile.write(partHeader.toBytes());

                    UpgradeFileInfo tempInfo = largeFileInfo.copy();

                    tempInfo.setFileName(tmpFile.getAbsolutePath());
                    // The stored length is the temp file's size on disk, including headers, while
                    // the address range below uses the expanded size.
                    tempInfo.setFileLength((int) tmpFile.length());
                    tempInfo.setStartAddress(address);
                    // Only the final part takes the original end address; earlier parts end after
                    // exactly their expanded size.
                    if (nextChunkHeader == null) {
                        tempInfo.setEndAddress(largeFileInfo.getEndAddress());
                    } else {
                        tempInfo.setEndAddress(address + partNeedSize);
                    }

                    smallFileList.add(tempInfo);

                    // Counters reset so the next part starts empty, and its start address is this
                    // part's end.
                    address = address + partNeedSize;
                    partNeedSize = 0;
                    partBlk = 0;
                    partChunkNum = 0;

                    // A new temp file is opened only if chunks remain.
                    if (i < sparseHeader.total_chunks - 1) {
                        // When exactly one chunk is left and it is don't-care, the method returns
                        // without writing it as a part of its own; the finally block still closes
                        // both files.
                        if (i + 1 == sparseHeader.total_chunks - 1) {
                            inFile.seek(readLength);

                            nextChunkHeader = new SparseChunkHeader();
                            byte[] nextChunkHeaderData = new byte[12];

                            int inFilelength = inFile.read(nextChunkHeaderData);
                            if (inFilelength > -1) {
                                nextChunkHeader.fromBytes(nextChunkHeaderData);
                            }
                            if (nextChunkHeader.getChunk_type() == -13629) {
                                return;
                            }
                        }
                        tmpFile = new File(FileHelper.SMALL_FILE_PATH + file.getName() + System.nanoTime() + ".tmp");
                        // Closing the finished part's file keeps its rewritten header; the new
                        // file then gets its own placeholder header.
                        closeStream(outFile);

                        outFile = new RandomAccessFile(tmpFile, "rw");
                        outFile.seek(0);
                        outFile.write(SparseHeader.getEmpty());
                    }
                }
            }
        } finally {
            closeStream(outFile);
            closeStream(inFile);
        }
    }

    /**
     * Close failures are ignored, so cleanup in the finally block never replaces an exception
     * already being thrown.
     */
    private static void closeStream(RandomAccessFile outFile) {

        try {
            if (outFile != null) {
                outFile.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Get real upgraded file list. Include split files.
     *
     * @param infoList
     *      The source file list to get info from.
     * @param filePartSize
     *      The part size which will be used to get real file list.
     *
     * @return Return the real file list which will be sent to queue.
     * @throws IOException on update files lists errors
     */
    public static List<UpgradeFileInfo> getRealBurnFileList(List<UpgradeFileInfo> infoList, long filePartSize)
            throws IOException {
        // Entries are expanded in list order, so parts of one file stay together and in address
        // order; entries no larger than filePartSize pass through unchanged.
        List<UpgradeFileInfo> realInfoList = new ArrayList<UpgradeFileInfo>();
        for (UpgradeFileInfo info : infoList) {
            // convert to realInfo by check sparse and split file.
            realInfoList.addAll(splitLargeFileForEMMC(info, filePartSize));
        }

        return realInfoList;
    }

    /**
     * Delete all the file on the given path.
     *
     * @param rootPath
     *      The path which need to delete files.
     */
    public static void deleteFile(String rootPath) {
        // Only entries directly inside rootPath are deleted; the folder itself is kept, and a
        // subfolder that still holds files is not removed because File.delete() fails on a
        // non-empty folder.
        File file = new File(rootPath);
        if (!file.exists()) {
            return;
        }

        for (File tempFile : file.listFiles()) {
            try {
                tempFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Create file on the given path.
     *
     * @param rootPath
     *      The path which need to create file.
     */
    public static void createFile(String rootPath) {
        // Creates rootPath as a folder, along with any missing parent folders, and does nothing if
        // the path already exists.
        File rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            try {
                rootFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create temp file for split burning files.
     */
    public static void createTempPartFile() {
        // Must run before any split, because part files are opened for writing inside this folder.
        createFile(SMALL_FILE_PATH);
    }

    /**
     * delete temp file for split burning files.
     */
    public static void deleteTempPartFile() {
        deleteFile(SMALL_FILE_PATH);
    }

    /**
     * Check the entries in {@link List} of {@link UpgradeFileInfo}s.
     *
     * @param upgradeInfos
     *      The File upgrade information information which need to be checked.
     *
     * @return Return if the files was right for burning file.
     */
    public static boolean checkUpgradeFileInfo(List<UpgradeFileInfo> upgradeInfos) {
        // Only selected entries are checked; the first one with no file name shows an error dialog
        // and stops the check with false.
        for (UpgradeFileInfo info : upgradeInfos) {
            if (info.isSel()) {
                if (info.getFileName() == null || info.getFileName().isEmpty()) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.HiLoaderComposite_10,
                            Messages.HiLoaderComposite_SelectFile);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set file length for each file in List according to the real file length in file
     * system.
     *
     * @param updateFiles
     *      The burning files list which call get their length.
     *
     * @throws IOException throws when a file does not exist or is a directory.
     */
    public static void addFileLenth(List<UpgradeFileInfo> updateFiles) throws IOException {
        UpgradeFileInfo info = null;
        File tempFile = null;
        for (int i = 0; i < updateFiles.size(); i++) {
            info = updateFiles.get(i);
            tempFile = new File(info.getFileName());
            // The error message carries the entry's 1-based position in the list.
            if (tempFile == null || !tempFile.exists() || tempFile.isDirectory()) {
                String message = String.format(NLS.bind(Messages.HiLoaderComposite_InvalidFile, (i + 1)));
                throw new IOException(message);
            }
            // The length is cast to int, so the stored value is correct only for files below 2
            // GiB.
            info.setFileLength((int) tempFile.length());
        }
    }

    /**
     * Validate Update Files lists length if it exceeds part size
     *
     * @param updateFiles
     *      The burning files list to validate.
     * @param part
     *      The part size above which sparse files are expanded for checking.
     * @return Return true when all files are valid.
     * @throws IOException throws when a file is invalid or too long.
     */
    public static boolean validateUpdateFilesList(List<UpgradeFileInfo> updateFiles, long part) throws IOException {
        // Either returns true or throws, failing on the first bad entry. It also stores each
        // file's on-disk length into its info as a side effect.
        UpgradeFileInfo info = null;
        File tempFile = null;
        for (int i = 0; i < updateFiles.size(); i++) {
            info = updateFiles.get(i);
            tempFile = new File(info.getFileName());
            if (tempFile == null || !tempFile.exists() || tempFile.isDirectory()) {
                String message = String.format(NLS.bind(Messages.HiLoaderComposite_InvalidFile, (i + 1)));
                throw new IOException(message);
            }
            long fileLength = tempFile.length();
            info.setFileLength((int) fileLength);
            // Compares the allowed length from getLength() with the on-disk size first, so an
            // oversized file fails even if it is sparse.
            if (info.getLength() < fileLength) {
                String message = String.format(Messages.HiLoaderComposite_InvalidFileLength, (i + 1));
                throw new IOException(message);
            }
            // A sparse file above the part size is also checked by its expanded size, which can be
            // far larger than the file. Example: a 100 MiB image that expands to 2 GiB fails
            // against a 1 GiB allowance.
            if (fileLength > part) {
                boolean isSparse = (info.getFileSystem() == FileSystem.ext3 || info.getFileSystem() == FileSystem.f2fs)
                        && SparseFileAgent.isAndroidSparseFile(new File(info.getFileName()));
                if (isSparse) {
                    long realFileLength = getRealSizeOfSparseFile(new File(info.getFileName()), isSparse);
                    if (info.getLength() < realFileLength) {
                        throw new IOException(NLS.bind(Messages.HiLoaderComposite_InvalidFileLength2, new Object[] {
                                StringUtil.convertUnit(realFileLength), (i + 1) }));
                    }
                }

            }
        }
        return true;
    }
}
