package oracle.dbtools.extension.rcv.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;

/**
 * Look-ups on a protected database.
 */
public class DatabaseUtils {

    /** The first column of the first row, or null when there is no row. */
    public static String queryForString(Connection conn, String sql) {
        try (PreparedStatement statement = conn.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getString(1) : null;
        } catch (SQLException e) {
            throw new FleetAgentInternalException(RcvMessages.format("DB_QUERY_ERROR", sql, e.getMessage()), e);
        }
    }
}
