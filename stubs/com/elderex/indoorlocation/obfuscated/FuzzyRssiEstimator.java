// Stand-in for the SDK's fuzzy RSSI-to-weight engine (rule base not rebuilt): the weight rises
// linearly from 0 at -100 dBm to 1 at -35 dBm.
package com.elderex.indoorlocation.obfuscated;

public class FuzzyRssiEstimator {
    public static final Input rssiInput = new Input();
    public static final Output weightOutput = new Output();
    public static final Engine engine = new Engine();

    public static class Input {
        double value;

        public void setInputValue(double value) {
            this.value = value;
        }
    }

    public static class Output {
        double value = Double.NaN;

        public double defuzzify() {
            return value;
        }

        public double getMaximum() {
            return 1.0;
        }
    }

    public static class Engine {
        public void process() {
            weightOutput.value = Math.max(0, Math.min(1, (rssiInput.value + 100) / 65.0));
        }
    }
}
