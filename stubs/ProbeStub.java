// Stand-in for the Wi-Fi trichoscope probe (a camera device): streams an image file as JPEG scan
// data over UDP per data/device/UavProtocol.kt, applies light commands, sends shutter presses.
package stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class ProbeStub {
    private static final byte[] START_STREAM = {(byte) 0xEF, 0x00, 0x04, 0x00};
    private static final int MAGIC = 0x0193;
    private static final int HEADER_SIZE = 56;
    private static final int COMMAND_HEADER = 0x04EF;
    private static final int CONTROL_MAGIC = 0x0493;
    private static final int SHUTTER_PRESSED = 0xA1;
    private static final int SHUTTER_RELEASED = 0xA2;
    /** Light codes of Illumination.kt: 1 white, 2 off, 3 UV. */
    private static final int WHITE = 1;
    private static final int OFF = 2;
    private static final int UV = 3;
    /** Must stay 1..100; JpegHeaderBuilder scales its tables from the quality in each header. */
    private static final int QUALITY = 75;
    /** Scan bytes per datagram; with the header it stays under the app's 2048-byte buffer. */
    private static final int FRAGMENT_SIZE = 1400;
    private static final long FRAME_PERIOD_MS = 200;

    private final DatagramSocket socket;
    private final BufferedImage source;
    private final Thread receiver = new Thread(this::receive, "probe-stub-receive");
    private final Thread streamer = new Thread(this::stream, "probe-stub-stream");
    private volatile SocketAddress client;
    private volatile int light = WHITE;
    private int controlSequence;

    private ProbeStub(DatagramSocket socket, BufferedImage source) {
        this.socket = socket;
        this.source = source;
    }

    /** Binds host:port (reusable, as the app binds the port on every address) and starts serving. */
    public static ProbeStub start(String host, int port, File imageFile) throws IOException {
        BufferedImage image = ImageIO.read(imageFile);
        if (image == null) throw new IOException("not an image: " + imageFile);
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        ProbeStub stub = new ProbeStub(socket, image);
        stub.receiver.setDaemon(true);
        stub.streamer.setDaemon(true);
        stub.receiver.start();
        stub.streamer.start();
        return stub;
    }

    /** Sends the probe button's control messages, pressed then released, to the streaming app. */
    public synchronized void pressShutter() throws IOException {
        SocketAddress target = client;
        if (target == null) throw new IOException("no app has asked for the stream yet");
        for (int state : new int[] {SHUTTER_PRESSED, SHUTTER_RELEASED}) {
            byte[] message = new byte[13];
            putU16(message, 0, CONTROL_MAGIC);
            putU16(message, 2, message.length);
            putU32(message, 4, ++controlSequence);
            putU16(message, 8, 1);
            message[12] = (byte) state;
            socket.send(new DatagramPacket(message, message.length, target));
        }
    }

    public void stop() {
        socket.close();
        streamer.interrupt();
        try {
            receiver.join();
            streamer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
            } catch (IOException closed) {
                return;
            }
            int length = packet.getLength();
            if (Arrays.equals(buffer, 0, length, START_STREAM, 0, START_STREAM.length)) {
                if (!packet.getSocketAddress().equals(client)) System.out.println("stream to " + packet.getSocketAddress());
                client = packet.getSocketAddress();
            } else if (length > 12 && u16(buffer, 0) == COMMAND_HEADER && u16(buffer, 8) >= 1) {
                int code = buffer[12];
                if (code == WHITE || code == OFF || code == UV) {
                    light = code;
                    System.out.println("light " + (code == WHITE ? "white" : code == OFF ? "off" : "uv"));
                }
            }
        }
    }

    private void stream() {
        int frameNumber = 0;
        int encodedLight = 0;
        byte[] scan = null;
        while (!socket.isClosed()) {
            SocketAddress target = client;
            if (target != null) {
                int current = light;
                if (current != encodedLight) {
                    // The scan is re-encoded from the one fixed image only when the light code
                    // changes, so every frame under one light carries identical scan bytes,
                    // whereas a real camera probe sends a fresh capture each frame.
                    scan = scanData(lit(current));
                    encodedLight = current;
                }
                try {
                    sendFrame(target, ++frameNumber, scan);
                } catch (IOException sendFailed) {
                    // The loop ends once stop() has closed the socket; otherwise the next frame retries.
                }
            }
            try {
                Thread.sleep(FRAME_PERIOD_MS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    private void sendFrame(SocketAddress target, int streamId, byte[] scan) throws IOException {
        int count = (scan.length + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE;
        for (int index = 0; index < count; index++) {
            int from = index * FRAGMENT_SIZE;
            int size = Math.min(FRAGMENT_SIZE, scan.length - from);
            byte[] datagram = new byte[HEADER_SIZE + size];
            putU16(datagram, 0, MAGIC);
            putU16(datagram, 2, datagram.length);
            putU32(datagram, 8, streamId);
            putU32(datagram, 32, index);
            putU32(datagram, 36, count);
            putU32(datagram, 40, scan.length);
            putU16(datagram, 44, source.getWidth());
            putU16(datagram, 46, source.getHeight());
            datagram[48] = (byte) QUALITY;
            System.arraycopy(scan, from, datagram, HEADER_SIZE, size);
            socket.send(new DatagramPacket(datagram, datagram.length, target));
        }
    }

    /** The source as the probe sees it under the given light: as is, violet, or nearly dark. */
    private BufferedImage lit(int code) {
        // Light is imitated by scaling the channels of the fixed image: UV keeps blue at full
        // strength and cuts green the most, and off leaves a tenth of each channel. A real probe
        // instead photographs the subject under that light.
        double[] gain = code == WHITE ? new double[] {1, 1, 1} : code == UV ? new double[] {0.55, 0.25, 1} : new double[] {0.1, 0.1, 0.1};
        BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = source.getRGB(x, y);
                int r = (int) (((rgb >> 16) & 0xFF) * gain[0]);
                int g = (int) (((rgb >> 8) & 0xFF) * gain[1]);
                int b = (int) ((rgb & 0xFF) * gain[2]);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    /**
     * Encodes baseline 4:2:0 YCbCr with the tables JpegHeaderBuilder writes (Annex K, IJG-scaled
     * quantisation), then keeps only the bytes between the end of SOS and EOI.
     */
    private static byte[] scanData(BufferedImage image) {
        JPEGQTable[] qTables = {scaled(JPEGQTable.K1Luminance), scaled(JPEGQTable.K2Chrominance)};
        JPEGHuffmanTable[] dc = {JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdDCChrominance};
        JPEGHuffmanTable[] ac = {JPEGHuffmanTable.StdACLuminance, JPEGHuffmanTable.StdACChrominance};
        JPEGImageWriteParam param = new JPEGImageWriteParam(null);
        param.setEncodeTables(qTables, dc, ac);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        byte[] jpeg = bytes.toByteArray();
        // Segments after SOI are FF, marker, big-endian length that counts itself; SOS is FF DA.
        int at = 2;
        while ((jpeg[at + 1] & 0xFF) != 0xDA) at += 2 + ((jpeg[at + 2] & 0xFF) << 8 | (jpeg[at + 3] & 0xFF));
        int scanStart = at + 2 + ((jpeg[at + 2] & 0xFF) << 8 | (jpeg[at + 3] & 0xFF));
        return Arrays.copyOfRange(jpeg, scanStart, jpeg.length - 2);
    }

    /** IJG scaling: quality below 50 gives 5000 / quality percent, else 200 - 2 * quality. */
    private static JPEGQTable scaled(JPEGQTable base) {
        int scale = QUALITY < 50 ? 5000 / QUALITY : 200 - 2 * QUALITY;
        int[] table = base.getTable();
        for (int i = 0; i < table.length; i++) table[i] = Math.max(1, Math.min(255, (table[i] * scale + 50) / 100));
        return new JPEGQTable(table);
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private static void putU16(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >> 8);
    }

    private static void putU32(byte[] data, int at, int value) {
        putU16(data, at, value);
        putU16(data, at + 2, value >>> 16);
    }

    /** --host 127.0.0.2 --port 8800 --image stubs/probe-frame.png; then `s` presses the shutter, `q` quits. */
    public static void main(String[] args) throws IOException, InterruptedException {
        String host = "127.0.0.2";
        int port = 8800;
        String image = "stubs/probe-frame.png";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host" -> host = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--image" -> image = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ProbeStub stub = start(host, port, new File(image));
        System.out.println("probe stand-in on " + host + ":" + port + "; s = shutter, q = quit");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("q")) {
            if (!line.trim().equals("s")) continue;
            try {
                stub.pressShutter();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        // Without a terminal (stdin closed) it serves until the process is ended.
        if (line == null) stub.receiver.join();
        stub.stop();
    }
}
