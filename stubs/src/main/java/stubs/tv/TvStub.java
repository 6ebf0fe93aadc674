/*
 * STAND-IN (a device, not rebuilt): plays one or more TVs on 127.0.0.1 for the app's TV link,
 * following stubs/PROTOCOL.md only (it shares no classes with the app). It answers discovery with
 * each TV's info string, accepts the command link, keeps each TV's state (channel list with
 * numbers, current channel, browser/portal state, pointer, pressed keys), changes it as commands
 * arrive, pushes the matching status lines and logs every command. The channel list comes from
 * stubs/data/tv/channels.txt ("<number> <name>" per line).
 * Run: java stubs.tv.TvStub [discoveryPort (56789)] [number of TVs (1)]
 */
package stubs.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Discovery runs on its own daemon thread, and each added Tv starts its own daemon thread to
 * accept connections, plus one more per connection, so several app connections to one TV can be
 * served at once. All state changes and all writes to a Tv's links happen while holding that Tv's
 * monitor, so status lines from different threads do not mix. A command's direct answer goes back
 * only on the connection that sent it. Status changes made through setState or setBrowser are
 * pushed to every open connection of that TV.
 */
public class TvStub {
    /** Set by main(): every command is also printed. */
    static boolean echo;
    private final DatagramSocket discovery;
    private final File dataDir;
    private final List<Tv> tvs = new CopyOnWriteArrayList<>();
    private final List<String> discoveryLog = new CopyOnWriteArrayList<>();

