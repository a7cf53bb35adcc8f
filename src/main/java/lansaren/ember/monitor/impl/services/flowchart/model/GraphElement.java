/*
 * Common JSON serializer for nodes and connections. appendTo wraps the subclass body, then the
 * notices, then the metrics in braces, and toString returns that text from a new builder on each
 * call.
 */
package lansaren.ember.monitor.impl.services.flowchart.model;

import lansaren.anvil.util.AsciiStringBuilder;

abstract class GraphElement {
    protected double getNormalVolume() {
        return 0;
    }

    protected double getWarningVolume() {
        return 0;
    }

    protected double getDangerVolume() {
        return 0;
    }

    public final void appendTo(AsciiStringBuilder sb) {
        sb.append('{');
        appendBody(sb);
        appendNotices(sb);
        appendMetrics(sb);
        sb.append('}');
    }

    protected abstract void appendBody(AsciiStringBuilder sb);

    protected void appendMetrics(AsciiStringBuilder sb) {
        double normal = getNormalVolume();
        double warn = getWarningVolume();
        double danger = getDangerVolume();
        // The block appears only when the three volumes sum to more than zero. Volumes of 5, 0 and
        // 0 write it, while all zeros, which is the default for every getter here, leave out the
        // metrics key.
        if (normal + warn + danger > 0.) {
            sb.append(", \"metrics\": {");
            sb.append("\"normal\": ").append(normal).append(", ");
            sb.append("\"warning\": ").append(warn).append(", ");
            sb.append("\"danger\": ").append(danger);
            sb.append('}');
        }
    }

    protected void appendNotices(AsciiStringBuilder sb) {
    }

    @Override
    public String toString() {
        final AsciiStringBuilder sb = new AsciiStringBuilder();
        appendTo(sb);
        return sb.toString();
    }
}
