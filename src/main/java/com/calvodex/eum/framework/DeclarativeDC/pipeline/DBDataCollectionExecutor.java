package com.calvodex.eum.framework.DeclarativeDC.pipeline;

import com.calvodex.eum.framework.DeclarativeDC.database.DirectDBConnection;
import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.DataCollectionExecutor;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DatabaseDCContext;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Represents Db's form of execution.
 */
public class DBDataCollectionExecutor extends DataCollectionExecutor {

    /**
     * @param context the per-round context
     * @throws ParserConfigurationException if the spec files cannot be parsed
     * @throws IOException                  if the spec files cannot be read
     * @throws SAXException                 if the spec schema cannot be loaded
     */
    public DBDataCollectionExecutor(DataCollectionContext context) throws ParserConfigurationException, IOException, SAXException {
        super(context);
    }

    /**
     * Opens and stores the JDBC connection INTO THE CONTEXT, built from the {@code processedDCParams}. A connection
     * failure is logged then rethrown.
     *
     * @param dataCollectionContext - the per-round context; the connection is saved here and read by the SQL steps
     * @throws SQLException if the connection to the target database cannot be established
     */
    @Override
    public void establishDCConnection(DataCollectionContext dataCollectionContext) throws SQLException {
        // If getConnection throws, setConnection is never called and the context keeps its
        // previous value.
        try {
            ((DatabaseDCContext) dataCollectionContext).setConnection(DirectDBConnection.getConnection(dataCollectionContext.getProcessedDCParams()));
        } catch (SQLException exception) {
            // The target is logged through describeTarget rather than the raw params, with
            // SQLState and error code kept for diagnosis.
            DCLog.log(this.getClass().getSimpleName(), dataCollectionContext, "could not connect to " + DirectDBConnection.describeTarget(dataCollectionContext.getProcessedDCParams()) + ", SQLState [" + exception.getSQLState() + "], error code [" + exception.getErrorCode() + "] : " + exception.getMessage());
            // The same exception is rethrown, so callers still see the original SQLState and error
            // code.
            throw exception;
        }
    }

    /**
     * Closes and clears the connection. Null-safe. The connection is nulled in a {@code finally} so a close failure
     * still clears it. A close failure is logged and not rethrown.
     *
     * @param dataCollectionContext - the per-round context to release
     */
    @Override
    public void closeDCConnection(DataCollectionContext dataCollectionContext) {
        // Returns early when establishing failed or the connection was already closed, so calling
        // this twice is harmless.
        if (((DatabaseDCContext) dataCollectionContext).getConnection() == null) {
            return;
        }

        // The finally block nulls the connection even when close throws, so a second call takes
        // the early return.
        try {
            ((DatabaseDCContext) dataCollectionContext).getConnection().close();
        } catch (SQLException exception) {
            // Logged and not rethrown, so a failed close does not propagate out of cleanup.
            DCLog.log(this.getClass().getSimpleName(), dataCollectionContext, "failed to close the connection, SQLState [" + exception.getSQLState() + "] : " + exception.getMessage());
        } finally {
            ((DatabaseDCContext) dataCollectionContext).setConnection(null);
        }
    }


}
