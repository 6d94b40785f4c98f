/*
 * Checks the lower-level rules that the print jobs rely on, through the bridge and by direct calls
 * on BluetoothPrinter. They cover line wrapping, the one-byte character table, hex parsing, blank
 * and zero fields, amount formatting, raster packing and scaling, socket replacement on reconnect,
 * and the error callbacks for Bluetooth and print failures. Each bridge test builds a fresh
 * PrinterBench before its WebPage, so sockets report to this test's bench.
 */
package com.ru.cordova.printer.bluetooth;

import static gmobile.ekgis.quangnam.chiso.Expected.ascii;
import static gmobile.ekgis.quangnam.chiso.Expected.assertInOrder;
import static gmobile.ekgis.quangnam.chiso.Expected.assertOnly;
import static gmobile.ekgis.quangnam.chiso.Expected.concat;
import static gmobile.ekgis.quangnam.chiso.Expected.hex;
import static gmobile.ekgis.quangnam.chiso.Expected.indexOf;
import static gmobile.ekgis.quangnam.chiso.Expected.PRINTERS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import gmobile.ekgis.quangnam.chiso.PrinterBench;
import gmobile.ekgis.quangnam.chiso.WebPage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The rules that the printing jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {
    /**
     * Twenty characters, so two of them joined by a space run past the 32-column line.
     */
    private static final String A20 = "aaaaaaaaaaaaaaaaaaaa";

    private PrinterBench printer;
    private WebPage page;

    /**
     * The bench comes first, because WebPage starts the app and connect must find both the paired
     * devices and a current bench.
     */
    private void start(String printers) throws Exception {
        printer = new PrinterBench(true, new JSONArray(printers));
        page = new WebPage();
    }

    private void connect() throws Exception {
        start(PRINTERS);
        assertOnly("OK", "Bluetooth Opened: XP-P300", page.exec("connect", "66:12:AB:34:CD:56"));
    }

    /**
     * The smallest xprinter job; the tests add fields to it or remove them.
     */
    private static JSONObject xprinter(String loaiIn) throws Exception {
        return new JSONObject().put("kieu_may_in", "print_xprinter").put("loai_in", loaiIn).put("ten_to_chuc", "CN");
    }

    @Test
    public void textWrapsAt32ColumnsInThePrintersCharacterTable() {
        // the break stands after the last space among the first 32 characters
        assertArrayEquals(ascii(A20 + " \n" + A20 + "b"), BluetoothPrinter.SendByteData(A20 + " " + A20 + "b"));
        // without a space the line is cut at 31
        String c40 = "cccccccccccccccccccccccccccccccccccccccc";
        // 40 characters with no space: 31 on the first line and 9 on the second.
        assertArrayEquals(ascii(c40.substring(0, 31) + "\n" + c40.substring(31)), BluetoothPrinter.SendByteData(c40));
        // Đ, ấ: one table byte each; a newline: CR LF
        assertArrayEquals(hex("a7 ca 0d 0a"), BluetoothPrinter.SendByteData("Đấ\n"));
        // a character above 0xFF outside the table, a combining accent or the dong sign: "?"
        assertArrayEquals(ascii("e? ?5"), BluetoothPrinter.SendByteData("e\u0301 \u20ab5"));
    }

    @Test
    public void hexStringToBytesReadsSpaceSeparatedPairsInAnyCase() {
        assertArrayEquals(hex("1b 40 0a ff"), BluetoothPrinter.hexStringToBytes("1B 40 0a Ff"));
    }

    @Test
    public void noticeOfBaochisoPrintsZeroAndBlankFieldsAsNothing() throws Exception {
        connect();
        // ten_khach_hang is the string "0" and dia_chi_su_dung_nuoc holds only spaces; the
        // expected bytes after the greeting contain neither.
        JSONObject notice = xprinter("baochiso").put("ten_khach_hang", "0").put("dia_chi_su_dung_nuoc", "   ");
        assertOnly("OK", "Data Sent", page.exec("printText", notice.toString()));
        assertArrayEquals(concat(hex("1b 40 1b 61 01 1b 45 01"), ascii(" \nCN \n"),
                // Giấy Đề Nghị\nBáo Chỉ Số Đồng Hồ Nước\n, 37 characters: the wrap counts the newline
                // as one and breaks after "Hồ "
                hex("47 69 ca 79 20 a7 d2 20 4e 67 68 de 0d 0a 42 b8 6f 20 43 68 d8 20 53 e8 20 a7 e5 6e 67 20 48 e5 20 0d"
                        + " 0a 4e ad ed 63 0d 0a"),
                ascii("------------------------- \n"), hex("1b 45 00 1b 61 00"),
                hex("4b dd 6e 68 20 67 f6 69 20 6b 68 b8 63 68 20 68 b5 6e 67 3a 20"), // Kính gửi khách hàng:
                ascii(" \n\n \n \n ")), printer.received());
    }

    @Test
    public void billFormatsAmountsAndRightAlignsThemIn31Columns() throws Exception {
        connect();
        // Amounts use dots between thousands and a comma before the fraction: 1234567.5 prints as
        // 1.234.567,5, and 1500.0 drops its zero fraction to 1.500.
        JSONObject bill = xprinter("baotiennuoc").put("madongho", "").put("phivat", "1234567.5").put("phibvmt", "1500.0")
                .put("phitainguyen", "0")
                .put("ds_kltieuthu", new JSONArray().put("{\"label\": \"Bac 2 tu 11 den 20 khoi\", \"value\": \"8\"}"));
        assertOnly("OK", "Data Sent", page.exec("printText", bill.toString()));
        byte[] sent = printer.received();
        assertInOrder(sent,
                // a row measured from its own label; a string holding the row's JSON is read too
                ascii("- Bac 2 tu 11 den 20 khoi  8 m3\n"),
                hex("54 68 75 d5 20 56 41 54 3a 20"), ascii("     1.234.567,5 VND\n"), // Thuế VAT:
                hex("50 68 dd 20 4d 54 20 72 f5 6e 67 3a 20"), ascii("         1.500 VND\n"), // Phí MT rừng:
                // an amount of "0" prints as 0
                hex("50 68 dd 20 74 68 6f b8 74 20 6e ad ed 63 3a 20"), ascii("          0 VND\n")); // Phí thoát nước:
        // an empty madongho prints no barcode
        assertEquals(-1, indexOf(sent, hex("1d 6b"), 0));
    }

    @Test
    public void rasterRowsPackEightDotsAByteAndPadTheHeightToAMultipleOf24() {
        // Dots 0, 7 and 8 are black on a 16-dot row. Dots 0 and 7 set the first data byte's high
        // and low bits (0x81), and dot 8 sets the second byte's high bit (0x80). Each row is 4
        // header bytes and 2 data bytes, and the single row is padded to 24 rows of 6.
        Bitmap dots = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        dots.eraseColor(Color.WHITE);
        dots.setPixel(0, 0, Color.BLACK);
        dots.setPixel(7, 0, Color.BLACK);
        dots.setPixel(8, 0, Color.BLACK);
        byte[] rows = BluetoothPrinter.getBitmapData(dots);
        assertEquals(24 * 6, rows.length);
        assertArrayEquals(hex("1f 10 02 00 81 80"), Arrays.copyOf(rows, 6));
        for (int row = 1; row < 24; row++) {
            assertArrayEquals(hex("1f 10 02 00 00 00"), Arrays.copyOfRange(rows, row * 6, row * 6 + 6));
        }

        // the luma of each pixel's red, green and blue: dark red and blue print, light green does not
        Bitmap colours = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        colours.eraseColor(Color.GREEN);
        colours.setPixel(0, 0, Color.RED);
        colours.setPixel(1, 0, Color.BLUE);
        // Red and blue set the two highest bits of the one data byte, giving 0xc0; green leaves
        // the other bits clear.
        assertArrayEquals(hex("1f 10 01 00 c0"), Arrays.copyOf(BluetoothPrinter.getBitmapData(colours), 5));

        // wider than 384 dots: scaled down to 384, 768x48 to 384x24, then 24 rows of padding
        Bitmap wide = Bitmap.createBitmap(768, 48, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLACK);
        // getImage, unlike getBitmapData alone, adds 24 rows before padding. So 24 scaled rows
        // give 48 rows, each of 4 header bytes plus 384 / 8 = 48 data bytes.
        byte[] scaled = new BluetoothPrinter().getImage(wide);
        assertEquals(48 * 52, scaled.length);
        byte[] blackRow = new byte[52];
        Arrays.fill(blackRow, (byte) 0xff);
        System.arraycopy(hex("1f 10 30 00"), 0, blackRow, 0, 4);
        // The last scaled row is all black, and the first added row is blank.
        assertArrayEquals(blackRow, Arrays.copyOfRange(scaled, 23 * 52, 24 * 52));
        assertArrayEquals(concat(hex("1f 10 30 00"), new byte[48]), Arrays.copyOfRange(scaled, 24 * 52, 25 * 52));
    }

    @Test
    public void aLaterConnectClosesTheEarlierSocketAndStopsItsListener() throws Exception {
        connect();
        BluetoothPrinter plugin = (BluetoothPrinter) page.plugin();
        BluetoothSocket first = plugin.mmSocket;
        Thread listener = plugin.workerThread;
        // the printer sends a line longer than the listener's 1024-byte buffer
        byte[] line = new byte[1100];
        Arrays.fill(line, (byte) 'a');
        shadowOf(first).getInputStreamFeeder().write(line);
        // Waits until the listener has taken all 1100 bytes, which needs two reads of its buffer,
        // then checks that it has not stopped.
        while (plugin.mmInputStream.available() > 0) {
            Thread.sleep(2);
        }
        // join times out after 500 ms while the listener still waits for input.
        listener.join(500);
        assertTrue(listener.isAlive());

        // a print leaves the socket marked closed but open
        assertOnly("OK", "Data Sent", page.exec("printText", "{}"));
        assertOnly("OK", "Bluetooth Opened: XP-P300", page.exec("connect", "66:12:AB:34:CD:56"));
        // Reconnecting closes the first socket, which ends its listener.
        assertFalse(first.isConnected());
        assertFalse(listener.isAlive());
        // Discards the bytes of the earlier print, so the next check sees only what reached the
        // new socket.
        printer.received();
        assertOnly("OK", "Data Sent", page.exec("printPOSCommand", "0a"));
        assertArrayEquals(hex("0a"), printer.received());
    }

    @Test
    public void bluetoothErrorsEndInTheErrorCallback() throws Exception {
        start(PRINTERS);
        // Before any connect, a print gets an ERROR callback; only the status is checked.
        List<WebPage.Result> unconnected = page.exec("printPOSCommand", "1b 40");
        assertEquals("ERROR", unconnected.get(0).status);
        assertOnly("ERROR", "Bluetooth Device Not Found: 11:22:33:44:55:66", page.exec("connect", "11:22:33:44:55:66"));
        // Neither failure sends anything to the printer.
        assertEquals(0, printer.received().length);

        // A new bench with no paired printers replaces the old one as current.
        start("[]");
        assertOnly("ERROR", "No Bluetooth Device Found", page.exec("list"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth reported as unsupported, list reports the missing adapter instead.
        assertOnly("ERROR", "No bluetooth adapter available", page.exec("list"));
    }

    @Test
    public void printErrorsEndInTheErrorCallback() throws Exception {
        connect();
        JSONObject noOrganisation = xprinter("kiemtranuoc");
        noOrganisation.remove("ten_to_chuc");
        // The missing field's JSON error text becomes both the callback message and a toast.
        assertOnly("ERROR", "No value for ten_to_chuc", page.exec("printText", noOrganisation.toString()));
        assertEquals("No value for ten_to_chuc", ShadowToast.getTextOfLatestToast());
        // what printText sends before it reads ten_to_chuc
        assertArrayEquals(hex("1b 40 1b 61 01 1b 45 01 20 0d 0a"), printer.received());

        // A payload that BluetoothPrinter cannot turn into an image gets a single ERROR callback
        // and sends no bytes.
        List<WebPage.Result> noImage = page.exec("printImage", "bm90IGFuIGltYWdl");
        assertEquals(1, noImage.size());
        assertEquals("ERROR", noImage.get(0).status);
        assertEquals(0, printer.received().length);

        // round rejects a negative number of places.
        assertThrows(IllegalArgumentException.class, () -> new BluetoothPrinter().round(1.5, -1));
    }
}
