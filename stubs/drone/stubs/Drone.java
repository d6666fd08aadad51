/*
 * Stand-in for the drone, which cannot be had here: a device on the far end of the Bluetooth
 * socket that Robolectric's shadow gives. Once the phone's INIT reached it, it sends its telemetry
 * every 100 ms; it drains its battery
 * while flying, and answers the uploader and the parameters upload of the native controller
 * stand-in. Its values are public so that the harness and the tests set what the drone reports.
 * It reads the phone's lines as soon as they are in the socket (polled every millisecond), as the
 * phone writes them without a flush that would wake a waiting reader.
 *
 * Line protocol with the controller (ASCII, one line each, '\n' ended), as in
 * stubs/native/hexo-plus-controller.c:
 *   drone -> phone
 *     T <fw_major> <fw_minor> <params_version> <battery_%> <battery_mV> <hdop*100> <vdop*100>
 *       <status> <fs_gcs>   telemetry every 100 ms outside the bootloader; status 0 = ok,
 *                           1 = sensor fault, 2 = not level, 3 = attitude fault, 4 = compass
 *                           fault, 5 = barometer fault, 6 = outside its geofence, 7 = flown by
 *                           the pilot's radio control; a negative version is unknown
 *     SYNC, ERASED, ACK, CRC <crc32>, PARAMS_OK <count>   answers, below
 *   phone -> drone
 *     INIT                  link initialisation: the telemetry starts
 *     MODE <0|1>            1 while flying: the battery loses 1 % a second
 *     BOOTLOADER            enter the bootloader (telemetry stops), answered SYNC
 *     ERASE                 answered ERASED
 *     DATA <hex>            image chunk, answered ACK
 *     DATA_END              answered SYNC
 *     CRC?                  answered CRC <crc32 of the image>
 *     BOOT                  leave the bootloader; the image's "HEXOFW <major> <minor>" header
 *                           becomes the firmware version
 *     PARAMS_BEGIN, PARAM <name> <value>..., PARAMS_END   answered PARAMS_OK <count>;
 *                           PARAMS_VERSION becomes the parameters version
 * What the controller makes of the status values, the hdop and a silent link (its thresholds,
 * timings and failsafes) is written at the top of stubs/native/hexo-plus-controller.c.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class Drone {
    public volatile int firmwareMajor = 4;
    public volatile int firmwareMinor = 4;
    public volatile int parametersVersion = 7;
    public volatile int battery = 80;
    public volatile int batteryMv = 12000;
    public volatile int hdop = 90;
    public volatile int vdop = 120;
    public volatile int status = 0;
    public volatile int fsGcs = 1;
    /** False: the drone stays silent, as when its link is lost. */
    public volatile boolean telemetry = true;

    private volatile boolean linked;
    private volatile boolean flying;
    private volatile boolean bootloader;
    private volatile boolean running;
    private final BufferedReader in;
    private final OutputStream out;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int parameters;
    private int pendingParametersVersion;

    public Drone(InputStream fromPhone, OutputStream toPhone) {
        in = new BufferedReader(new InputStreamReader(fromPhone, StandardCharsets.US_ASCII));
        out = toPhone;
    }

    public void start() {
        running = true;
        Thread sender = new Thread(this::sendTelemetry, "drone-telemetry");
        Thread reader = new Thread(this::answer, "drone-reader");
        sender.setDaemon(true);
        reader.setDaemon(true);
        sender.start();
        reader.start();
    }

    public void stop() {
        running = false;
    }

    private synchronized void send(String text) {
        try {
            out.write((text + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            // Nobody reads the link right now: the line is lost, as over the air.
        }
    }

    private void sendTelemetry() {
        for (long n = 1; running; n++) {
            if (linked && telemetry && !bootloader) {
                send("T " + firmwareMajor + " " + firmwareMinor + " " + parametersVersion + " " + battery + " "
                        + batteryMv + " " + hdop + " " + vdop + " " + status + " " + fsGcs);
            }
            if (flying && n % 10 == 0 && battery > 0) {
                battery--;
                batteryMv -= 20;
            }
            pause(100);
        }
    }

    private void answer() {
        while (running) {
            try {
                String line = in.ready() ? in.readLine() : null;
                if (line == null) {
                    pause(1);
                } else {
                    handle(line);
                }
            } catch (IOException e) {
                // The phone's writing thread ended; the next one takes over.
                pause(10);
            }
        }
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "INIT":
                linked = true;
                break;
            case "MODE":
                flying = words[1].equals("1");
                break;
            case "BOOTLOADER":
                bootloader = true;
                send("SYNC");
                break;
            case "ERASE":
                image.reset();
                send("ERASED");
                break;
            case "DATA":
                for (int i = 0; i + 1 < words[1].length(); i += 2) {
                    image.write(Integer.parseInt(words[1].substring(i, i + 2), 16));
                }
                send("ACK");
                break;
            case "DATA_END":
                send("SYNC");
                break;
            case "CRC?":
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                send("CRC " + crc.getValue());
                break;
            case "BOOT":
                String[] header = new String(image.toByteArray(), StandardCharsets.US_ASCII).split("\n")[0].split(" ");
                if (header.length == 3 && header[0].equals("HEXOFW")) {
                    firmwareMajor = Integer.parseInt(header[1]);
                    firmwareMinor = Integer.parseInt(header[2]);
                }
                bootloader = false;
                break;
            case "PARAMS_BEGIN":
                parameters = 0;
                pendingParametersVersion = parametersVersion;
                break;
            case "PARAM":
                parameters++;
                if (words.length == 3 && words[1].equals("PARAMS_VERSION")) {
                    pendingParametersVersion = Integer.parseInt(words[2]);
                }
                break;
            case "PARAMS_END":
                parametersVersion = pendingParametersVersion;
                send("PARAMS_OK " + parameters);
                break;
            default:
                break;
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
