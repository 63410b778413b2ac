/*
 * Runs a BLE device firmware upgrade as a queue of steps. The constructor parses the file into
 * images, splits each image into 20-byte chunks and builds the step queue, and startDownload
 * writes the first command. Each handleStep call writes one command or one chunk through the
 * listener. The paired UpgradeGattCallback passes write results to handleWriteResult and
 * notifications to handleNotification, and these decide when nextStep moves the queue on. Several
 * steps wait for both a write result and a matching notification, and chunk sending pauses on
 * every sixth write until the device sends a ready signal.
 */
package com.calrovia.plugin.ble.device.proto.dfu;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.DfuCallback;
import com.calrovia.plugin.ble.device.proto.DfuStep;
import com.calrovia.plugin.ble.device.proto.DfuTask;
import com.calrovia.plugin.ble.device.proto.DfuUuids;
import com.calrovia.plugin.ble.device.proto.A5.parser.FirmwareImage;
import com.calrovia.plugin.ble.link.log.BaseLogger;
import com.calrovia.plugin.ble.link.log.LinkLog;
import com.calrovia.plugin.ble.link.log.LogType;
import com.calrovia.plugin.ble.utils.BleDataUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * All upgrade state lives in these fields; only writeData and nextStep are synchronized.
 */
public class FirmwareUpgrade extends BaseLogger {
    /**
     * Package-private so the callback can log with the same device id.
     */
    String deviceId;

    /**
     * Chunk writes confirmed since the last 0x11 notification or the end of an image; multiples of
     * 6 are pause points.
     */
    private int writeCount;
    /**
     * Task whose step is current; nextStep removes it from the queue before choosing the next one.
     */
    private DfuTask currentTask;
    //设备型号
    private String modelNumber;
    //单步操作命令
    private DfuStep currentStep;
    /**
     * Images still to send; the constructor and each 0x10/0x04 notification remove the head into
     * currentImage.
     */
    private List<FirmwareImage> images;
    private File firmwareFile;
    /**
     * Stays null when the firmware file fails to load.
     */
    private Queue<DfuTask> stepQueue;
    private UpgradeListener listener;
    /**
     * currentFrame counts chunks sent across all images and is reset only when the activate
     * command is written; progress is computed from it and totalFrames.
     */
    private int imageIndex, currentFrame;
    //分包发送数据队列
    private List<byte[]> frameChunks;
    private int imageSize;
    /**
     * sizeAcked is cleared when validate is written, validateAcked when start is written and
     * dataAcked after the init write; dataReady is cleared by each chunk write and set by 0x11.
     */
    private boolean validateAcked, sizeAcked, dataAcked, dataReady;
    private LSUpgradeState upgradeState;
    //升级进度
    private int progress;
    private FirmwareImage currentImage;
    /**
     * Set by cancelDownload or by a failed write, after which the callback drops every event;
     * startDownload clears it.
     */
    boolean cancelled;

    /**
     * Sum of the chunk counts of every image, computed once in the constructor.
     */
    private int totalFrames;

    /**
     * The test reduces to progress > this.progress, so repeated or lower values are dropped: 40
     * after 41 is not reported.
     */
    private void updateProgress(int progress) {
        if (this.progress != progress && progress > this.progress) {
            this.progress = progress;
            listener.onProgress(progress);
        }
    }

