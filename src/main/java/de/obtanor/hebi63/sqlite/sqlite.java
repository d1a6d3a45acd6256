package de.obtanor.hebi63.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * sqlite class
 *
 * opens connections to SQLite database files (e.g. the GSAK database) through sqlite-jdbc
 */
public class sqlite {

    /**
     * opens a connection to the SQLite database file at the given path
     *
     * @param dbFile   the path of the SQLite database file
     * @return         the opened connection
     * @throws SQLException
     */
    public Connection getConn(final String dbFile) throws SQLException {
        // The path goes into the URL unchanged; like SQLite itself, sqlite-jdbc creates an empty
        // database where no file exists.
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile);
    }
}
