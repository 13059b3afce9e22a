package app.net;

import java.util.Map;

/**
 * Report rates in percent: one per result code, and the default for the other codes.
 */
public final class SamplingRule {
    /**
     * Null until set; a rate above 127 does not fit a Byte.
     */
    public Map<Integer, Byte> rates;
    public int defaultRate = 100;
}
