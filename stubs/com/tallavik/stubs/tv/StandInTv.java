/*
 * A plain stand-in for the TV box (a device is not rebuilt): the other end of the remote control,
 * for runs and tests on this machine. It answers discovery probes (see Discoverer) with its name
 * and tcp:// URI, takes remote connections (the handshake is described in Device), asks a new phone
 * for the PIN it prints and remembers paired phones while it runs, answers configure with a
 * controller number, and prints one line per key event, text message, editor action and voice
 * start/stop. Lines typed on its stdin (or given to command()) send to every paired phone:
 *   show-ime [hint]   hide-ime   completions <word> [<word>...]
 * It also takes the media-info socket and prints each line it gets. Run on its own (main), it
 * streams audio as well: on the phone's UDP start packet (see ValiControl) it sends "Vali" PCM
 * datagrams of a tone (the header PcmProcess reads) to the address and port in the packet, every
 * 20 ms, until the stop packet. The phone binds the same fixed port, so the two need hosts of
 * their own (host/audio-netns.sh puts each in a network namespace).
 *
 *   java -cp target/classes com.tallavik.stubs.tv.StandInTv [--name NAME] [--pin 1234]
 *        [--bind 127.0.0.1] [--port 21451] [--discovery-port 21450] [--media-port 21455]
 *        [--audio-port 21454]
 *
 * A port of 0 takes a free one. It runs on the plain JVM: it uses only the protocol's encoder.
 */
package com.tallavik.stubs.tv;

