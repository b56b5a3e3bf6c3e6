// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

/** Legacy stats: a report of a type (e.g. "VideoBwe") holding name/value strings. */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() { return "[" + name + ": " + value + "]"; }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("id: " + id + ", type: " + type + ", timestamp: " + timestamp + ", values: ");
        for (Value value : values) builder.append(value).append(", ");
        return builder.toString();
    }
}
