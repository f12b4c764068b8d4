// Stand-in for the voucher-building engine (not rebuilt here): the build's report.
package kd.fi.ai.mservice.builder.reporter;

public class BuildVchReporter {
}
