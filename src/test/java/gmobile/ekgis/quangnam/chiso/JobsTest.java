/*
 * Runs each of the app's jobs end to end. Every test gets a fresh PrinterBench and WebPage,
 * connects to the one paired printer when it prints, then calls exec with the job's arguments. It
 * checks the single callback and the exact or ordered bytes that the printer received. The jobs
 * covered are action routing, listing, connect and disconnect, text notices and bills, the
 * citywork envelope, images, raw commands, and the public helpers that Java code can call.
 */
package gmobile.ekgis.quangnam.chiso;

import static gmobile.ekgis.quangnam.chiso.Expected.ascii;
import static gmobile.ekgis.quangnam.chiso.Expected.assertInOrder;
import static gmobile.ekgis.quangnam.chiso.Expected.assertOnly;
import static gmobile.ekgis.quangnam.chiso.Expected.concat;
import static gmobile.ekgis.quangnam.chiso.Expected.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.ru.cordova.printer.bluetooth.BluetoothPrinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job of the app, through MainActivity and its Cordova bridge as the web page calls. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private PrinterBench printer;
    private WebPage page;

    @Before
    public void start() throws Exception {
        printer = new PrinterBench(true, new JSONArray(Expected.PRINTERS));
        page = new WebPage();
    }

    private void connect() throws Exception {
        // The address is given in lower case while the paired device's address is upper case.
        assertOnly("OK", "Bluetooth Opened: XP-P300", page.exec("connect", "66:12:ab:34:cd:56"));
    }

    @Test
    public void startRegistersThePluginAndCordovaAnswersAnUnknownAction() throws Exception {
        // scan is not an action the plugin handles, so Cordova answers INVALID_ACTION.
        assertOnly("INVALID_ACTION", "Invalid action", page.exec("scan"));
    }

    @Test
    public void listGivesThePairedPrinters() throws Exception {
        assertOnly("OK", "[{\"address\":\"66:12:AB:34:CD:56\",\"name\":\"XP-P300\"}]", page.exec("list"));
    }

    @Test
    public void connectOpensTheSocketToThePairedAddressInAnyCase() throws Exception {
        connect();
    }

    @Test
    public void disconnectClosesTheSocketAndALaterConnectOpensANewOne() throws Exception {
        connect();
        assertOnly("OK", "Bluetooth Disconnect", page.exec("disconnect"));
        // Disconnecting sends nothing to the printer.
        assertEquals(0, printer.received().length);
        connect();
        // The print goes to the socket opened by the second connect.
        assertOnly("OK", "Data Sent", page.exec("printPOSCommand", "0a"));
        assertArrayEquals(hex("0a"), printer.received());
    }

    @Test
    public void printTextPrintsTheNotice() throws Exception {
        connect();
        JSONObject notice = new JSONObject().put("kieu_may_in", "print_xprinter").put("loai_in", "kiemtranuoc")
                .put("ten_to_chuc", "Cap nuoc QN").put("ten_khach_hang", "Le Van A")
                .put("dia_chi_su_dung_nuoc", "12 Tran Phu").put("noi_dung", "Xin moi");
        // The whole output is compared byte for byte, from the leading bytes to the trailing blank
        // lines.
        assertOnly("OK", "Data Sent", page.exec("printText", notice.toString()));
        assertArrayEquals(concat(hex("1b 40 1b 61 01 1b 45 01"), ascii(" \nCap nuoc QN \n"),
                // Giấy Báo\nKiểm Tra Hệ Thống Nước\n
                hex("47 69 ca 79 20 42 b8 6f 0d 0a 4b 69 d3 6d 20 54 72 61 20 48 d6 20 54 68 e8 6e 67 20 4e ad ed 63 0d 0a"),
                ascii("------------------------- \n"), hex("1b 45 00 1b 61 00"),
                // Kính gửi khách hàng:
                hex("4b dd 6e 68 20 67 f6 69 20 6b 68 b8 63 68 20 68 b5 6e 67 3a 20"),
                ascii("Le Van A \n12 Tran Phu\nXin moi\n \n \n ")), printer.received());
    }

    @Test
    public void printTextPrintsTheWaterBill() throws Exception {
        connect();
        JSONObject bill = new JSONObject().put("kieu_may_in", "print_xprinter").put("loai_in", "baotiennuoc")
                .put("ten_to_chuc", "Cap nuoc QN").put("thang", "5").put("nam", "2026")
                .put("ngaydauky", "01/04").put("ngaycuoiky", "30/04").put("madongho", "DH0001")
                .put("tenkhachhang", "Le Van A").put("chisodau", "125")
                .put("ds_kltieuthu", new JSONArray().put(new JSONObject().put("label", "Muc 1").put("value", "10")))
                .put("thanhtien", "1234567").put("tongtien", "1300000").put("nhanviendoc", "Lan");
        assertOnly("OK", "Data Sent", page.exec("printText", bill.toString()));
        // Only the listed parts are checked, in order, so other lines may print between them.
        // Amount rows fill 31 columns: "Chỉ số cũ: " is 11 characters and "              125 m3"
        // is 20.
        assertInOrder(printer.received(),
                hex("54 69 d2 6e 20 4e ad ed 63 20 4b fa"), ascii(" 5/2026 \n"), // Tiền Nước Kỳ
                hex("1b 45 00"), ascii("(01/04 * 30/04) \n"),
                hex("1d 6b ff 01 1b 61 01 1d 68 40 1d 77 02 1d 48 02 1d 6b 45 06"), ascii("DH0001"),
                hex("1b 61 00"), ascii("KH: Le Van A \n"),
                hex("43 68 d8 20 73 e8 20 63 f2 3a 20"), ascii("              125 m3\n"), // Chỉ số cũ:
                ascii("- Muc 1                   10 m3\n"),
                hex("54 69 d2 6e 20 6e ad ed 63 3a 20"), ascii("       1.234.567 VND\n"), // Tiền nước:
                ascii("-------------------------------\n"),
                hex("1b 45 01 54 e6 6e 67 20 63 e9 6e 67 3a 20"), ascii("       1.300.000 VND\n"), // Tổng cộng:
                hex("1b 45 00 2d 4e 56 20 ae e4 63 20 73 e8 3a 20"), ascii("Lan \n")); // -NV đọc số:
    }

    @Test
    public void printTextSendsCityworkContentInItsEnvelope() throws Exception {
        connect();
        // A citywork job needs only content_html besides kieu_may_in.
        JSONObject job = new JSONObject().put("kieu_may_in", "print_citywork").put("content_html", "<b>Hóa đơn</b>");
        assertOnly("OK", "Data Sent", page.exec("printText", job.toString()));
        // The content goes out as UTF-8 inside the envelope, not through the one-byte table, after
        // the same two leading bytes as the notice.
        assertArrayEquals(concat(hex("1b 40"), "\033EZ{PRINT:<b>Hóa đơn</b>}{LP}".getBytes(StandardCharsets.UTF_8)),
                printer.received());
    }

    @Test
    public void printImageCentresTheImageIn384DotsOfRasterRows() throws Exception {
        connect();
        Bitmap black = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        black.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // printImage takes bare base64 and print takes a data URL; both must give identical bytes.
        for (String[] call : new String[][] {{"printImage", base64}, {"print", "data:image/png;base64," + base64}}) {
            assertOnly("OK", "Data Sent", page.exec(call[0], call[1]));
            byte[] sent = printer.received();
            // 2 rows and 24 more, padded to 48 rows of 1f 10 30 00 and 48 bytes
            assertEquals(48 * 52, sent.length);
            // the 8 black dots stand from dot 188 to 195: the low half of byte 23, the high half of byte 24
            byte[] row = new byte[52];
            row[0] = 0x1f;
            row[1] = 0x10;
            row[2] = 0x30;
            row[4 + 23] = 0x0f;
            row[4 + 24] = (byte) 0xf0;
            // Both image rows are black, and the next row is the first blank padding row.
            assertArrayEquals(concat(row, row), Arrays.copyOf(sent, 104));
            row[4 + 23] = 0;
            row[4 + 24] = 0;
            assertArrayEquals(row, Arrays.copyOfRange(sent, 104, 156));
        }
    }

    @Test
    public void printPOSCommandSendsTheBytesAsGiven() throws Exception {
        connect();
        assertOnly("OK", "Data Sent", page.exec("printPOSCommand", "1b 40 0a"));
        assertArrayEquals(hex("1b 40 0a"), printer.received());
    }

    @Test
    public void publicCallsForJavaCallers() {
        // No connect is needed, because these calls build bytes without the socket.
        BluetoothPrinter plugin = (BluetoothPrinter) page.plugin();
        Bitmap text = plugin.textAsBitmap("Số 12", 24, true);
        assertEquals("the background is white", Color.WHITE, text.getPixel(0, 0));
        byte[] raster = plugin.getImage(text);
        // Rows are 52 bytes each, 4 header and 48 data, however tall the text is.
        assertEquals(0, raster.length % 52);
        assertArrayEquals(hex("1f 10 30 00"), Arrays.copyOf(raster, 4));
        boolean printed = false;
        for (int i = 0; i < raster.length; i++) {
            // Header bytes are skipped, so only data bytes count as printed dots.
            printed |= i % 52 >= 4 && raster[i] != 0;
        }
        assertTrue("the text prints some dots", printed);
        assertArrayEquals(hex("d6 d0 ce c4 41"), plugin.getText("中文A"));
        assertEquals(3.14, plugin.round(3.14159, 2), 0);
    }
}
