/*
 * Drives the app from a JSON plan without a phone. It builds a PrinterBench and a WebPage, then
 * runs each action in order through the page. It collects the printer bytes only after the call
 * returns, and prints the callbacks and a hex dump. The plan needs printers and actions, and
 * bluetooth defaults to on.
 */
package gmobile.ekgis.quangnam.chiso;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the web page's part. It reads the paired printers, whether Bluetooth
 * is on and the actions from the JSON file named by -Dactions, sends each action to the plugin
 * through the app's Cordova bridge and prints each callback and the bytes that the printer got.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPrinting {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("actions", "examples/actions.json");
        JSONObject plan = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        PrinterBench printers = new PrinterBench(plan.optBoolean("bluetooth", true), plan.getJSONArray("printers"));
        WebPage page = new WebPage();
        JSONArray actions = plan.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject step = actions.getJSONObject(i);
            JSONArray args = step.optJSONArray("args");
            // A step without args sends an empty array.
            args = args == null ? new JSONArray() : args;
            System.out.println("> " + step.getString("action") + " " + args);
            List<WebPage.Result> results = page.exec(step.getString("action"), args);
            // The bytes are read right after the action so they belong to this step, and
            // received() clears its buffer.
            byte[] bytes = printers.received();
            if (results.isEmpty()) {
                System.out.println("  no callback");
            }
            for (WebPage.Result result : results) {
                System.out.println("  " + result);
            }
            if (bytes.length > 0) {
                System.out.println("  printer received " + bytes.length + " bytes:");
                StringBuilder hex = new StringBuilder("   ");
                for (int b = 0; b < bytes.length; b++) {
                    hex.append(String.format(" %02x", bytes[b]));
                    // A line is printed after each 32nd byte and after the last one, so 40 bytes
                    // give one line of 32 and one of 8; setLength(3) keeps the indent for the next
                    // line.
                    if (b % 32 == 31 || b == bytes.length - 1) {
                        System.out.println(hex);
                        hex.setLength(3);
                    }
                }
            }
        }
    }
}
