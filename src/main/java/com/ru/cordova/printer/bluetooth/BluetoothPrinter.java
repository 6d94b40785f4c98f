/*
 * A Cordova plugin that sends receipts, images and raw command bytes to a paired Bluetooth
 * printer. The execute method dispatches each action. For "connect", findBT picks the bonded
 * device and connectBT opens its socket, stores the two streams in fields and starts a listener
 * thread. Every print method writes to the shared mmOutputStream, so a successful connect must
 * come first. Text is mapped character by character through a fixed table into printer bytes and
 * wrapped at 32 characters. Images are fitted to 384 pixels, reduced to one bit per pixel and sent
 * as rows, each with a 4-byte prefix.
 */
package com.ru.cordova.printer.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPrinter extends CordovaPlugin {
    private static final String LOG_TAG = "BluetoothPrinter";
    /**
     * Set by findBT. listBT uses a local adapter of its own rather than this field.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    /**
     * Set by findBT to the bonded device whose address matched. connectBT opens its socket from
     * this device, so findBT must succeed before connectBT is called.
     */
    BluetoothDevice mmDevice;
    protected boolean m_Reconnecting = false;
    /**
     * Set only by a successful connectBT. printText and printCitywork clear it after each send,
     * and so do errors in connectBT and printText. Together with m_Reconnecting it decides whether
     * connectBT returns early.
     */
    protected boolean m_IsOpen = false;

    /**
     * Both streams are taken from mmSocket in connectBT. Every print method writes to
     * mmOutputStream, so before any connect it is null.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Listener state: the bytes received since the last newline, with readBufferPosition as the
     * next free slot. beginListenForData resets both.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Volatile because the listener thread reads it while disconnectBT and beginListenForData
     * write it from the calling thread.
     */
    volatile boolean stopWorker;

    ProgressDialog progress = null;

    /**
     * Matches the action name and runs the matching method. Every known action returns true
     * whether or not it succeeded; the result is reported through callbackContext inside the
     * called method.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("list")) {
            listBT(callbackContext);
            return true;
        } else if (action.equals("connect")) {
            // args[0] is the device address, which findBT compares without regard to case.
            String macaddr = args.getString(0);
            if (findBT(callbackContext, macaddr)) {
                try {
                    // This catch only logs. connectBT catches Exception itself and settles
                    // callbackContext there.
                    connectBT(callbackContext);
                } catch (IOException e) {
                    String errMsg = e.getMessage();
                    Log.e(LOG_TAG, errMsg);
                    e.printStackTrace();
                }
            } else
                callbackContext.error("Bluetooth Device Not Found: " + macaddr);
            return true;

        } else if (action.equals("disconnect")) {
            try {
                disconnectBT(callbackContext);
            } catch (IOException e) {
                String errMsg = e.getMessage();
                Log.e(LOG_TAG, errMsg);
                e.printStackTrace();
            }
            return true;
        } else if (action.equals("print") || action.equals("printImage")) {
            try {
                printImage(callbackContext, args.getString(0));
            } catch (IOException e) {
                String errMsg = e.getMessage();
                Log.e(LOG_TAG, errMsg);
                e.printStackTrace();
            }
            return true;
        } else if (action.equals("printText")) {
            try {
                printText(callbackContext, args.getString(0));
            } catch (IOException e) {
                String errMsg = e.getMessage();
                Log.e(LOG_TAG, errMsg);
                e.printStackTrace();
            }
            return true;
        } else if (action.equals("printPOSCommand")) {
            try {
                // args[0] is space-separated hex pairs. For example, "1b 40" becomes the two bytes
                // 0x1b and 0x40.
                printPOSCommand(callbackContext, hexStringToBytes(args.getString(0)));
            } catch (IOException e) {
                String errMsg = e.getMessage();
                Log.e(LOG_TAG, errMsg);
                e.printStackTrace();
            }
            return true;
        }
        // Returning false lets Cordova treat the action as unknown.
        return false;
    }

    /**
     * Reports every bonded device as a JSON array of {address, name} objects. It calls the error
     * callback when there is no adapter, when no device is bonded, or when any step throws.
     */
    void listBT(CallbackContext callbackContext) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Log.e(LOG_TAG, "No bluetooth adapter available");
                callbackContext.error("No bluetooth adapter available");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                // The enable request is only started. The bonded set below is read at once,
                // without waiting for the user's answer.
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.getActivity().startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                JSONArray json_list = new JSONArray();
                for (BluetoothDevice device : pairedDevices) {
                    Hashtable<String, String> map = new Hashtable<String, String>();
                    map.put("address", device.getAddress());
                    // A device without a name gets "", so each entry always has both keys.
                    map.put("name", device.getName() != null ? device.getName() : "");
                    JSONObject jObj = new JSONObject(map);
                    json_list.put(jObj);
                }
                callbackContext.success(json_list);
            } else {
                // An empty bonded set is reported as an error, not as an empty array.
                callbackContext.error("No Bluetooth Device Found");
            }
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
    }

    /**
     * Scans the bonded devices for the given address and stores the first match in mmDevice, which
     * connectBT needs. It also stores the adapter in mBluetoothAdapter.
     */
    boolean findBT(CallbackContext callbackContext, String macAddress) {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Log.e(LOG_TAG, "No bluetooth adapter available");
            }

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.getActivity().startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // The comparison ignores case, so upper- and lower-case forms of the same
                    // address both match.
                    if (device.getAddress().equalsIgnoreCase(macAddress)) {
                        mmDevice = device;
                        Log.d(LOG_TAG, "Bluetooth Device Found: " + mmDevice.getName());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        // When nothing matches, it returns false without a callback, and execute then sends the
        // not-found error. An exception has already been reported by the catch above.
        return false;
    }

    /**
     * Non-short-circuit OR: true when either flag is set.
     */
    public boolean getIsOpen() {
        return m_IsOpen | m_Reconnecting;
    }

    /**
     * Opens an RFCOMM socket to mmDevice, stores its streams and starts the listener. The success
     * callback carries the device name; a failure clears m_IsOpen and calls the error callback.
     */
    boolean connectBT(CallbackContext callbackContext) throws IOException {
        try {

            if (getIsOpen()) {
                // When the plugin is already open, it returns true without calling callbackContext
                // at all.
                return true;
            }
            // A socket that a print only marked closed, and a listener that has not yet seen
            // stopWorker, are closed and stopped before the new ones start.
            if (mmSocket != null) {
                mmSocket.close();
            }
            if (workerThread != null) {
                workerThread.interrupt();
                // join waits until the old listener has left its loop, so it has stopped before a
                // new listener is started on the new stream.
                workerThread.join();
            }
            // A fixed service UUID, used to find the printer's RFCOMM channel among the device's
            // service records.
            UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(mUUID);
            // connect blocks until the link is up or throws. A failure lands in the catch, which
            // clears m_IsOpen.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            m_IsOpen = true;

            // The listener is started only after both streams are assigned, because its loop reads
            // mmInputStream.
            beginListenForData();
            callbackContext.success("Bluetooth Opened: " + mmDevice.getName());
            return true;
        } catch (Exception e) {
            m_IsOpen = false;
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Starts a background thread that polls mmInputStream and collects incoming bytes line by line
     * in readBuffer. stopWorker and an interrupt are the two ways to end it.
     */
    void beginListenForData() {
        try {
            final Handler mHandler = new Handler();

            final byte delimiter = 10; // This is the ASCII code for a newline
                                       // character

            stopWorker = false;
            // A fresh 1024-byte buffer and a zero position on each start drop any partial line
            // left over from an earlier connection.
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {

                    // The loop ends on an interrupt (sent by connectBT) or on stopWorker (set by
                    // disconnectBT or by a read failure). Otherwise it polls available() with no
                    // sleep in between.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                // Reads the count that available() reported, and the loop below
                                // walks that many entries.
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // Bytes before a newline collect in readBuffer, and those past
                                    // its end are dropped. The newline itself is not stored and
                                    // resets the position to 0.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        readBufferPosition = 0;

                                    } else if (readBufferPosition < readBuffer.length) {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // An IOException, for example after disconnectBT has closed the
                            // stream, makes the loop stop at its next check.
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses msg as a JSON object and writes a receipt laid out by kieu_may_in and loai_in. It
     * waits 2 seconds, clears m_IsOpen and reports "Data Sent". Any exception shows a Toast,
     * clears m_IsOpen and calls the error callback.
     */
    boolean printText(CallbackContext callbackContext, String msg) throws IOException {

        Activity ctx = this.cordova.getActivity();
        try {
            // ESC E 1/0 turns bold on and off, ESC a 1/0 centres or left-aligns, and ESC @ resets
            // the printer. The reset is sent first on every call, before the JSON is parsed.
            byte[] boldOn = { 27, 69, 1 };
            byte[] boldOff = { 27, 69, 0 };
            byte[] resetPrinter = new byte[] { 27, 64 };
            byte[] alignCenter = new byte[] { 27, 97, 1 };
            byte[] alignLeft = new byte[] { 27, 97, 0 };
            mmOutputStream.write(resetPrinter);
            // msg must be JSON text for an object. Invalid JSON throws into the catch after the
            // reset bytes have already been sent.
            JSONObject jsonObj = new JSONObject(msg);

            // Only print_xprinter and print_citywork produce output. Any other kieu_may_in still
            // sends resetPrinter, waits and reports success.
            if (jsonObj.has("kieu_may_in") && jsonObj.getString("kieu_may_in").equals("print_xprinter")) {
                mmOutputStream.write(alignCenter);
                mmOutputStream.write(boldOn);

                // This string and every later one pass through SendByteData, which maps each
                // character to a printer byte and turns "\n" into CR LF.
                String crlf = " \n";
                mmOutputStream.write(SendByteData(crlf));

                // ten_to_chuc is required: getString throws JSONException when it is absent, and
                // the print ends with an error.
                String text_company = getTextDataFromJson_String(jsonObj.getString("ten_to_chuc"));
                text_company += " \n";
                mmOutputStream.write(SendByteData(text_company));

                // loai_in selects the body. With any other value, only the blank line and the
                // company name print, still bold and centred.
                if (jsonObj.has("loai_in")
                    && (jsonObj.getString("loai_in").equals("kiemtranuoc") || jsonObj.getString("loai_in").equals("baochiso"))) {

                    if (jsonObj.getString("loai_in").equals("kiemtranuoc")) {
                        String text_fun = "Giấy Báo\nKiểm Tra Hệ Thống Nước\n";
                        mmOutputStream.write(SendByteData(text_fun));
                        text_fun = "------------------------- \n";
                        mmOutputStream.write(SendByteData(text_fun));
                    } else if (jsonObj.getString("loai_in").equals("baochiso")) {
                        String text_fun = "Giấy Đề Nghị\nBáo Chỉ Số Đồng Hồ Nước\n";
                        mmOutputStream.write(SendByteData(text_fun));
                        text_fun = "------------------------- \n";
                        mmOutputStream.write(SendByteData(text_fun));

                    }
                    // Bold and centring cover the title lines; both end here, before the customer
                    // block.
                    mmOutputStream.write(boldOff);

                    mmOutputStream.write(alignLeft);
                    //Kinh gui khach hang
                    String text = "Kính gửi khách hàng: ";
                    mmOutputStream.write(SendByteData(text));

                    if (jsonObj.has("ten_khach_hang")) {
                        String text_cus_name = getTextDataFromJson_String(jsonObj.getString("ten_khach_hang"));
                        text_cus_name += " \n";
                        mmOutputStream.write(SendByteData(text_cus_name));

                    }

                    if (jsonObj.has("dia_chi_su_dung_nuoc")) {
                        String dia_chi = getTextDataFromJson_String(jsonObj.getString("dia_chi_su_dung_nuoc"));
                        dia_chi += "\n";
                        mmOutputStream.write(SendByteData(dia_chi));
                    }

                    if (jsonObj.has("noi_dung")) {
                        String noi_dung = getTextDataFromJson_String(jsonObj.getString("noi_dung"));
                        noi_dung += "\n";
                        mmOutputStream.write(SendByteData(noi_dung));
                    }

                    crlf = " \n \n ";
                    mmOutputStream.write(SendByteData(crlf));
                }
                else if (jsonObj.has("loai_in") && jsonObj.getString("loai_in").equals("baotiennuoc")) {
                    String text_fun = "Giấy Báo \n";
                    mmOutputStream.write(SendByteData(text_fun));

                    String thang = "";
                    if (jsonObj.has("thang")) {
                        thang = getTextDataFromJson_String(jsonObj.getString("thang"));
                    }

                    String nam = "";
                    if (jsonObj.has("nam")) {
                        nam = getTextDataFromJson_String(jsonObj.getString("nam"));
                    }
                    // A missing thang or nam leaves an empty string, and so does a value of "0",
                    // since getTextDataFromJson_String turns it into "". The line then reads "Tiền
                    // Nước Kỳ /".
                    text_fun = "Tiền Nước Kỳ " + thang + "/" + nam + " \n";
                    mmOutputStream.write(SendByteData(text_fun));

                    String ngaydauky = "";
                    if (jsonObj.has("ngaydauky")) {
                        ngaydauky = getTextDataFromJson_String(jsonObj.getString("ngaydauky"));
                    }
                    String ngaycuoiky = "";
                    if (jsonObj.has("ngaycuoiky")) {
                        ngaycuoiky = getTextDataFromJson_String(jsonObj.getString("ngaycuoiky"));
                    }
                    // Bold ends before the date range line. Centring stays on until alignLeft
                    // below.
                    mmOutputStream.write(boldOff);
                    text_fun = "(" + ngaydauky + " * " + ngaycuoiky + ") \n";
                    mmOutputStream.write(SendByteData(text_fun));

                    if (jsonObj.has("madongho")) {
                        String madongho = jsonObj.getString("madongho");

                        // The barcode commands are sent only for a non-empty madongho. The hex
                        // setup strings are turned into bytes by SendByteData_BarCode.
                        if (madongho.length() > 0) {
                            mmOutputStream.write(SendByteData_BarCode("1d 6b ff 01"));

                            mmOutputStream.write(SendByteData_BarCode("1b 61 01"));

                            mmOutputStream.write(SendByteData_BarCode("1d 68 40")); //Chiều cao

                            mmOutputStream.write(SendByteData_BarCode("1d 77 02")); // độ rộng barcode

                            mmOutputStream.write(SendByteData_BarCode("1d 48 02"));

                            // The fourth byte is madongho.length(), a count of characters. It
                            // equals the number of bytes from strTobytes when the code is plain
                            // ASCII, which GBK encodes as one byte per character.
                            byte[] bcorder = new byte[] { 0x1D, 0x6B, 0x45, (byte) madongho.length() };
                            byte[] bmadh = strTobytes(madongho);
                            byte[] comman = new byte[bcorder.length + bmadh.length];
                            System.arraycopy(bcorder, 0, comman, 0, bcorder.length);
                            System.arraycopy(bmadh, 0, comman, bcorder.length, bmadh.length);
                            mmOutputStream.write(comman);
                        }
                    }
                    // Ends the centring that began at the top; every following row is
                    // left-aligned.
                    mmOutputStream.write(alignLeft);
                    String text = "";
                    if (jsonObj.has("tenkhachhang")) {
                        text = "KH: " + getTextDataFromJson_String(jsonObj.getString("tenkhachhang")) + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }

                    if (jsonObj.has("diachi")) {
                        text = "ĐC: " + getTextDataFromJson_String(jsonObj.getString("diachi")) + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }

                    if (jsonObj.has("danhbo")) {
                        text = getTextDataFromJson_String(jsonObj.getString("danhbo")) + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("magia")) {
                        text = getTextDataFromJson_String(jsonObj.getString("magia")) + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }

                    if (jsonObj.has("chisodau")) {
                        String chisodau = getTextDataFromJson_String(jsonObj.getString("chisodau"));
                        chisodau += " m3";

                        // Right-aligns the value in a 31-column row, where 11 is the length of
                        // "Chỉ số cũ: ". For chisodau "1234", "1234 m3" has 7 characters, so 31 -
                        // 18 = 13 spaces. The row is then 31 characters plus the newline, 32 in
                        // all, which SendByteData does not wrap. A longer value makes lengthspace
                        // negative, and no spaces are added.
                        int length = chisodau.length() + 11;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "Chỉ số cũ: " + text + chisodau + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("chisocuoi")) {
                        String chisocuoi = getTextDataFromJson_String(jsonObj.getString("chisocuoi"));
                        chisocuoi += " m3";

                        // The same 31-column alignment; 12 is the length of "Chỉ số mới: ".
                        int length = chisocuoi.length() + 12;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "Chỉ số mới: " + text + chisocuoi + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("tieuthu")) {
                        String tieuthu = getTextDataFromJson_String(jsonObj.getString("tieuthu"));
                        tieuthu += " m3";

                        // 13 is the length of "KL tiêu thụ: ".
                        int length = tieuthu.length() + 13;
                        int lengthspace = 31 - length;
                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "KL tiêu thụ: " + text + tieuthu + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }

                    if (jsonObj.has("ds_kltieuthu")) {
                        JSONArray arrayKLTieuThu = jsonObj.getJSONArray("ds_kltieuthu");

                        if (arrayKLTieuThu != null && arrayKLTieuThu.length() > 0) {
                            for (int i = 0; i < arrayKLTieuThu.length(); i++) {
                                // Each element is read as text and parsed as an object, so it can
                                // be an object or a string holding an object's JSON. label and
                                // value are both required, or getString throws.
                                JSONObject infoObj = new JSONObject(arrayKLTieuThu.getString(i));
                                String label = "- " + getTextDataFromJson_String(infoObj.getString("label"));
                                String value = getTextDataFromJson_String(infoObj.getString("value"));
                                value += " m3";
                                // Here the label itself, including its "- " prefix, is measured
                                // instead of a fixed count. For example, label "- Muc 1" (7) and
                                // value "10 m3" (5) leave 31 - 12 = 19 spaces.
                                int length = label.length() + value.length();
                                int lengthspace = 31 - length;

                                String tv_space = "";
                                for (int j = 0; j < lengthspace; j++) {
                                    tv_space += " ";
                                }
                                text = label + tv_space + value + "\n";
                                mmOutputStream.write(SendByteData(text));
                            }
                        }
                    }

                    if (jsonObj.has("thanhtien")) {
                        // Money fields use the NotZero variant, so "0" reaches FormatMoney and
                        // prints. An empty or "null" value gives "", which new BigDecimal cannot
                        // parse, so the print ends in the catch.
                        String thanhtien = getTextDataFromJsonNotZero_String(jsonObj.getString("thanhtien"));
                        thanhtien = FormatMoney(thanhtien);
                        thanhtien += " VND";

                        // 11 is the length of "Tiền nước: ". For example, "150000" formats to
                        // "150.000 VND" (11 characters), which leaves 9 spaces.
                        int length = thanhtien.length() + 11;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "Tiền nước: " + text + thanhtien + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("phivat")) {
                        String phivat = getTextDataFromJsonNotZero_String(jsonObj.getString("phivat"));
                        phivat = FormatMoney(phivat);
                        phivat += " VND";

                        // 10 is the length of "Thuế VAT: ".
                        int length = phivat.length() + 10;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }

                        text = "Thuế VAT: " + text + phivat + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("phibvmt")) {
                        String phibvmt = getTextDataFromJsonNotZero_String(jsonObj.getString("phibvmt"));
                        phibvmt = FormatMoney(phibvmt);
                        phibvmt += " VND";

                        // 13 is the length of "Phí MT rừng: ".
                        int length = phibvmt.length() + 13;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "Phí MT rừng: " + text + phibvmt + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("phitainguyen")) {
                        String phitainguyen = getTextDataFromJsonNotZero_String(jsonObj.getString("phitainguyen"));
                        phitainguyen = FormatMoney(phitainguyen);
                        phitainguyen += " VND";

                        // 16 is the length of "Phí thoát nước: ".
                        int length = phitainguyen.length() + 16;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "Phí thoát nước: " + text + phitainguyen + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    text = "-------------------------------\n";
                    mmOutputStream.write(SendByteData(text));

                    // Only the total line is printed in bold.
                    mmOutputStream.write(boldOn);
                    if (jsonObj.has("tongtien")) {
                        String tongtien = getTextDataFromJsonNotZero_String(jsonObj.getString("tongtien"));
                        tongtien = FormatMoney(tongtien);
                        tongtien += " VND";

                        // 11 is the length of "Tổng cộng: ". The row is built like the money rows
                        // above.
                        int length = tongtien.length() + 11;
                        int lengthspace = 31 - length;

                        text = "";
                        for (int i = 0; i < lengthspace; i++) {
                            text += " ";
                        }
                        text = "Tổng cộng: " + text + tongtien + "\n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    mmOutputStream.write(boldOff);
                    // These four fields are printed as given, without the empty, "null" and "0"
                    // filtering used above.
                    if (jsonObj.has("nhanviendoc")) {
                        text = "-NV đọc số: " + jsonObj.getString("nhanviendoc") + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("dienthoainhanvien")) {
                        text = "-Điện thoại: " + jsonObj.getString("dienthoainhanvien") + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }

                    // diachinop ends in a space, not a newline, so ngaynoptien follows on the same
                    // line. Each SendByteData call wraps on its own, so the 32-character limit is
                    // not counted across the two.
                    if (jsonObj.has("diachinop")) {
                        text = jsonObj.getString("diachinop") + " ";
                        mmOutputStream.write(SendByteData(text));
                    }
                    if (jsonObj.has("ngaynoptien")) {
                        text = jsonObj.getString("ngaynoptien") + " \n";
                        mmOutputStream.write(SendByteData(text));
                    }

                    text = "\n\n";
                    mmOutputStream.write(SendByteData(text));

                }

            } //end print_xprinter
            else if (jsonObj.has("kieu_may_in") && jsonObj.getString("kieu_may_in").equals("print_citywork")) {
                String mcontent = "";
                mcontent += "\033EZ{PRINT:";
                mcontent += jsonObj.getString("content_html");
                mcontent += "}";
                mcontent += "{LP}";

                byte[] data_print = mcontent.getBytes();
                mmOutputStream.write(data_print);
            }
            // Success is reported only after a 2-second wait. Clearing m_IsOpen makes the next
            // connectBT close and reopen the socket instead of returning early.
            Thread.sleep(2000);
            m_IsOpen = false;
            callbackContext.success("Data Sent");
            return true;

        } catch (Exception e) {
            String errMsg = e.getMessage();
            // The error message is also shown as a long Toast on the activity.
            Toast toast = Toast.makeText(ctx.getApplicationContext(), errMsg, Toast.LENGTH_LONG);
            toast.show();

            m_IsOpen = false;
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Turns a string into a hex-digit string, two digits per output byte, without the line
     * wrapping that GetStringFormatBlueTooth adds.
     */
    private static String GetStringFormatHexCmd(String chuoi) {
        String chuoichuanhex = "";

        for (int i = 0; i <= chuoi.length() - 1; i++) {
            String chuoicat = "\u0102\u00c2\u00c0\u1eb0\u1ea6\u00c1\u1eae\u1ea4\u1ea2\u1eb2\u1ea8\u00c3\u1eb4\u1eaa\u1ea0\u1eb6\u1eac\u1ec4\u1ebc\u1ec2\u1eba\u00c9\u00ca\u00c8\u1ec0\u1ebe\u1eb8\u1ec6\u00d4\u00d2\u1ed2\u01a0\u1edc\u00d3\u1ed0\u1eda\u1ece\u1ed4\u1ede\u00d5\u1ed6\u1ee0\u1ecc\u1ed8\u1ee2\u01af\u00da\u00d9\u1ee8\u1eea\u1ee6\u1eec\u0168\u1eee\u1ee4\u1ef0\u00cc\u00cd\u1ec8\u0128\u1eca\u1ef2\u00dd\u1ef6\u1ef8\u1ef4\u0110\u0103\u00e2\u00e0\u1eb1\u1ea7\u00e1\u1eaf\u1ea5\u1ea3\u1eb3\u1ea9\u00e3\u1eb5\u1eab\u1ea1\u1eb7\u1ead\u1ec5\u1ebd\u1ec3\u1ebb\u00e9\u00ea\u00e8\u1ec1\u1ebf\u1eb9\u1ec7\u00f4\u00f2\u1ed3\u01a1\u1edd\u00f3\u1ed1\u1edb\u1ecf\u1ed5\u1edf\u00f5\u1ed7\u1ee1\u1ecd\u1ed9\u1ee3\u01b0\u00fa\u00f9\u1ee9\u1eeb\u1ee7\u1eed\u0169\u1eef\u1ee5\u1ef1\u00ec\u00ed\u1ec9\u0129\u1ecb\u1ef3\u00fd\u1ef7\u1ef9\u1ef5\u0111";
            String chuoinhapvao = "a1a2b5bbc7b8becab6bcc8b7bdc9b9c6cbd4cfd3ced0a3ccd2d5d1d6a4dfe5a5eae3e8ede1e6ebe2e7ece4e9eea6f3eff8f5f1f6f2f7f4f9d7ddd8dcdefafdfbfcfea7a8a9b5bbc7b8becab6bcc8b7bdc9b9c6cbd4cfd3ced0aaccd2d5d1d6abdfe5aceae3e8ede1e6ebe2e7ece4e9eeadf3eff8f5f1f6f2f7f4f9d7ddd8dcdefafdfbfcfeae";

            // Each character is looked up as a one-character string. A match at index i takes the
            // two hex digits at 2i and 2i+1 of chuoinhapvao, so the two tables must stay aligned
            // at one character to two digits.
            int index_and_ky_tu = chuoicat.indexOf(chuoi.substring(i, i + 1), 0);
            if (index_and_ky_tu >= 0) {
                // cat chuỗi đổi ra byte
                String hetxachuoinout = chuoinhapvao.substring(index_and_ky_tu * 2, index_and_ky_tu * 2 + 2);
                chuoichuanhex += hetxachuoinout;
            } else {
                // Characters not in the table are written as their code in hex, or as "?" (3f)
                // above 0xFF. Codes below 16 get a leading 0 so each stays two digits, and a
                // newline becomes 0d0a (CR LF).
                if (chuoi.charAt(i) >= 16) { // Chức năng tốt cho các ký tự số và ký tự tiếng Anh
                    chuoichuanhex = chuoichuanhex + (chuoi.charAt(i) > 0xff ? "3f" : Integer.toHexString(chuoi.charAt(i)));
                } else {
                    if (chuoi.charAt(i) == 10) {
                        chuoichuanhex = chuoichuanhex + "0d0a";
                    } else {
                        chuoichuanhex = chuoichuanhex + "0" + Integer.toHexString(chuoi.charAt(i));
                    }
                }
            }
        }
        return chuoichuanhex;
    }

    /**
     * Wraps the text into lines of at most 32 characters and then encodes it into hex digits the
     * same way GetStringFormatHexCmd does. An empty input gives "".
     */
    private static String GetStringFormatBlueTooth(String chuoi) {
        // Kiểm tra xem chuỗi có hợp lệ không
        if (chuoi.length() == 0) {
            return "";
        }
        boolean ngat = true;
        String out = "";
        try {
            while (ngat == true) {
                // cat chuoi ra 32 ky tu

                if (chuoi.length() <= 32) {
                    out = out + chuoi;
                    ngat = false;
                } else {
                    int vitricat = indexcut(chuoi);
                    out = out + chuoi.substring(0, vitricat) + "\n";
                    chuoi = chuoi.substring(vitricat, chuoi.length());
                }
            }
        } catch (Exception ex) {
            // Any exception while wrapping returns "", so nothing prints for that string.
            return "";
        }

        String chuoichuanhex = "";

        // The newlines inserted by the wrap loop are encoded here like any other "\n", as 0d0a.
        for (int i = 0; i <= out.length() - 1; i++) {
            String chuoicat = "\u0102\u00c2\u00c0\u1eb0\u1ea6\u00c1\u1eae\u1ea4\u1ea2\u1eb2\u1ea8\u00c3\u1eb4\u1eaa\u1ea0\u1eb6\u1eac\u1ec4\u1ebc\u1ec2\u1eba\u00c9\u00ca\u00c8\u1ec0\u1ebe\u1eb8\u1ec6\u00d4\u00d2\u1ed2\u01a0\u1edc\u00d3\u1ed0\u1eda\u1ece\u1ed4\u1ede\u00d5\u1ed6\u1ee0\u1ecc\u1ed8\u1ee2\u01af\u00da\u00d9\u1ee8\u1eea\u1ee6\u1eec\u0168\u1eee\u1ee4\u1ef0\u00cc\u00cd\u1ec8\u0128\u1eca\u1ef2\u00dd\u1ef6\u1ef8\u1ef4\u0110\u0103\u00e2\u00e0\u1eb1\u1ea7\u00e1\u1eaf\u1ea5\u1ea3\u1eb3\u1ea9\u00e3\u1eb5\u1eab\u1ea1\u1eb7\u1ead\u1ec5\u1ebd\u1ec3\u1ebb\u00e9\u00ea\u00e8\u1ec1\u1ebf\u1eb9\u1ec7\u00f4\u00f2\u1ed3\u01a1\u1edd\u00f3\u1ed1\u1edb\u1ecf\u1ed5\u1edf\u00f5\u1ed7\u1ee1\u1ecd\u1ed9\u1ee3\u01b0\u00fa\u00f9\u1ee9\u1eeb\u1ee7\u1eed\u0169\u1eef\u1ee5\u1ef1\u00ec\u00ed\u1ec9\u0129\u1ecb\u1ef3\u00fd\u1ef7\u1ef9\u1ef5\u0111";
            String chuoinhapvao = "a1a2b5bbc7b8becab6bcc8b7bdc9b9c6cbd4cfd3ced0a3ccd2d5d1d6a4dfe5a5eae3e8ede1e6ebe2e7ece4e9eea6f3eff8f5f1f6f2f7f4f9d7ddd8dcdefafdfbfcfea7a8a9b5bbc7b8becab6bcc8b7bdc9b9c6cbd4cfd3ced0aaccd2d5d1d6abdfe5aceae3e8ede1e6ebe2e7ece4e9eeadf3eff8f5f1f6f2f7f4f9d7ddd8dcdefafdfbfcfeae";
            int index_and_ky_tu = chuoicat.indexOf(out.substring(i, i + 1), 0);
            // Neu ky tu la Việt
            if (index_and_ky_tu >= 0) {
                // cat chuỗi đổi ra byte
                String hetxachuoinout = chuoinhapvao.substring(index_and_ky_tu * 2, index_and_ky_tu * 2 + 2);
                chuoichuanhex += hetxachuoinout;
            }
            else { // Nếu ký tự thường
                if (out.charAt(i) >= 16) { // Chức năng tốt cho các ký tự số và ký tự tiếng Anh
                    chuoichuanhex = chuoichuanhex + (out.charAt(i) > 0xff ? "3f" : Integer.toHexString(out.charAt(i)));
                } else {
                    if (out.charAt(i) == 10) {
                        chuoichuanhex = chuoichuanhex + "0d0a";
                    } else {
                        chuoichuanhex = chuoichuanhex + "0" + Integer.toHexString(out.charAt(i));
                    }
                }
            }
        }
        return chuoichuanhex;
    }

    // Blue Tooth format
    public static byte[] SendByteData(String chuoi) {
        // Encodes the text through GetStringFormatBlueTooth and turns each pair of hex digits into
        // one byte. For example, "1b40" gives 0x1b, 0x40. An empty result gives an empty array.
        String chuoi_format = GetStringFormatBlueTooth(chuoi);
        chuoi_format = chuoi_format.replace(" ", "");
        byte[] arrByte = new byte[chuoi_format.length() / 2];
        int index = 0;
        for (int i = 0; i < chuoi_format.length() - 1; i += 2) {

            arrByte[index] = (byte) (Integer.parseInt(chuoi_format.substring(i, i + 2), 16));
            index++;
        }
        return arrByte;
    }

    /*
    Tìm vị trí khoảng trắng để ngắt dòng trong 32 ký tự đầu
     */
    public static int indexcut(String st_out) {
        // Returns where to cut a string longer than 32 characters. It scans back from index 31 for
        // a space and cuts just after it. For example, with the last space at index 20 the cut is
        // at 21, so the first line keeps that trailing space. With no space in the first 32
        // characters, the cut falls at 31.
        int vitricat = 31;
        boolean _isng = true;
        while (_isng) {
            if (vitricat >= 0) {
                String ky_tu_cat = st_out.substring(vitricat, vitricat + 1);
                if (ky_tu_cat.compareTo(" ") == 0) {
                    _isng = false;
                } else {
                    vitricat--;
                }
            } else {
                _isng = false;
                vitricat = -1;
            }
        } //end while

        if (vitricat < 0) {
            vitricat = 31;
        } else {
            vitricat++;
        }
        return vitricat;
    }

    /**
     * Returns the trimmed value, or "" for null, "null", an empty string or "0". The printed
     * labels therefore treat a zero like a missing field.
     */
    private String getTextDataFromJson_String(String obj) {
        String strData = "";
        try {
            if (obj != null && !obj.equals("null") && !obj.isEmpty() && !obj.equals("0")) {
                strData = obj.trim();
            }
        } catch (Exception ex) {
        }
        return strData;
    }

    /**
     * Like getTextDataFromJson_String, but "0" is kept, so zero amounts still print.
     */
    private String getTextDataFromJsonNotZero_String(String obj) {
        String strData = "";
        try {
            if (obj != null && !obj.equals("null") && !obj.isEmpty()) {
                strData = obj.trim();
            }
        } catch (Exception ex) {
        }
        return strData;
    }

    /**
     * Formats a decimal string for the receipt. The integer part is grouped with the vi-VN
     * currency format, with the currency symbol stripped, and any fraction other than "0" is
     * appended after a comma.
     */
    private String FormatMoney(String input) {
        Locale localeVN = new Locale("vi", "VN");
        NumberFormat currencyVN = NumberFormat.getCurrencyInstance(localeVN);

        // Adding to ZERO and printing gives plain decimal text. For example, "1234.50" splits into
        // "1234" and "50".
        String[] fillmoney = ("" + BigDecimal.ZERO.add(new BigDecimal(input))).split("\\.");

        if (fillmoney.length == 2) {
            if (!fillmoney[1].equals("0")) {
                // Only digits, commas and dots survive the replaceAll. The fraction is appended
                // exactly as written, giving "1.234,50". Integer.parseInt limits the integer part
                // to the int range, and a larger amount throws.
                return (currencyVN.format(Integer.parseInt(fillmoney[0])).replaceAll("[^0-9,.]+", "")) + "," + fillmoney[1];
            } else {
                return (currencyVN.format(Integer.parseInt(fillmoney[0])).replaceAll("[^0-9,.]+", ""));
            }
        } else {
            return (currencyVN.format(Integer.parseInt(input)).replaceAll("[^0-9,.]+", ""));
        }

    }

    /**
     * Like FormatMoney, but the input is parsed as a double and rounded to three decimals first.
     * For example, "12.34567" becomes 12.346 and then "12,346". "1500" becomes 1500.0, whose
     * fraction is "0", so the result is "1.500".
     */
    private String FormatMoneyRound(String input) {
        Locale localeVN = new Locale("vi", "VN");
        NumberFormat currencyVN = NumberFormat.getCurrencyInstance(localeVN);

        double dnum = Double.parseDouble(input);
        dnum = Math.round(dnum * 1000) / 1000.0;

        String[] fillmoney = ("" + dnum).split("\\.");

        if (fillmoney.length == 2) {
            if (!fillmoney[1].equals("0")) {
                return (currencyVN.format(Integer.parseInt(fillmoney[0])).replaceAll("[^0-9,.]+", "")) + "," + fillmoney[1];
            } else {
                return (currencyVN.format(Integer.parseInt(fillmoney[0])).replaceAll("[^0-9,.]+", ""));
            }
        } else {
            return (currencyVN.format(Integer.parseInt(input)).replaceAll("[^0-9,.]+", ""));
        }

    }

    /**
     * Rounds to the given number of decimal places by scaling by 10^places, rounding to a long and
     * scaling back. For example, round(1.2345, 2) gives 123 / 100 = 1.23. A negative places value
     * throws IllegalArgumentException.
     */
    public double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Parses space-separated hex pairs into bytes. For example, "1d 68 40" gives 0x1d, 0x68, 0x40.
     * With an odd number of digits, the last one is dropped, because the array has length/2
     * entries.
     */
    public static byte[] SendByteData_BarCode(String chuoi) {
        chuoi = chuoi.replace(" ", "");
        byte[] arrByte = new byte[chuoi.length() / 2];
        int index = 0;
        for (int i = 0; i < chuoi.length() - 1; i += 2) {
            arrByte[index] = (byte) (Integer.parseInt(chuoi.substring(i, i + 2), 16));
            index++;
        }

        return arrByte;

    }

    /**
     * The UTF-8 round trip gives back the same text; the GBK bytes are what is returned. It
     * returns null when either encoding is not supported.
     */
    private static byte[] strTobytes(String str) {
        byte[] b = null;
        try {
            byte[] utf8 = str.getBytes("utf-8");
            String str_utf8 = new String(utf8, "utf-8");
            b = str_utf8.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Renders text in black on a white ARGB bitmap sized to the text, optionally with fake bold.
     */
    public Bitmap textAsBitmap(String text, float textSize, boolean val_bold) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(val_bold); // in ký tự đậm
        textPaint.setTextSize(textSize);
        // The width is the measured text width rounded to the nearest pixel. The layout therefore
        // holds single-line text on one line, and its height grows only for embedded newlines.
        int textWidth = (int) (textPaint.measureText(text) + 0.5f);

        StaticLayout myStaticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        int height = myStaticLayout.getHeight();

        Bitmap image = Bitmap.createBitmap(textWidth, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        // white background
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        c.drawPaint(mPaint);

        c.save();
        c.translate(0, 0);
        myStaticLayout.draw(c);
        c.restore();
        return image;
    }

    /**
     * Sends msg inside a fixed envelope, "\033EZ{PRINT:" ... "}{LP}", as default-charset bytes. It
     * then waits 2 seconds and clears m_IsOpen, as printText does.
     */
    boolean printCitywork(CallbackContext callbackContext, String msg) throws IOException {
        try {
            String mcontent = "";
            mcontent += "\033EZ{PRINT:";
            mcontent += msg;
            mcontent += "}";
            mcontent += "{LP}";

            byte[] data_print = mcontent.getBytes();
            mmOutputStream.write(data_print);

            Thread.sleep(2000);
            m_IsOpen = false;
            callbackContext.success("Data Sent");
            return true;

        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Holds the last image decoded by printImage.
     */
    Bitmap bitmap;

    /**
     * Decodes base64 image data, fits it to 384 pixels, packs it with getBitmapData and writes it
     * to the printer. Unlike printText, it leaves m_IsOpen unchanged and does not wait.
     */
    boolean printImage(CallbackContext callbackContext, String image) throws IOException {
        try {
            // Everything up to the first comma is skipped, so a data URL prefix is removed. With
            // no comma, indexOf gives -1 and the whole string is decoded.
            byte[] imageAsBytes = Base64.decode(image.substring(image.indexOf(",") + 1), Base64.DEFAULT);

            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // The bitmap is scaled down, or centred on a white canvas, so that it is 384 pixels
            // wide.
            bitmap = resizeImage(bitmap, 384, bmpHeight);
            byte[] sendData = getBitmapData(bitmap);
            bitmap.recycle();
            mmOutputStream.write(sendData);
            callbackContext.success("Data Sent");
            return true;
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Writes the bytes exactly as given, without the reset, the wait or the m_IsOpen change that
     * printText adds.
     */
    boolean printPOSCommand(CallbackContext callbackContext, byte[] buffer) throws IOException {
        try {
            mmOutputStream.write(buffer);
            Log.d(LOG_TAG, "Data Sent");
            callbackContext.success("Data Sent");
            return true;

        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Sets stopWorker so the listener ends, closes both streams and then the socket, and clears
     * m_IsOpen. m_IsOpen is cleared only when every close succeeds; otherwise the error callback
     * is used.
     */
    boolean disconnectBT(CallbackContext callbackContext) throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
            m_IsOpen = false;
            callbackContext.success("Bluetooth Disconnect");
            return true;
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Encodes text as GBK bytes, and falls back to the platform default charset if GBK is not
     * supported.
     */
    public byte[] getText(String textStr) {
        byte[] text = null;
        try {
            text = textStr.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            text = textStr.getBytes();
        }
        return text;
    }

    /**
     * Splits on single spaces and reads the first two characters of each token as a high and a low
     * hex digit. For example, "1D 56" is lowercased to "1d", giving 1 << 4 | 13 = 0x1d, and then
     * 0x56.
     */
    public static byte[] hexStringToBytes(String hex) {
        String[] str = hex.toLowerCase().split(" ");

        byte[] bytes = new byte[str.length];
        for (int i = 0; i < bytes.length; ++i) {
            char[] ch = str[i].toCharArray();
            byte high = (byte) (charToByte(ch[0]) << 4);
            byte low = charToByte(ch[1]);
            bytes[i] = (byte) (high | low);
        }
        return bytes;
    }

    /**
     * A digit's position in the string is its value. Only lowercase digits are found, which is why
     * hexStringToBytes lowercases its input first.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789abcdef".indexOf(c);
    }

    /**
     * Converts a bitmap into a byte array that can be sent to a
     * Bluetooth printer.
     */
    public byte[] getImage(Bitmap bitmap) {

        // The same pipeline as printImage without the send: fit to 384 pixels wide and pack into
        // printer rows.
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        bitmap = resizeImage(bitmap, 384, bmpHeight);
        byte[] sendData = getBitmapData(bitmap);
        bitmap.recycle();

        return sendData;
    }

    /**
     * Wider than w: both axes are scaled by w/width to keep the aspect ratio, so a 768×400 image
     * becomes 384×200. Otherwise the image is drawn centred at the top of a white w-wide canvas
     * that is 24 rows taller.
     */
    private static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = w;
        if (width > newWidth) {
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newWidth) / width;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // RECREATE THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return resizedBitmap;
        } else {
            Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, height + 24, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resizedBitmap);
            Paint paint = new Paint();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, (newWidth - width) / 2, 0, paint);
            return resizedBitmap;
        }
    }

    /**
     * Converts the bitmap to 1 bit per pixel, pads the height to a multiple of 24 rows and
     * prefixes each row with a 4-byte command. It returns null for a null bitmap.
     */
    public static byte[] getBitmapData(Bitmap bitmap) {

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int size = width * height;
            int pixels[] = new int[size];

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // getPixels has already copied the pixels, so the bitmap is recycled here. Callers
            // must not draw with it afterwards.
            bitmap.recycle();
            // format the pic data to be printed

            // A pixel 0, does not print, 1 print out

            byte[] data = encodeYUV420SP(pixels, width, height);

            byte[] result = new byte[size / 8];
            byte tmp = 0; // Byte being assembled from 8 pixels
            int k = 0; // Index of the next byte in result
            int n = 7; // Bit position of the current pixel
            for (int i = 0; i < size; i++) {
                // Pixel values are 0 or 1, so shifting by n sets a single bit. The first of every
                // 8 pixels lands in the top bit.
                byte bit = (byte) (data[i] << n); // Shift the pixel to its bit position
                tmp = (byte) (bit + tmp);
                n--;
                if (n < 0) {
                    n = 7;
                }
                if (i % 8 == 7) {
                    // 8 bits collected, store and reset
                    result[k] = tmp;
                    k++;
                    tmp = 0;
                }
            }
            // n returns to 7 whenever i % 8 == 7, so a partial byte is left only when size is not
            // a multiple of 8. For 384-pixel-wide images it is always a multiple.
            if (n != 7)
                result[k] = tmp;

            //The height of the print image must be padded to a multiple of 24
            int zhuangshu = height % 24;
            // For example, height 100 gives 100 % 24 = 4, so 20 blank rows are added. A height
            // that is already a multiple of 24 gets 24 more rows.
            zhuangshu = 24 - zhuangshu;
            byte[] add = new byte[width / 8 * zhuangshu];
            byte[] printdata = new byte[size / 8 + width / 8 * zhuangshu];
            System.arraycopy(result, 0, printdata, 0, result.length);//Here is the copy data to the new byte array
            System.arraycopy(add, 0, printdata, result.length, add.length);

            int p = height + zhuangshu, q = width / 8;
            // Each of the p rows is its 4-byte prefix followed by its q data bytes. With width
            // 384, q = 48 and a row is 52 bytes, so height 100 gives 120 × 52 = 6240 bytes.
            byte[] realprintData = new byte[p * (q + 4)];
            // Command byte
            byte[] command = new byte[] { 0x1f, 0x10, (byte) q, 0 };
            int index = 0;
            for (int st = 0; st < p; st++) {
                System.arraycopy(command, 0, realprintData, index, 4);
                index += 4;
                System.arraycopy(printdata, st * q, realprintData, index, q);
                index += q;
            }
            return realprintData;
        }
        return null;
    }

    /**
     * Computes each pixel's luma from its RGB and stores 1 for dark pixels and 0 for light ones,
     * one byte per pixel in row order.
     */
    public static byte[] encodeYUV420SP(int[] pixels, int width, int height) {
        final int frameSize = width * height;
        byte[] yuv420sp = new byte[frameSize];
        int r, g, b, y;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                r = (pixels[index] & 0xff0000) >> 16;
                g = (pixels[index] & 0xff00) >> 8;
                b = pixels[index] & 0xff;

                // Integer luma. It ranges from 16 for black to 235 for white.
                y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
                if (y < 0) {
                    y = 0;
                } else if (y > 255) {
                    y = 255;
                }
                // The cast applies before the comparison, so y is read as a signed byte. Values 16
                // to 127 give 1 and are printed; values 128 to 255 turn negative and give 0. Black
                // (16) therefore prints and white (235) does not.
                yuv420sp[index++] = (byte) y > 0 ? (byte) 1 : 0;

            }
        }
        return yuv420sp;
    }
}
