/*
 * Holds the message, storage type, folder path, file name and message file size given to the
 * constructor, in package-visible fields, with no behaviour of its own.
 */
package com.att.uinbox.protocol.alu.utils.file;

import com.att.uinbox.protocol.alu.model.ImapMessageDo;

public class FileCloserTask {

    ImapMessageDo messageDo;
    int storageType;
    String folderPath;
    String fileName;
    int messageFilesSize;

    public FileCloserTask(ImapMessageDo messageDo, int storageType, String folderPath
            , String fileName, int messageFilesSize) {

        // The message reference is stored as given, not cloned.
        this.messageDo = messageDo;
        this.storageType = storageType;
        this.folderPath = folderPath;
        this.fileName = fileName;
        this.messageFilesSize = messageFilesSize;
    }
}