    /**
     * Once a failure is recorded every later call returns early, so the listener hears the failure
     * once and nothing after it.
     */
    void setUpgradeState(LSUpgradeState state, int errorCode){
        if(LSUpgradeState.UpgradeFailure== upgradeState){
            return;  //不再相应任何状态
        }
        if (LSUpgradeState.UpgradeFailure == state) {
            String logMessage = "failed to upgrade device,progress =" + progress;
            printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Upgrade_Message, null, false));
        }
        this.upgradeState = state;
        listener.onUpgradeState(state, errorCode);
    }

    /**
     * A null step, such as nextStep returns after the queue's end, fails the upgrade with the
     * Unknown code.
     */
    private void handleStep(DfuStep step) {
        if (step == null) {
            String logMessage = "failed to handle working flow,program exception....";
            printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Upgrade_Message, null, false));
            setUpgradeState(LSUpgradeState.UpgradeFailure,LSErrorCode.Unknown.getCode());
            return;
        }
        byte[] data;
        byte[] d;
        ByteBuffer b;
        byte[] tmp;

        switch (step) {
            case WRITE_START_DFU_COMMAND:
                validateAcked = false;
                // Opcode 0x01 followed by the image type byte; clearing validateAcked makes this
                // image's validate step wait for two signals again.
                data = new byte[]{0x01, (byte) currentImage.getType().getValue()};
                writeData(data, DfuUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_IMAGE_SIZE_COMMAND:
                // The header goes to the packet characteristic, not the control point.
                data = buildImageHeader();
                writeData(data, DfuUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_INIT_DFU_COMMAND:
                // Builds {0x08, 0x06, 0x00}: the int 6 in little-endian order is 06 00 00 00, and
                // only its first two bytes follow the opcode.
                d = new byte[3];
                d[0] = 0x08;
                b = ByteBuffer.allocate(4);
                b.order(ByteOrder.LITTLE_ENDIAN);
                b.asIntBuffer().put(6);
                tmp = b.array();
                System.arraycopy(tmp, 0, d, 1, 2);
                writeData(d, DfuUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND:
                d = new byte[1];
                // The write result of this command reports Upgrading and starts chunk sending.
                d[0] = 0x03;
                writeData(d, DfuUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_FILE_DATA_TO_DEVICE:
                // A sixth-write pause after this chunk then needs a fresh 0x11 before sending
                // resumes.
                dataReady = false;
                // Incremented before the progress call, so the first chunk counts as frame 1.
                currentFrame++;
                LinkLog.log(this, "hex file frame count:" + totalFrames + "; current frame number:" + currentFrame, 3);
                int progress = FirmwareParser.calculateProgress(totalFrames, currentFrame);
                updateProgress(progress);
                // Removing the head leaves frameChunks.size() as the count still unsent, which
                // handleWriteResult and the 0x11 branch test.
                writeData(frameChunks.remove(0), DfuUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                break;
            case WRITE_VALIDATE_FIRMWARE_COMMAND:
                d = new byte[1];
                d[0] = 0x04;
                // Cleared here so the next image's header again waits for both signals.
                sizeAcked = false;
                writeData(d, DfuUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_ACTIVATE_AND_RESET_COMMAND:
                d = new byte[1];
                d[0] = 0x05;
                currentFrame = 0;
                writeData(d, DfuUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            // Last queued step; it only logs.
            case WAITING_TO_RECEIVE_DATA:
                LinkLog.log(this, "waiting for data.", 2);
                break;
            default:
                String logMessage = "failed to handle this action,undefined." + step;
                printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Warning_Message, null, true));
                break;
        }
    }

    /**
     * data[0] 0x10 is a response whose data[1] names the command (0x01 size, 0x03 data, 0x04
     * validate); 0x11 is the ready signal; anything else is ignored.
     */
    void handleNotification(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        DfuStep nextStep = null;
        if (data[0] == 0x10) {
            if (data[1] == 0x01) {
                // Responses that arrive for a step other than the current one are ignored.
                if (currentStep != DfuStep.WRITE_IMAGE_SIZE_COMMAND)
                    return;
                // The first signal only sets the flag; the second, whether notification or write
                // result, advances. The same gate is used with dataAcked and validateAcked.
                if (!sizeAcked) {
                    sizeAcked = true;
                    return;
                }
                nextStep = nextStep();
            } else if (data[1] == 0x03) {
                if (currentStep != DfuStep.WRITE_FILE_DATA_TO_DEVICE)
                    return;
                if (!dataAcked) {
                    dataAcked = true;
                    return;
                }
                nextStep = nextStep();
            } else if (data[1] == 0x04) {
                // The validate response loads the next image before the step check, so the
                // following start command uses that image's type and chunks.
                if (images.size() > 0) {
                    currentImage = images.remove(0);
                    if (null != currentImage && currentImage.getSize() > 0) {
                        frameChunks = BleDataUtils.splitBytes(currentImage.getData(), 20);
                        imageSize = currentImage.getSize();
                        String logMessage = "#onNextFirmwareUpdate=" + currentImage.getType() + "; size=" + currentImage.getSize();
                        printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Warning_Message, null, true));
                    }
                }
                if (currentStep != DfuStep.WRITE_VALIDATE_FIRMWARE_COMMAND)
                    return;
                if (!validateAcked) {
                    validateAcked = true;
                    return;
                }
                nextStep = nextStep();
            } else {
                return;
            }
        } else if (data[0] == 0x11) {
            // A 0x11 notification resets the write counter and marks the device ready. This
            // resumes chunk sending only if it paused on every sixth write; otherwise the pending
            // write result sends the next chunk.
            boolean paused = writeCount > 0 && 0 == writeCount % 6;
            dataReady = true;
            writeCount = 0;
            // The ready signal only acts while chunks are being sent.
            if (currentStep == DfuStep.WRITE_FILE_DATA_TO_DEVICE) {
                if (frameChunks.size() > 0 && paused) {
                    nextStep = currentStep;//数据包未发送完成
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
        handleStep(nextStep);
    }

    /**
     * Acts on the step whose write just completed; most branches either set a flag and wait or
     * call nextStep and run the result.
     */
    void handleWriteResult(byte[] data, UUID characteristicUuid) {
        DfuStep step = null;

        if (currentStep == DfuStep.WRITE_START_DFU_COMMAND) {
            // After the start write the next step must be the header write; anything else is
            // logged and the flow stops here.
            currentStep = nextStep();
            if (currentStep != DfuStep.WRITE_IMAGE_SIZE_COMMAND) {
                String logMessage = "#Exception.Step=" + currentStep;
                printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Warning_Message, null, true));
                return;
            } else {
                // The header is sent only when the current image has chunks and a positive size;
                // otherwise this waits.
                if (null != frameChunks && frameChunks.size() > 0 && imageSize > 0) {
                    step = currentStep;
                } else {
                    String logMessage = "#Waiting.Resp=" + currentStep;
                    printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Warning_Message, null, true));
                    return;
                }
            }
        } else if (currentStep == DfuStep.WRITE_IMAGE_SIZE_COMMAND) {
            if (!sizeAcked) {
                sizeAcked = true;
                return;
            } else {
                step = nextStep();
            }
        } else if (currentStep == DfuStep.WRITE_INIT_DFU_COMMAND) {
            // Cleared before transfer so the end of data needs both the last write result and a
            // 0x10/0x03 notification.
            dataAcked = false;
            step = nextStep();
        } else if (currentStep == DfuStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND) {
            // Reported once per image, each time a receive command write completes.
            setUpgradeState(LSUpgradeState.Upgrading,0);
            step = nextStep();
        } else if (currentStep == DfuStep.WRITE_FILE_DATA_TO_DEVICE) {

            // Each write result sends the next chunk, so one chunk is in flight at a time. Writes
            // 1 to 5 go on at once; at write 6, if no 0x11 came since chunk 6 was sent, this
            // returns and the 0x11 branch resumes sending.
            if (frameChunks.size() > 0) {
                writeCount++;
                // writeCount counts writes since the last 0x11. On writes 6, 12, 18 and so on,
                // sending pauses unless a 0x11 came after this chunk was sent.
                if (writeCount > 0 && 0 == writeCount % 6) {
                    if (!dataReady) { //每发送6包等待一次数据通知
                        return;
                    }
                }
                step = currentStep;

            } else {
                // All chunks of this image are written, so the pause counter starts again for the
                // next image.
                writeCount = 0;
                LinkLog.flush();
                if (!dataAcked) {
                    dataAcked = true;
                    return;
                }
                step = nextStep();
            }
        } else if (currentStep == DfuStep.WRITE_VALIDATE_FIRMWARE_COMMAND) {

            if (!validateAcked) {
                validateAcked = true;
                return;
            } else {
                step = nextStep();
            }
        } else if (currentStep == DfuStep.WRITE_ACTIVATE_AND_RESET_COMMAND) {

            // Null data or a first byte of 0x05 confirms activation: the queue moves to the wait
            // step and success is reported. Other data resends the 0x05 command.
            if (null == data || 0x05 == data[0]) {
                currentStep = nextStep();
                upgradeState = LSUpgradeState.UpgradeSuccess;
                setUpgradeState(upgradeState,0);
                return;
            } else {
                printLogMessage(getGeneralLogInfo(deviceId, "resend activate and reset command...", LogType.Program_Exception, null, true));
                step = currentStep;
            }

        } else {
            return;
        }
        handleStep(step);
    }

    /**
     * The listener performs the actual GATT write; its outcome returns through the callback.
     */
    private synchronized void writeData(byte[] data, UUID characteristicUuid, int writeType) {
        if (null != listener)
            listener.writeData(data, characteristicUuid, writeType);
    }

    /**
     * Removes currentTask from the queue, then peeks the new head without removing it. Past the
     * end it returns null and leaves currentStep unchanged; with no queue both fields are cleared.
     */
    protected synchronized DfuStep nextStep() {
        if (null != stepQueue) {
            stepQueue.remove(currentTask);
            currentTask = stepQueue.peek();
            if (null != currentTask && null != currentTask.getStep()) {
                currentStep = currentTask.getStep();
                LinkLog.log(this, "next step is :" + currentStep, 3);
                return currentStep;
            }
            return null;
        } else {
            currentTask = null;
            currentStep = null;
            return null;
        }
    }

    /**
     * A null or empty parse result reports FileFormatError and returns false.
     */
    private boolean loadFirmware(File file, String modelNumber) {
        firmwareFile = file;
        images = FirmwareParser.parse(file, modelNumber);
        if (null != images && images.size() > 0) {

            for (FirmwareImage image : images) {
                String logMessage = "#Firmware.UpdateType=" + image.getType() + "; size=" + image.getSize();
                printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Upgrade_Message, null, true));
            }
        } else {
            String logMessage = "failed to upgrade device,file error...";
            printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Upgrade_Message, null, true));
            setUpgradeState(LSUpgradeState.UpgradeFailure,LSErrorCode.FileFormatError.getCode());
            return false;
        }
        return true;
    }

    /**
     * Each image adds six steps (start, size, init, receive, data, validate), then activate and
     * wait are added once; two images give 6 * 2 + 2 = 14 tasks. The same data task object is
     * added for every image.
     */
    private Queue<DfuTask> buildStepQueue() {
        Queue<DfuTask> queue = new LinkedList<>();
        DfuTask activateStep = new DfuTask(DfuStep.WRITE_ACTIVATE_AND_RESET_COMMAND);
        DfuTask dataStep = new DfuTask(DfuStep.WRITE_FILE_DATA_TO_DEVICE);
        DfuTask waitStep = new DfuTask(DfuStep.WAITING_TO_RECEIVE_DATA);
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                DfuTask startOperation = new DfuTask(DfuStep.WRITE_START_DFU_COMMAND);
                DfuTask sizeOperation = new DfuTask(DfuStep.WRITE_IMAGE_SIZE_COMMAND);
                DfuTask packetOperation = new DfuTask(DfuStep.WRITE_INIT_DFU_COMMAND);
                DfuTask receiveOperation = new DfuTask(DfuStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND);
                DfuTask validateOperation = new DfuTask(DfuStep.WRITE_VALIDATE_FIRMWARE_COMMAND);

                queue.add(startOperation);
                queue.add(sizeOperation);
                queue.add(packetOperation);
                queue.add(receiveOperation);
                queue.add(dataStep);
                queue.add(validateOperation);
            }
        }
        queue.add(activateStep);
        queue.add(waitStep);
        return queue;
    }

    //写image大小及校验信息
    private byte[] buildImageHeader() {
        // With a checksum: little-endian size (4 bytes), the first 4 name bytes zero-padded, the
        // checksum bytes and the version as 2 bytes, trimmed to the written length, so a 4-byte
        // checksum gives 14 bytes. Without one: 4 little-endian size bytes followed by the full
        // name bytes.
        byte[] command;
        if (currentImage != null && null != currentImage.getChecksum()) {
            ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);

            b.putInt(currentImage.getSize());

            byte[] name = currentImage.getName().getBytes();
            byte[] padded = new byte[4];
            System.arraycopy(name, 0, padded, 0, name.length > 4 ? 4 : name.length);

            b.put(padded);
            b.put(currentImage.getChecksum());
            b.putShort((short) currentImage.getVersion());
            return Arrays.copyOf(b.array(), b.position());

        } else {

            byte[] name = currentImage.getName().getBytes();
            ByteBuffer b = ByteBuffer.allocate(4);
            b.order(ByteOrder.LITTLE_ENDIAN);
            // The int view takes the little-endian order set on the buffer just before.
            b.asIntBuffer().put(imageSize);
            byte[] imageLength = b.array();
            command = new byte[imageLength.length + name.length];
            System.arraycopy(imageLength, 0, command, 0, imageLength.length);
            System.arraycopy(name, 0, command, imageLength.length, name.length);
            return command;
        }
    }

    /**
     * On a load failure the early return leaves stepQueue and currentStep null, so startDownload
     * refuses to start.
     */
    public FirmwareUpgrade(UpgradeListener listener, String deviceId, File file) {

        this.listener = listener;
        this.deviceId = deviceId;
        this.modelNumber = listener.getCurrentDevice().getModelNumber();
        if (!loadFirmware(file, modelNumber)) {
            return;
        }
        String logMessage = "#ScaleUpdate.File=" + firmwareFile.getName() + "; Size=" + images.get(0).getSize() + "; Model=" + modelNumber;
        printLogMessage(getGeneralLogInfo(this.deviceId, logMessage, LogType.Upgrade_Message, null, true));
        this.upgradeState = LSUpgradeState.Upgrading;
        stepQueue = buildStepQueue();
        imageIndex = 0;
        //计算总的包数
        for (int i = 0; i < this.images.size(); i++) {
            FirmwareImage firmwareImage = this.images.get(i);
            totalFrames += BleDataUtils.splitBytes(firmwareImage.getData(), 20).size();
        }
        // The first image becomes current; images then holds only the rest, which 0x04
        // notifications consume.
        currentImage = images.remove(imageIndex);
        frameChunks = BleDataUtils.splitBytes(currentImage.getData(), 20);
        imageSize = currentImage.getSize();
        // The start task is taken off the queue here, so currentStep is WRITE_START_DFU_COMMAND.
        currentTask = stepQueue.remove();
        currentStep = currentTask.getStep();
    }

    /**
     * Runs only while the current step is the start command, that is after a successful
     * construction and before any write result has moved the queue.
     */
    public void startDownload() {

        if (currentStep == DfuStep.WRITE_START_DFU_COMMAND) {
            cancelled = false;
            handleStep(currentStep);
        } else {
            String logMessage = "failed to start downloading,status error=" + currentStep;
            printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Warning_Message, null, true));
        }

    }

    /**
     * Only sets the flag; no command goes to the device, and the callback then drops all events.
     */
    public void cancelDownload() {
        String logMessage = "cancel file downloading.";
        printLogMessage(getGeneralLogInfo(deviceId, logMessage, LogType.Warning_Message, null, true));
        cancelled = true;
    }

    /**
     * One callback per upgrade, bound to this instance.
     */
    private DfuCallback callback = new UpgradeGattCallback(this);

    public DfuCallback getCallback() {
        return callback;
    }
}
