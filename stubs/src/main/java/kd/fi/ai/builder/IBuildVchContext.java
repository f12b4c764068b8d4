// Stand-in for the voucher-building engine (not rebuilt here): the context of one build (its books, logger and reporter).
package kd.fi.ai.builder;

import java.util.Map;

import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

public interface IBuildVchContext {
    void setLogger(BuildVchLogger logger);

    BuildVchLogger getLogger();

    void setReporter(BuildVchReporter reporter);

    BuildVchReporter getReporter();

    void setBooks(Map<Long, AcctBookInfo> books);

    Map<Long, AcctBookInfo> getBooks();
}
