// Stand-in for the voucher-building engine (not rebuilt here): the build's log.
package kd.fi.ai.mservice.builder.logger;

public class BuildVchLogger {
    private final String name;

    public BuildVchLogger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