    /** Listens for discovery on 127.0.0.1:discoveryPort (0 = a free port). */
    public TvStub(int discoveryPort, File dataDir) throws IOException {
        this.dataDir = dataDir;
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), discoveryPort));
        Thread thread = new Thread(this::answerDiscovery, "tv-stub-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    /** The info string of the n-th default TV: a compatible BUSH TV with a MAC and portal apps. */
    public static String defaultInfo(int n) {
        String portal = System.getProperty("milatia.portal.url");
        return "name=BUSH 43 Smart TV " + n + ";mac=00:1a:2b:3c:4d:" + String.format("%02x", n)
                + ";version=347a;dial=2.0;model=B43" + (portal == null ? "" : ";portal=" + portal)
                + ";apps=Netflix:1,OpenBrowser:1,Skype:0";
    }

    /** Adds a TV answering with the given info string (the stand-in appends ";port=<its command port>"). */
    public Tv addTv(String info) throws IOException {
        TreeMap<Integer, String> channels = new TreeMap<>();
        for (String line : Files.readAllLines(new File(dataDir, "tv/channels.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] numberAndName = line.trim().split(" ", 2);
            if (numberAndName.length == 2) {
                channels.put(Integer.parseInt(numberAndName[0]), numberAndName[1]);
            }
        }
        Tv tv = new Tv(info, channels);
        tvs.add(tv);
        return tv;
    }

    public List<Tv> getTvs() {
        return tvs;
    }

    public List<String> getDiscoveryLog() {
        return discoveryLog;
    }

    public int getDiscoveryPort() {
        return discovery.getLocalPort();
    }

    public void stop() {
        discovery.close();
        for (Tv tv : tvs) {
            tv.stop();
        }
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8).trim();
                discoveryLog.add(text);
                if (!text.equals("TV_DISCOVERY")) {
                    continue;
                }
                for (Tv tv : tvs) {
                    byte[] answer = tv.getInfo().getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One TV: its command link server and its state. */
    public static class Tv {
        private static final int SCREEN_WIDTH = 1920;
        private static final int SCREEN_HEIGHT = 1080;

        private final ServerSocket server;
        private final String info;
        private final TreeMap<Integer, String> channels;
        private final List<Writer> links = new CopyOnWriteArrayList<>();
        private final List<String> log = new CopyOnWriteArrayList<>();
        private final List<String> keys = new CopyOnWriteArrayList<>();
        private int currentChannel;
        private String state = "DEFAULT";
        private boolean browserOpen;
        private String browserUrl;
        private int pointerX = SCREEN_WIDTH / 2;
        private int pointerY = SCREEN_HEIGHT / 2;
        private int clicks;

        Tv(String info, TreeMap<Integer, String> channels) throws IOException {
            this.channels = channels;
            currentChannel = channels.isEmpty() ? 0 : channels.firstKey();
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            this.info = info + ";port=" + server.getLocalPort();
            Thread thread = new Thread(this::accept, "tv-stub-link");
            thread.setDaemon(true);
            thread.start();
        }

        public String getInfo() {
            return info;
        }

        public int getCommandPort() {
            return server.getLocalPort();
        }

        /** Every command line received, in order. */
        public List<String> getLog() {
            return log;
        }

        public List<String> getKeys() {
            return keys;
        }

        public synchronized TreeMap<Integer, String> getChannels() {
            return new TreeMap<>(channels);
        }

        public synchronized int getCurrentChannel() {
            return currentChannel;
        }

        /** A TV.TVState name: DEFAULT or PORTAL. */
        public synchronized String getState() {
            return state;
        }

        public synchronized boolean isBrowserOpen() {
            return browserOpen;
        }

        public synchronized String getBrowserUrl() {
            return browserUrl;
        }

        public synchronized int getPointerX() {
            return pointerX;
        }

        public synchronized int getPointerY() {
            return pointerY;
        }

        public synchronized int getClicks() {
            return clicks;
        }

        public void stop() {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            for (Writer link : links) {
                try {
                    link.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        /** A key pressed on the TV's own remote (or received as KEY). */
        public synchronized void press(String key) {
            keys.add(key);
            if (key.equals("BUTTON_HOME")) {
                setBrowser(false, browserUrl);
                setState("PORTAL");
            } else if (key.equals("BUTTON_EXIT") || key.equals("BUTTON_BACK")) {
                setBrowser(false, browserUrl);
                setState("DEFAULT");
            } else if (key.equals("BUTTON_PROG_UP") || key.equals("BUTTON_PROG_DOWN")) {
                Integer next = key.equals("BUTTON_PROG_UP") ? channels.higherKey(currentChannel) : channels.lowerKey(currentChannel);
                if (next != null) {
                    currentChannel = next;
                }
            }
        }

        private void accept() {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread thread = new Thread(() -> serve(socket), "tv-stub-client");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                Writer link = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                synchronized (this) {
                    links.add(link);
                    write(link, "tv_state:" + state);
                    write(link, "open_browser_status:" + (browserOpen ? 1 : 0));
                    write(link, "tv_portal_status:" + (state.equals("PORTAL") ? 1 : 0));
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    log.add(line);
                    if (echo) {
                        System.out.println("TV " + getCommandPort() + " <- " + line.replace('\t', ' '));
                    }
                    String answer = handle(line.split("\t", -1));
                    if (answer != null) {
                        synchronized (this) {
                            write(link, answer);
                        }
                    }
                }
                links.remove(link);
            } catch (IOException e) {
                // the app closed the link
            }
        }

        private synchronized String handle(String[] command) {
            try {
                switch (command[0]) {
                    case "KEY":
                        press(command[1]);
                        return null;
                    case "SET_CHANNEL":
                        int number = Integer.parseInt(command[1].trim());
                        if (channels.containsKey(number)) {
                            currentChannel = number;
                            setState("DEFAULT");
                        }
                        return null;
                    case "TOUCH":
                        if (command[3].equals("0")) {
                            pointerX = Math.max(0, Math.min(SCREEN_WIDTH - 1, pointerX + Integer.parseInt(command[1])));
                            pointerY = Math.max(0, Math.min(SCREEN_HEIGHT - 1, pointerY + Integer.parseInt(command[2])));
                        }
                        return null;
                    case "TOUCH_OK":
                        if (command[1].equals("1")) {
                            clicks++;
                        }
                        return null;
                    case "SET_BROWSER_URL":
                        if (browserOpen) {
                            return "9876543";
                        }
                        setBrowser(true, command[1]);
                        return "9876549";
                    case "CHANGE_CHANNEL_INFO":
                        return changeChannelInfo(Integer.parseInt(command[1]), Integer.parseInt(command[3]), command[4]);
                    case "GET_CHANNEL_LIST":
                        StringBuilder list = new StringBuilder("<channel_list>");
                        channels.forEach((no, name) -> list.append("<channel no='").append(no).append("' name='")
                                .append(name.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;"))
                                .append("'/>"));
                        return list.append("</channel_list>").toString();
                    default:
                        return null;
                }
            } catch (RuntimeException e) {
                // a malformed command is ignored, like an unknown one
                return null;
            }
        }

        /** Moves the channel to the new number; the channels in between shift by one. */
        private String changeChannelInfo(int oldNumber, int newNumber, String newName) {
            if (!channels.containsKey(oldNumber)) {
                return "<channel_information_is_changed='0'/>";
            }
            List<Integer> numbers = new ArrayList<>(channels.keySet());
            List<String> names = new ArrayList<>(channels.values());
            names.remove(numbers.indexOf(oldNumber));
            int to = 0;
            while (to < numbers.size() - 1 && numbers.get(to) < newNumber) {
                to++;
            }
            names.add(to, newName);
            channels.clear();
            for (int i = 0; i < numbers.size(); i++) {
                channels.put(numbers.get(i), names.get(i));
            }
            push("<channel_list_changed/>");
            return "<channel_information_is_changed='2'/>";
        }

        private void setBrowser(boolean open, String url) {
            browserUrl = url;
            if (browserOpen != open) {
                browserOpen = open;
                push("open_browser_status:" + (open ? 1 : 0));
            }
        }

        private void setState(String newState) {
            if (!state.equals(newState)) {
                boolean portalChanged = state.equals("PORTAL") || newState.equals("PORTAL");
                state = newState;
                push("tv_state:" + newState);
                if (portalChanged) {
                    push("tv_portal_status:" + (newState.equals("PORTAL") ? 1 : 0));
                }
            }
        }

        private void push(String status) {
            for (Writer link : links) {
                write(link, status);
            }
        }

        private void write(Writer link, String line) {
            try {
                link.write(line + "\n");
                link.flush();
            } catch (IOException e) {
                links.remove(link);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        echo = true;
        TvStub stub = new TvStub(args.length > 0 ? Integer.parseInt(args[0]) : 56789, new File("stubs/data"));
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        for (int i = 1; i <= count; i++) {
            System.out.println("TV " + stub.addTv(defaultInfo(i)).getInfo());
        }
        System.out.println("TV discovery on 127.0.0.1:" + stub.getDiscoveryPort());
        Thread.currentThread().join();
    }
}
