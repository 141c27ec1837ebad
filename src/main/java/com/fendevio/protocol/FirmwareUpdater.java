package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.MD5;
import com.fendevio.core.Numbers;
import com.fendevio.core.Options;
import com.fendevio.core.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareUpdater {

    private static final int DEFAULT_RESPONSE_DATA_LENGTH_BYTES = 94;
    private static final int METADATA_LENGTH_BYTES = 2;
    private static final int MAGIC_LEN_BYTES = 8;
    private static final int STREAMING_OFFSET_LEN_BYTES = 8;
    private static final long MAGIC_V1 = 7737589262317999361L;
    private static final long MAGIC = MAGIC_V1;
    public static final long PROGRESS_REPORTING_PERIOD = 7000 /* ms */;

    public static final boolean REQUEST = false;
    public static final boolean PROVIDE = true;
    private final boolean provider;

    public static interface EventListener {

        /**
         * On download provider only. This is called when the metadata of the
         * firmware update is sent to announce that it is available.
         * @param updater the object sending the event
         */
        void firmwareUpdaterDidNotifyNewFirmwareAvailable(FirmwareUpdater updater);

        /**
         * On download requestors only. This is called when the firmware update
         * is complete, either because it was already present or because its
         * download has just finished.
         * @param updater the object sending the event
         * @param metadata the new firmware metadata
         */
        void firmwareUpdaterDidNotifyNewFirmwareComplete(FirmwareUpdater updater, NewFirmwareMetadata metadata);

        /**
         * On download requestors only. This is called when a new firmware
         * update metadata notification is received from a downloadable peer.
         * @param updater the object sending the event
         * @param metadata the new firmware metadata
         * @param newCautionMetadata true if the `metadata` is a newer version of
         * the same component than the one currently known
         * @return return true if the updater should prepare to receive data or
         * false if the update attempt should be cancelled.
         */
        boolean firmwareUpdaterDidReceiveNewFirmwareMetadataNotification(FirmwareUpdater updater, NewFirmwareMetadata metadata, boolean newCautionMetadata);

        /**
         * On download requestors only. This is called when a new firmware
         * update download starts (i.e. a new metadata notification was received
         * from a downloadable peer and the requesting updater accepted it).
         * @param updater the object sending the event
         */
        void firmwareUpdaterDidStartNewDownload(FirmwareUpdater updater);

        /**
         * On download requestors only. This is called when an accepted metadata
         * notification matches a partially downloaded firmware update, so that
         * its download is resumed.
         * @param updater the object sending the event
         */
        void firmwareUpdaterDidResumePreviousDownload(FirmwareUpdater updater);

        /**
         * This is called when a download has completed, or when the firmware
         * file turns out to be already complete.
         * @param updater the object sending the event
         * @param downloadFile the file object to which the download was saved
         * @param totalBytes the total number of bytes transferred
         * @param totalPackets the total number of packets transferred
         * @param milliSeconds the length of the transfer in milliseconds (0 if nothing was transferred)
         * @param kbps the *effective* data rate for this transfer
         * @param pps the rate at which packets were received from the peer
         * @return return true if the downloaded file should be deleted upon return
         * of this method.
         */
        boolean firmwareUpdaterDidCompleteDownload(
                FirmwareUpdater updater, File downloadFile,
                long totalBytes, int totalPackets, long milliSeconds,
                double kbps, double pps);

        /**
         * On download requestors only. This is called when the firmware has been
         * fully downloaded but the md5 hash doesn't match the hash indicated in
         * the metadata.
         * @param updater the object sending the event
         * @param actualMD5 the actual md5 of the update computed right now (will be
         * different from the one in the metadata, of course).
         * @return return true if the downloaded file should be kept, false if it
         * should be deleted upon return of this method.
         */
        boolean firmwareUpdaterDidCompleteButHashFailed(FirmwareUpdater updater, byte[] actualMD5);

        /**
         * This is called while data is transferred so that UI/HUD displays can
         * update in real time. Progress events are sent at least
         * `PROGRESS_REPORTING_PERIOD` ms apart.
         * @param updater the object sending the event
         * @param totalBytes the total number of bytes transferred thus far
         * @param percentComplete the percent of bytes downloaded relative to total size
         * @param kbps calculated from the number of bytes transferred since the last progress event
         * @param pps calculated from the number of packets transferred since the last progress event
         */
        void firmwareUpdaterDidMakeProgress(FirmwareUpdater updater, int totalBytes, int percentComplete, double kbps, double pps);

        /**
         * This is called when a message of an unexpected type is received.
         * The updater then waits to be reopened.
         * @param updater the object sending the event
         */
        void firmwareUpdaterDidAbortTransfer(FirmwareUpdater updater);
    }

    private double goodputKbps = Double.NaN;
    private Options options;
    private File dataFilePath;
    private File metaFilePath;
    private RandomAccessFile dataFile;
    private RandomAccessFile metaFile;
    private long streamingRequestOffset, streamingRequestLength;
    private long streamingResponseOffset, streamingResponseLength;
    private int component = 0;
    private int maxResponseDataLength = DEFAULT_RESPONSE_DATA_LENGTH_BYTES;
    private boolean didSendNotification;
    private NewFirmwareMetadata metadata;
    private EventListener eventListener;
    private boolean streamingRequestInFlight;
    private boolean metadataConfirmed;
    private long lastLogDataRequestTimestamp;
    private long downloadStartTime;
    private int totalBytesTransfered, totalPacketsTransfered;
    private int lastLogBytesTransfered, lastLogPacketsTransfered;
    private boolean awaitReopen;

    private static Pattern FILENAME_PATTERN = Pattern.compile(
            "\\d{4}-\\w+-(\\d+)\\.(\\d+)\\.(\\d+)(\\.\\d+)?-\\w+\\.bin");
    private static Pattern KAPP_IQ_FULL_PATTERN = Pattern.compile(
            "^kapp-iq-update-(\\d{1,3}\\.)(\\d{1,3}\\.)(\\d{1,5}\\.)zip");
    private static Pattern KAPP_IQ_INCREMENTAL_PATTERN = Pattern.compile(
            "^kapp-iq-update-\\d{1,3}\\.\\d{1,3}\\.\\d{1,5}-(\\d{1,3}\\.)(\\d{1,3}\\.)(\\d{1,5}\\.)zip");

    /**
     * @param path the path to the firmware file (can have URI encoded components and
     * can be followed by ';' and a string of options such as
     *      "component=1")
     * @param eventListener the object that will be triggered on certain events
     */
    public FirmwareUpdater(boolean provider, String path, EventListener eventListener) throws IOException {
        this.provider = provider;
        initFromArgs(path);

        this.eventListener = eventListener;
        if (provider) {
            dataFile = new RandomAccessFile(dataFilePath, "r");
            metadata = metadataFromDataFile(dataFilePath, dataFile);
            if (metadata == null) {
                dataFile.close();
                throw new IOException("Unrecognized firmware file name");
            }
            metadata.setComponent(component);
            return;
        }
        this.metadata = metadataFromDataFile(dataFilePath);
        if (this.metadata != null) {
            dataFile = new RandomAccessFile(dataFilePath, "r");
            metadata.setComponent(component);
            metadataConfirmed = true;
            streamingRequestOffset = 0;
            streamingRequestLength = 0;
        } else {
            loadPartialFileDetails();
        }
    }

    public int component() {
        return component;
    }

    public static NewFirmwareMetadata metadataFromDataFile(File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                return metadataFromDataFile(file, raf);
            } finally {
                raf.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static NewFirmwareMetadata metadataFromDataFile(File file, RandomAccessFile raf) throws IOException {
        final String fileName = file.getName().toLowerCase(Locale.ROOT);
        final Matcher forcedMatched = FILENAME_PATTERN.matcher(fileName);
        NewFirmwareMetadata metadata = new NewFirmwareMetadata();
        if (forcedMatched.matches()) {
            // version is encoded
            int major = Integer.parseInt(forcedMatched.group(1));
            int minor = Integer.parseInt(forcedMatched.group(2));
            int revision = Integer.parseInt(forcedMatched.group(3));
            String extra = forcedMatched.group(4);
            if (Strings.isNullOrWhiteSpace(extra)) {
                metadata.setVersion(
                        (major << 24) | (minor << 16) | revision);
            } else {
                metadata.setVersion(
                        (major << 24) | (minor << 16) | (revision << 8)
                                | Integer.parseInt(extra.substring(1)));
            }
        } else {
            Matcher kappIqMatcher = KAPP_IQ_INCREMENTAL_PATTERN.matcher(fileName);
            if (kappIqMatcher.matches()) {
                metadata.setVersion(
                        (Integer.parseInt(kappIqMatcher.group(1).replaceAll("[.]", "")) << 24)
                                | Integer.parseInt(kappIqMatcher.group(2).replaceAll("[.]", "")) << 16
                                | Integer.parseInt(kappIqMatcher.group(3).replaceAll("[.]", "")) << 0);
            } else {
                kappIqMatcher = KAPP_IQ_FULL_PATTERN.matcher(fileName);
                if (kappIqMatcher.matches()) {
                    String dashPart = fileName.substring(fileName.lastIndexOf('-') + 1); // 2.13.100.zip
                    String[] parts = dashPart.split("[.]");
                    metadata.setVersion((Integer.parseInt(parts[0]) << 24)
                            | (Integer.parseInt(parts[1]) << 16)
                            | (Integer.parseInt(parts[2]) << 0));
                } else {
                    return null;
                }
            }
        }
        metadata.setLength(Math.min(NewFirmwareMetadata.Length.MAX_VALUE, raf.length()));
        metadata.setMd5(MD5.hash(raf, 0, metadata.length()));
        return metadata;
    }

    private void initFromArgs(String arg) {
        int commaIndex = arg.indexOf(';');
        if (commaIndex < 0) {
            this.dataFilePath = new File(Strings.decodeURIComponent(arg));
            this.options = new Options();
        } else {
            String pathArg = arg.substring(0, commaIndex);
            String optionsArg = arg.substring(commaIndex + 1);
            this.dataFilePath = new File(Strings.decodeURIComponent(pathArg));
            this.options = new Options(optionsArg);
        }
        if (options.containsKey("component")) {
            component = Numbers.parseInt(options.get("component"));
        }
    }

    void loadPartialFileDetails() throws FileNotFoundException {
        metaFilePath = new File(dataFilePath.getAbsolutePath() + ".download");
        if (metaFilePath.exists()) {
            metaFile = new RandomAccessFile(metaFilePath, "rws");
        } else if (dataFilePath.exists()) {
            // TODO: check file integrity to ensure it lines up with what we need
            metaFile = new RandomAccessFile(dataFilePath, "rws");
        }
        if (metaFile == null)
            return;
        try {
            long fileLengthBytes = metaFile.length();
            int neededBytes = MAGIC_LEN_BYTES + STREAMING_OFFSET_LEN_BYTES + METADATA_LENGTH_BYTES;
            if (fileLengthBytes < neededBytes) {
                throw new IOException("Insufficient data");
            }
            byte[] dataBuffer = new byte[MAGIC_LEN_BYTES];
            metaFile.seek(fileLengthBytes - MAGIC_LEN_BYTES);
            metaFile.read(dataBuffer, 0, MAGIC_LEN_BYTES);
            long magic = Bits.getBytes64(dataBuffer, 0, MAGIC_LEN_BYTES);
            if (magic != MAGIC) {
                throw new IOException(String.format(Locale.ROOT,
                        "Invalid download file magic: got: 0x%08x, expected: 0x%08x", magic, MAGIC));
            }
            metaFile.seek(fileLengthBytes - MAGIC_LEN_BYTES - STREAMING_OFFSET_LEN_BYTES);
            metaFile.read(dataBuffer, 0, STREAMING_OFFSET_LEN_BYTES);
            streamingRequestOffset = Bits.getBytes(dataBuffer, 0, STREAMING_OFFSET_LEN_BYTES);
            metaFile.seek(fileLengthBytes - MAGIC_LEN_BYTES - STREAMING_OFFSET_LEN_BYTES - METADATA_LENGTH_BYTES);
            metaFile.read(dataBuffer, 0, METADATA_LENGTH_BYTES);
            long metadataLength = Bits.getBytes(dataBuffer, 0, METADATA_LENGTH_BYTES);
            if (fileLengthBytes < metadataLength + MAGIC_LEN_BYTES + STREAMING_OFFSET_LEN_BYTES + METADATA_LENGTH_BYTES) {
                throw new IOException("Insufficient data");
            }
            byte[] metadataBuffer = new byte[(int) metadataLength];
            metaFile.seek(fileLengthBytes - MAGIC_LEN_BYTES - STREAMING_OFFSET_LEN_BYTES - METADATA_LENGTH_BYTES - metadataLength);
            metaFile.read(metadataBuffer, 0, (int) metadataLength);
            metadata = (NewFirmwareMetadata) Message.createWithContentsOfBuffer(metadataBuffer, 0, (int) metadataLength);
            if (fileLengthBytes < metadataLength + MAGIC_LEN_BYTES + STREAMING_OFFSET_LEN_BYTES + METADATA_LENGTH_BYTES + metadata.length()) {
                metadata = null;
                throw new IOException("Insufficient data");
            }
            if (streamingRequestOffset < 0 || streamingRequestOffset >= metadata.length()) {
                metadata = null;
                throw new IOException("Bad received length indicator");
            }
        } catch (Exception e) {
            try {
                metaFile.close();
            } catch (Exception e1) {
                // ignore
            } finally {
                metaFile = null;
                try {
                    metaFilePath.delete();
                } catch (Exception e2) {
                    // ignore
                }
            }
        }
    }

    public FirmwareUpdater setPacketLength(int mtu) {
        maxResponseDataLength = Packet.MTU.pdu(mtu, MessageType.NEW_FIRMWARE_DATA.intValue());
        return this;
    }

    public void close() {
        if (dataFile != null) {
            try {
                dataFile.close();
            } catch (Exception e) {
                // Ignore
            } finally {
                dataFile = null;
            }
        }
        if (metaFile != null) {
            try {
                metaFile.close();
            } catch (Exception e) {
                // Ignore
            } finally {
                metaFile = null;
            }
        }
        dataFilePath = null;
        metaFilePath = null;
        metadata = null;
    }

    public NewFirmwareMetadata metadata() {
        return metadata;
    }

    public void reopen() {
        awaitReopen = false;
        didSendNotification = false;
        metadataConfirmed = false;
        streamingRequestInFlight = false;
        streamingResponseOffset = streamingResponseLength = 0;
        streamingRequestOffset = streamingRequestLength = 0;
        lastLogDataRequestTimestamp = 0L;
        downloadStartTime = 0L;
        totalBytesTransfered = 0;
        totalPacketsTransfered = 0;
        lastLogBytesTransfered = 0;
        lastLogPacketsTransfered = 0;
        goodputKbps = Double.NaN;
    }

    public Message send() {
        if (awaitReopen) {
            return null;
        }
        if (!provider) { // this is a download requestor
            if (metaFilePath != null &&
                    metadataConfirmed &&
                    streamingRequestOffset >= 0 && streamingRequestLength > 0 &&
                    !streamingRequestInFlight) {
                streamingRequestInFlight = true;
                NewFirmwareData data = new NewFirmwareData(1);
                data.setComponent(component);
                data.setVersion(metadata.version());
                data.setOffset(streamingRequestOffset);
                data.setLength(streamingRequestLength);
                return data;
            } else if (metadata != null &&
                    metadataConfirmed &&
                    streamingRequestOffset == 0 &&
                    streamingRequestLength == 0 &&
                    !didSendNotification) {
                didSendNotification = true;
                NewFirmwareMetadata metadata = new NewFirmwareMetadata(0);
                metadata.setComponent(component);
                metadata.setVersion(this.metadata.version());
                metadata.setMd5(this.metadata.md5());
                metadata.setLength(this.metadata.length());
                EventListener listener = this.eventListener;
                if (listener != null) {
                    listener.firmwareUpdaterDidNotifyNewFirmwareComplete(this, metadata);
                }
                return metadata;
            } else {
                return null;
            }
        } else if (metadata != null && !didSendNotification) {
            // Send metadata and call event
            didSendNotification = true;
            downloadStartTime = System.nanoTime();
            EventListener listener = this.eventListener;
            if (listener != null) {
                listener.firmwareUpdaterDidNotifyNewFirmwareAvailable(this);
            }
            return metadata.clone();
        } else if (streamingResponseOffset >= 0 && streamingResponseLength > 0) {
            // Send some data
            return getNextDataResponse();
        }
        return null;
    }

    /** @return the percent complete (0-100) */
    public int firmwareDownloadPercentComplete() {
        long activeOffset = streamingResponseOffset > 0 ? streamingResponseOffset : streamingRequestOffset;
        if (activeOffset <= 0)
            return 0;
        if (metadata == null || metadata.length() == 0 || activeOffset >= metadata.length())
            return 100;
        return (int) (100 * activeOffset / metadata.length());
    }

    public double goodput() {
        return goodputKbps;
    }

    private void noteProgress(int bytesDownloaded) {
        totalBytesTransfered += bytesDownloaded;
        lastLogBytesTransfered += bytesDownloaded;
        ++totalPacketsTransfered;
        ++lastLogPacketsTransfered;
        long now = System.nanoTime();
        long lastLogTimestamp = lastLogDataRequestTimestamp;
        if (lastLogTimestamp > now - PROGRESS_REPORTING_PERIOD * 1000000L)
            return;
        long since = lastLogTimestamp > 0 ? lastLogTimestamp : downloadStartTime;
        long elapsedMs = (now - since) / 1000000L;
        goodputKbps = 8.0 * lastLogBytesTransfered / elapsedMs;
        double pps = 1000.0 * lastLogPacketsTransfered / elapsedMs;
        int percentComplete = firmwareDownloadPercentComplete();
        lastLogDataRequestTimestamp = now;
        lastLogBytesTransfered = 0;
        lastLogPacketsTransfered = 0;
        EventListener listener = this.eventListener;
        if (listener != null) {
            listener.firmwareUpdaterDidMakeProgress(
                    this, totalBytesTransfered, percentComplete,
                    goodputKbps, pps);
        }
    }

    private NewFirmwareData getNextDataResponse() {
        try {
            dataFile.seek(streamingResponseOffset);
            int readLength = (int) Math.min(maxResponseDataLength, streamingResponseLength);
            byte[] dataBuffer = new byte[readLength];
            if (dataFile.read(dataBuffer) < readLength) {
                throw new IOException("Too few bytes read");
            }
            NewFirmwareData data = new NewFirmwareData(2);
            data.setData(dataBuffer, 0, dataBuffer.length);
            streamingResponseOffset += readLength;
            streamingResponseLength -= readLength;
            if (streamingResponseLength <= 0) {
                streamingResponseOffset = streamingResponseLength = -1;
            }
            noteProgress(readLength);
            return data;
        } catch (Exception e) {
            streamingResponseOffset = streamingResponseLength = -1;
            return new NewFirmwareData(3);
        }
    }

    public Message receive(Message request) {
        if (request.isType(MessageType.NEW_FIRMWARE_METADATA)) {
            if (metaFilePath == null) {
                if (metadata == null || !didSendNotification) {
                    return null;
                }
                EventListener listener = this.eventListener;
                if (listener == null || listener.firmwareUpdaterDidCompleteDownload(
                        this, dataFilePath, totalBytesTransfered,
                        totalPacketsTransfered, 0, 0.0, 0.0)) {
                    try {
                        dataFilePath.delete();
                    } catch (Exception e) {
                    }
                }
                awaitReopen = true;
                return null;
            }
            final NewFirmwareMetadata request_ = (NewFirmwareMetadata) request;
            final EventListener listener = eventListener;
            final boolean approved = listener != null && listener.firmwareUpdaterDidReceiveNewFirmwareMetadataNotification(
                    this, request_, metadata != null && metadata.component() == request_.component() && metadata.version() < request_.version());
            if (!approved)
                return null;
            component = request_.component();
            if (metadata != null) {
                if (metadata.version() != request_.version() ||
                        !Arrays.equals(metadata.md5(), request_.md5())) {
                    metadata = null;
                    if (metaFile != null) {
                        try {
                            metaFile.close();
                        } catch (Exception e) {
                        } finally {
                            metaFile = null;
                        }
                    }
                    if (metaFilePath.exists()) {
                        metaFilePath.delete();
                    }
                }
            }
            metadataConfirmed = true;
            if (metadata == null) {
                if (dataFilePath != null && dataFilePath.exists() &&
                        dataFilePath.length() == request_.length()) {
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(dataFilePath);
                        byte[] actualMd5 = MD5.hash(is);
                        if (Arrays.equals(actualMd5, request_.md5())) {
                            // The complete firmware is already present
                            if (listener != null && listener.firmwareUpdaterDidCompleteDownload(
                                    this, dataFilePath, totalBytesTransfered,
                                    totalPacketsTransfered, 0, 0.0, 0.0)) {
                                try {
                                    dataFilePath.delete();
                                } catch (Exception e) {
                                }
                            }
                            if (metaFilePath != null && metaFilePath.exists()) {
                                metaFilePath.delete();
                            }
                            awaitReopen = true;
                            metadata = new NewFirmwareMetadata();
                            metadata.setVersion(request_.version());
                            metadata.setLength(request_.length());
                            metadata.setMd5(request_.md5());
                            return metadata;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                downloadStartTime = System.nanoTime();
                metadata = new NewFirmwareMetadata();
                metadata.setVersion(request_.version());
                metadata.setLength(request_.length());
                metadata.setMd5(request_.md5());
                streamingRequestOffset = 0;
                streamingRequestLength = metadata.length();
                try {
                    metaFile = new RandomAccessFile(metaFilePath, "rws");
                    metaFile.setLength(metadata.length() + metadata.length + METADATA_LENGTH_BYTES + STREAMING_OFFSET_LEN_BYTES + MAGIC_LEN_BYTES);
                    metaFile.seek(metadata.length());
                    metaFile.write(metadata.buffer, metadata.index, metadata.length);
                    byte[] metaBytes = new byte[8];
                    Bits.setBytes(metadata.length, metaBytes, 0, METADATA_LENGTH_BYTES);
                    metaFile.write(metaBytes, 0, METADATA_LENGTH_BYTES);
                    Bits.setBytes64(streamingRequestOffset, metaBytes, 0, STREAMING_OFFSET_LEN_BYTES);
                    metaFile.write(metaBytes, 0, STREAMING_OFFSET_LEN_BYTES);
                    Bits.setBytes64(MAGIC, metaBytes, 0, MAGIC_LEN_BYTES);
                    metaFile.write(metaBytes, 0, MAGIC_LEN_BYTES);
                    if (listener != null)
                        listener.firmwareUpdaterDidStartNewDownload(this);
                    return send();
                } catch (Exception e) {
                    close();
                    awaitReopen = true;
                    return null;
                }
            } else {
                /*
                 * The download was previously started. Prepare to continue.
                 */
                downloadStartTime = System.nanoTime();
                if (listener != null)
                    listener.firmwareUpdaterDidResumePreviousDownload(this);
                if (metaFile != null) {
                    try {
                        metaFile.close();
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        metaFile = null;
                    }
                }
                try {
                    loadPartialFileDetails();
                } catch (FileNotFoundException e) {
                    // ignore
                }
                streamingRequestLength = metadata.length() - streamingRequestOffset;
                return send();
            }
        } else if (request.isType(MessageType.NEW_FIRMWARE_DATA)) {
            if (request.delivery() == 1) {
                /*
                 * A peer requests data
                 */
                NewFirmwareData data = (NewFirmwareData) request;
                /* Make sure the request matches our firmware and no response is in progress */
                if (metadata == null || dataFile == null ||
                        data.component() != metadata.component() ||
                        data.version() != metadata.version() ||
                        data.offset() + data.length() > metadata.length() ||
                        streamingResponseOffset > 0 ||
                        streamingResponseLength > 0) {
                    return Message.createWithTypeAndDelivery(request.rawType(), 3);
                }
                streamingResponseOffset = data.offset();
                streamingResponseLength = data.length();
                NewFirmwareData nextResponse = getNextDataResponse();
                if (nextResponse == null) {
                    nextResponse = new NewFirmwareData(3);
                }
                return nextResponse;
            } else if (request.delivery() == 2) {
                /*
                 * Data download can continue
                 */
                NewFirmwareData data = (NewFirmwareData) request;
                int writeLength = (int) Math.min(streamingRequestLength, data.payloadLength());
                try {
                    metaFile.seek(streamingRequestOffset);
                    metaFile.write(data.buffer, data.payloadIndex(), writeLength);
                    streamingRequestOffset += writeLength;
                    streamingRequestLength -= writeLength;
                    metaFile.seek(metadata.length() + metadata.length + METADATA_LENGTH_BYTES);
                    byte[] metaBytes = new byte[8];
                    Bits.setBytes64(streamingRequestOffset, metaBytes, 0, STREAMING_OFFSET_LEN_BYTES);
                    metaFile.write(metaBytes, 0, STREAMING_OFFSET_LEN_BYTES);
                    noteProgress(writeLength);
                } catch (Exception e) {
                    close();
                    awaitReopen = true;
                    return null;
                }
                if (streamingRequestLength > 0) {
                    return send();
                }
                streamingRequestInFlight = false;
                byte[] actualMd5;
                try {
                    actualMd5 = MD5.hash(metaFile, 0, metadata.length());
                } catch (Exception e) {
                    // propagate without declaring it
                    throw sneakyThrow(e);
                }
                boolean abortUpdate = !Arrays.equals(actualMd5, metadata.md5());
                if (!abortUpdate) {
                    try {
                        metaFile.setLength(metadata.length());
                        metaFile.close();
                        metaFile = null;
                        if (!metaFilePath.renameTo(dataFilePath)) {
                            throw new IOException("Could not rename downloaded firmware");
                        }
                    } catch (Exception e) {
                        abortUpdate = true;
                    }
                }
                if (metaFile != null) {
                    try {
                        metaFile.close();
                    } catch (Exception e) {
                    } finally {
                        metaFile = null;
                    }
                }
                if (abortUpdate) {
                    EventListener listener = eventListener;
                    if (listener == null || !listener.firmwareUpdaterDidCompleteButHashFailed(this, actualMd5)) {
                        try {
                            metaFilePath.delete();
                        } catch (Exception e) {
                        }
                    }
                    awaitReopen = true;
                    return this.metadata.clone();
                } else {
                    long elapsedMs = (System.nanoTime() - downloadStartTime) / 1000000L;
                    int totalBytes = totalBytesTransfered;
                    int totalPackets = totalPacketsTransfered;
                    EventListener listener = this.eventListener;
                    if (listener == null ||
                            listener.firmwareUpdaterDidCompleteDownload(
                                    this, dataFilePath, totalBytes, totalPackets,
                                    elapsedMs,
                                    8.0 * totalBytes / elapsedMs,
                                    1000.0 * totalPackets / elapsedMs)) {
                        try {
                            dataFilePath.delete();
                        } catch (Exception e) {
                        }
                    }
                    awaitReopen = true;
                    listener = this.eventListener;
                    if (listener != null)
                        listener.firmwareUpdaterDidNotifyNewFirmwareComplete(this, (NewFirmwareMetadata) metadata.clone());
                    return metadata.clone();
                }
            } else {
                /*
                 * Any other delivery: trigger another send
                 */
                return send();
            }
        } else {
            EventListener listener = this.eventListener;
            if (listener != null) {
                listener.firmwareUpdaterDidAbortTransfer(this);
            }
            awaitReopen = true;
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
