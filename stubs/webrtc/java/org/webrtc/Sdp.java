// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parts of an SDP text that the stand-in engine negotiates with. */
final class Sdp {
    static final class Section {
        String kind;
        int port;
        String proto;
        final List<String> formats = new ArrayList<>();
        String mid;
        String direction = "sendrecv";
        String msidStream;
        String msidTrack;
        final Map<String, String> rtpmap = new LinkedHashMap<>();
        final Map<String, String> fmtp = new LinkedHashMap<>();
        String ufrag;
        String pwd;
        String fingerprint;
        String setup;

        boolean rejected() { return port == 0; }

        boolean peerSends() { return !rejected() && (direction.equals("sendrecv") || direction.equals("sendonly")); }

        boolean peerReceives() { return !rejected() && (direction.equals("sendrecv") || direction.equals("recvonly")); }
    }

    String ufrag;
    String pwd;
    String fingerprint;
    final List<Section> sections = new ArrayList<>();

    String ufrag(Section s) { return s.ufrag != null ? s.ufrag : ufrag; }

    String pwd(Section s) { return s.pwd != null ? s.pwd : pwd; }

    String fingerprint(Section s) { return s.fingerprint != null ? s.fingerprint : fingerprint; }

    /** Parses the text; throws IllegalArgumentException with the reason when it is not usable SDP. */
    static Sdp parse(String text) {
        if (text == null || !text.startsWith("v=0")) throw new IllegalArgumentException("SDP does not start with v=0");
        Sdp sdp = new Sdp();
        Section current = null;
        boolean origin = false;
        for (String raw : text.split("\n")) {
            String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            if (line.isEmpty()) continue;
            if (line.length() < 2 || line.charAt(1) != '=') throw new IllegalArgumentException("Invalid SDP line: " + line);
            char key = line.charAt(0);
            String value = line.substring(2);
            if (key == 'o') {
                origin = true;
            } else if (key == 'm') {
                String[] parts = value.split(" ");
                if (parts.length < 3) throw new IllegalArgumentException("Invalid m= line: " + line);
                current = new Section();
                current.kind = parts[0];
                try {
                    current.port = Integer.parseInt(parts[1].split("/")[0]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port in m= line: " + line);
                }
                current.proto = parts[2];
                for (int i = 3; i < parts.length; i++) current.formats.add(parts[i]);
                sdp.sections.add(current);
            } else if (key == 'a') {
                int colon = value.indexOf(':');
                String name = colon < 0 ? value : value.substring(0, colon);
                String arg = colon < 0 ? "" : value.substring(colon + 1);
                switch (name) {
                    case "ice-ufrag":
                        if (current == null) sdp.ufrag = arg; else current.ufrag = arg;
                        break;
                    case "ice-pwd":
                        if (current == null) sdp.pwd = arg; else current.pwd = arg;
                        break;
                    case "fingerprint":
                        if (current == null) sdp.fingerprint = arg; else current.fingerprint = arg;
                        break;
                    default:
                        if (current != null) parseMediaAttribute(current, name, arg);
                        break;
                }
            }
        }
        if (!origin) throw new IllegalArgumentException("SDP has no o= line");
        return sdp;
    }

    private static void parseMediaAttribute(Section s, String name, String arg) {
        switch (name) {
            case "mid": s.mid = arg; break;
            case "sendrecv": case "sendonly": case "recvonly": case "inactive": s.direction = name; break;
            case "setup": s.setup = arg; break;
            case "msid": {
                String[] parts = arg.split(" ");
                s.msidStream = parts[0];
                s.msidTrack = parts.length > 1 ? parts[1] : null;
                break;
            }
            case "rtpmap": {
                int space = arg.indexOf(' ');
                if (space > 0) s.rtpmap.put(arg.substring(0, space), arg.substring(space + 1));
                break;
            }
            case "fmtp": {
                int space = arg.indexOf(' ');
                if (space > 0) s.fmtp.put(arg.substring(0, space), arg.substring(space + 1));
                break;
            }
            default:
                break;
        }
    }
}
