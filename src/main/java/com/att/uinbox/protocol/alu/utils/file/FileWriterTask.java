package com.att.uinbox.protocol.alu.utils.file;

import com.att.uinbox.protocol.alu.model.ImapMessageDo;

public class FileWriterTask {

    /**
     * Stays false for every chunk of the first file and for later chunks of other files.
     */
    boolean skipHeader = false;
    int messageFileIndex;
    int storageType;
    String folderPath;
    String fileName;
    int chunkNumber;
    byte[] data;

    public FileWriterTask(ImapMessageDo messageDo, int messageFileIndex, int storageType
            , String folderPath, String fileName, int messageFilesSize, byte[] data
            , int chunkNumber) {

        this.messageFileIndex = messageFileIndex;
        this.storageType = storageType;
        this.folderPath = folderPath;
        this.fileName = fileName;
        this.chunkNumber = chunkNumber;
        // Copies the array so later changes to the caller's buffer do not alter this chunk; a null
        // array throws NullPointerException.
        this.data = data.clone();
        // The first chunk of any file after the first carries a header that is not written again
        if (messageFileIndex != 1 && chunkNumber == 1)
            this.skipHeader = true;
    }
}