import com.google.android.tv.remote.PacketConstants;
import com.google.android.tv.remote.PacketEncoder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class StandInTv {
    // The wire values of PacketConstants' message types and IME sub-types (package-private there).
    private static final int MT_CONFIGURE = 0;
    private static final int MT_KEYEVENT = 2;
    private static final int MT_MOTIONEVENT = 3;
    private static final int MT_START_VOICE = 11;
    private static final int MT_STOP_VOICE = 12;
    private static final int MT_VOICE_PACKET = 14;
    private static final int MT_STRING = 15;
    private static final int MT_IME_MESSAGE = 18;
    private static final int IME_PERFORM_EDITOR_ACTION = 1;
    private static final int IME_SET_COMPOSING_TEXT = 2;
    private static final int IME_COMMIT_TEXT = 3;
    private static final int IME_DELETE_SURROUNDING_TEXT = 4;
    private static final int CONFIG_FAILURE_INVALID_SIZE = 1;
    private static final int INPUT_TYPE_TEXT = 1;

    private static final Map<Integer, String> KEY_NAMES = Map.ofEntries(Map.entry(3, "HOME"), Map.entry(4, "BACK"),
            Map.entry(19, "DPAD_UP"), Map.entry(20, "DPAD_DOWN"), Map.entry(21, "DPAD_LEFT"), Map.entry(22, "DPAD_RIGHT"),
            Map.entry(23, "DPAD_CENTER"), Map.entry(85, "MEDIA_PLAY_PAUSE"), Map.entry(87, "MEDIA_NEXT"),
            Map.entry(88, "MEDIA_PREVIOUS"), Map.entry(89, "MEDIA_REWIND"), Map.entry(90, "MEDIA_FAST_FORWARD"));

    private final String name;
    private final String pin;
    private final String host;
    private final Consumer<String> out;
    private final ServerSocket remoteServer;
    private final DatagramSocket discoverySocket;
    private final ServerSocket mediaServer;
    private final PacketEncoder encoder = new PacketEncoder();
    private final Set<String> pairedPhones = ConcurrentHashMap.newKeySet();
    private final List<Phone> phones = new CopyOnWriteArrayList<>();
    private final List<Socket> mediaSockets = new CopyOnWriteArrayList<>();
    private DatagramSocket audioSocket;

    /** Binds its sockets; a null pin makes a random one. Each printed line goes to out. */
    public StandInTv(String name, String pin, String bindAddress, int port, int discoveryPort,
            int mediaPort, Consumer<String> out) throws IOException {
        this.name = name;
        this.pin = pin != null ? pin : String.format("%04d", new Random().nextInt(10000));
        this.host = bindAddress;
        this.out = out;
        InetAddress address = InetAddress.getByName(bindAddress);
        remoteServer = new ServerSocket(port, 50, address);
        discoverySocket = new DatagramSocket(new InetSocketAddress(address, discoveryPort));
        mediaServer = new ServerSocket(mediaPort, 50, address);
    }

    public void start() {
        thread(this::answerProbes);
        thread(this::acceptPhones);
        thread(this::acceptMediaInfo);
        out.accept("Stand-in TV \"" + name + "\" at " + getUri() + ", PIN " + pin + "; discovery UDP "
                + host + ":" + getDiscoveryPort() + "; media-info TCP " + mediaServer.getLocalPort());
    }

    /** tcp://host:port#name, as DeviceInfo reads it. */
    public String getUri() {
        return "tcp://" + host + ":" + remoteServer.getLocalPort() + "#"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public int getDiscoveryPort() {
        return discoverySocket.getLocalPort();
    }

    public void stop() {
        close(remoteServer);
        discoverySocket.close();
        close(mediaServer);
        for (Phone phone : phones) {
            close(phone.socket);
        }
        for (Socket socket : mediaSockets) {
            close(socket);
        }
        if (audioSocket != null) {
            audioSocket.close();
        }
    }

    /** Takes the phone's audio start and stop packets on this UDP port of its address. */
    public void startAudio(int audioPort) throws IOException {
        audioSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), audioPort));
        thread(this::answerAudio);
        out.accept("audio control UDP " + host + ":" + audioSocket.getLocalPort());
    }

    /**
     * The control packet: 0xC0DEC0DE, version 1, size 22, command (1 start, 2 stop), the phone's
     * IPv4 address and port. A start is resent while the stream runs; the stream goes only to the
     * address the packet came from.
     */
    private void answerAudio() {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        AudioStream stream = null;
        try {
            while (true) {
                packet.setLength(64);
                audioSocket.receive(packet);
                ByteBuffer p = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                if (packet.getLength() != 22 || p.getInt() != 0xC0DEC0DE || p.getInt() != 1 || p.getInt() != 22) {
                    continue;
                }
                int command = p.getInt();
                InetAddress address = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(p.getInt()).array());
                InetSocketAddress phone = new InetSocketAddress(address, p.getShort() & 0xffff);
                if (command == 1 && stream == null) {
                    if (!address.equals(packet.getAddress())) {
                        out.accept("audio start for " + address.getHostAddress() + " from "
                                + packet.getAddress().getHostAddress() + " refused: not the sender's address");
                        continue;
                    }
                    stream = new AudioStream(phone);
                    thread(stream::run);
                } else if (command == 2 && stream != null) {
                    stream.running = false;
                    stream = null;
                }
            }
        } catch (IOException e) {
            // Closed by stop().
        }
        if (stream != null) {
            stream.running = false;
        }
    }

    /** A 440 Hz tone, 48 kHz stereo 16-bit, in 20 ms datagrams. */
    private class AudioStream {
        static final int HEADER = 36;
        static final int FRAMES = 960;
        final InetSocketAddress phone;
        volatile boolean running = true;

        AudioStream(InetSocketAddress phone) {
            this.phone = phone;
        }

        void run() {
            String to = phone.getAddress().getHostAddress() + ":" + phone.getPort();
            out.accept("audio stream to " + to + " started: a 440 Hz tone, 48 kHz stereo 16-bit");
            int sent = 0;
            try {
                while (running) {
                    ByteBuffer datagram = ByteBuffer.allocate(HEADER + FRAMES * 4);
                    datagram.putInt(0x56616c69).putInt(1).putInt(HEADER); // "Vali", version, header size
                    datagram.putShort((short) 128);                        // 48 kHz
                    datagram.putShort((short) ((2 << 8) | 3));             // 2 channels, 16-bit
                    datagram.putInt(0).putInt(FRAMES * 4).putInt(4);       // buffer and frame size
                    datagram.putInt(sent + 1).putInt(FRAMES * 4);          // sequence, PCM length
                    datagram.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    for (int frame = 0; frame < FRAMES; frame++) {
                        short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sent * FRAMES + frame) / 48000));
                        datagram.putShort(sample).putShort(sample);
                    }
                    audioSocket.send(new DatagramPacket(datagram.array(), datagram.capacity(), phone));
                    ++sent;
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                out.accept("audio stream to " + to + " failed: " + e.getMessage());
            }
            out.accept("audio stream to " + to + " stopped: " + sent + " datagrams sent");
        }
    }

    /** One stdin command; see the top of this file. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        byte[] packet;
        if (words[0].equals("show-ime")) {
            String hint = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
            packet = encoder.encodeShowIme(INPUT_TYPE_TEXT, 0, false, hint);
        } else if (words[0].equals("hide-ime")) {
            packet = encoder.encodeHideIme();
        } else if (words[0].equals("completions") && words.length > 1) {
            packet = encoder.encodeCompletionInfo(Arrays.copyOfRange(words, 1, words.length));
        } else if (words[0].equals("media") && words.length == 2) {
            // The media state line (show, hide, play or pause) goes to each media-info socket.
            for (Socket socket : mediaSockets) {
                try {
                    socket.getOutputStream().write((words[1] + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    mediaSockets.remove(socket);
                }
            }
            out.accept("media " + words[1] + " sent to " + mediaSockets.size() + " media-info socket(s)");
            return;
        } else {
            out.accept("commands: show-ime [hint] | hide-ime | completions <word> [<word>...] | media <show|hide|play|pause>");
            return;
        }
        int sent = 0;
        for (Phone phone : phones) {
            if (phone.paired) {
                phone.send(packet);
                ++sent;
            }
        }
        out.accept(words[0] + " sent to " + sent + " phone(s)");
    }

    private void answerProbes() {
        DatagramPacket probe = new DatagramPacket(new byte[256], 256);
        byte[] answer = ("TV_REMOTE_DEVICE " + getUri()).getBytes(StandardCharsets.UTF_8);
        try {
            while (true) {
                probe.setLength(256);
                discoverySocket.receive(probe);
                String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                if (text.equals("TV_REMOTE_DISCOVERY")) {
                    discoverySocket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // Closed by stop().
        }
    }

    private void acceptPhones() {
        try {
            while (true) {
                Phone phone = new Phone(remoteServer.accept());
                phones.add(phone);
                thread(phone::run);
            }
        } catch (IOException e) {
            // Closed by stop().
        }
    }

    private void acceptMediaInfo() {
        try {
            while (true) {
                Socket socket = mediaServer.accept();
                mediaSockets.add(socket);
                thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            out.accept("media-info: " + line);
                        }
                    } catch (IOException ignored) {
                    }
                    mediaSockets.remove(socket);
                });
            }
        } catch (IOException e) {
            // Closed by stop().
        }
    }

    /** The lowest controller number no other phone holds. */
    private synchronized int controllerNumberFor(Phone phone) {
        if (phone.controller == 0) {
            int number = 1;
            while (true) {
                final int candidate = number;
                if (phones.stream().noneMatch(p -> p.controller == candidate)) {
                    break;
                }
                ++number;
            }
            phone.controller = number;
        }
        return phone.controller;
    }

    /** One remote connection. */
    private class Phone {
        final Socket socket;
        String id = "?";
        volatile boolean paired;
        int controller;
        long voiceBytes;

        Phone(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readByte(); // the packet version
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    ByteBuffer p = ByteBuffer.wrap(payload);
                    if (type == MT_STRING) {
                        handshake(string(p));
                    } else if (paired) {
                        handle(type, p);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // The phone closed the connection, this end did, or a packet was malformed.
            }
            phones.remove(this);
            close(socket);
            out.accept("phone " + id + " disconnected");
        }

        void handshake(String text) {
            if (text.startsWith("client:")) {
                id = text.substring("client:".length());
                if (pairedPhones.contains(id)) {
                    paired = true;
                    out.accept("phone " + id + " connected (paired before)");
                    send(encoder.encodeString("paired"));
                } else {
                    out.accept("phone " + id + " asks to pair: PIN " + pin);
                    send(encoder.encodeString("pairing-required"));
                }
            } else if (text.startsWith("secret:")) {
                if (text.substring("secret:".length()).equals(pin)) {
                    pairedPhones.add(id);
                    paired = true;
                    out.accept("phone " + id + " paired");
                    send(encoder.encodeString("paired"));
                } else {
                    out.accept("phone " + id + " gave a wrong PIN");
                    send(encoder.encodeString("pairing-failed"));
                    close(socket);
                }
            } else if (text.equals("pairing-cancelled")) {
                out.accept("phone " + id + " cancelled pairing");
                close(socket);
            }
        }

        void handle(int type, ByteBuffer p) {
            switch (type) {
                case MT_CONFIGURE:
                    int width = p.getInt();
                    int height = p.getInt();
                    float density = p.getFloat();
                    if (width <= 0 || height <= 0) {
                        out.accept("configure " + width + "x" + height + " refused: invalid size");
                        send(encoder.encodeConfigureFailure(CONFIG_FAILURE_INVALID_SIZE));
                    } else {
                        int number = controllerNumberFor(this);
                        out.accept("configure " + width + "x" + height + " density " + density + ": controller " + number);
                        send(encoder.encodeString("controller:" + number));
                        send(encoder.encodeConfigureSuccess(PacketConstants.INPUT_MODE_VIRTUAL_REMOTE, name));
                    }
                    break;
                case MT_KEYEVENT:
                    p.getLong(); // the event time
                    int action = p.getInt();
                    int keyCode = p.getInt();
                    out.accept("key " + (action == 0 ? "down" : action == 1 ? "up" : "action " + action) + " "
                            + keyCode + " " + KEY_NAMES.getOrDefault(keyCode, ""));
                    break;
                case MT_MOTIONEVENT:
                    out.accept("motion event action " + p.getInt());
                    break;
                case MT_IME_MESSAGE:
                    int imeType = p.get();
                    if (imeType == IME_PERFORM_EDITOR_ACTION) {
                        out.accept("editor action " + p.getInt());
                    } else if (imeType == IME_SET_COMPOSING_TEXT || imeType == IME_COMMIT_TEXT) {
                        p.getInt(); // the new cursor position
                        out.accept((imeType == IME_COMMIT_TEXT ? "commit" : "composing") + " text \"" + string(p) + "\"");
                    } else if (imeType == IME_DELETE_SURROUNDING_TEXT) {
                        out.accept("delete text " + p.getInt() + " before, " + p.getInt() + " after");
                    }
                    break;
                case MT_START_VOICE:
                    voiceBytes = 0;
                    out.accept("voice start");
                    break;
                case MT_VOICE_PACKET:
                    voiceBytes += p.remaining();
                    break;
                case MT_STOP_VOICE:
                    out.accept("voice stop: " + voiceBytes + " bytes of voice received");
                    break;
                default:
                    // Voice config and pong need no answer.
                    break;
            }
        }

        void send(byte[] packet) {
            try {
                synchronized (socket) {
                    OutputStream stream = socket.getOutputStream();
                    stream.write(packet);
                }
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private static String string(ByteBuffer p) {
        byte[] bytes = new byte[p.getShort() & 0xffff];
        p.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void thread(Runnable body) {
        new Thread(body, "StandInTv").start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        String name = "Stand-in TV";
        String pin = null;
        String bind = "127.0.0.1";
        int port = 21451;
        int discoveryPort = 21450;
        int mediaPort = 21455;
        int audioPort = 21454;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--bind": bind = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--discovery-port": discoveryPort = Integer.parseInt(args[i + 1]); break;
                case "--media-port": mediaPort = Integer.parseInt(args[i + 1]); break;
                case "--audio-port": audioPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInTv tv = new StandInTv(name, pin, bind, port, discoveryPort, mediaPort, System.out::println);
        tv.start();
        tv.startAudio(audioPort);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            if (!line.isBlank()) {
                tv.command(line);
            }
        }
        // At the end of stdin the TV keeps serving until it is stopped.
    }
}
