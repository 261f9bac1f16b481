// Replacement for the MySQL helper class that Bukkit plug-ins ship (not its original code): it opens a real
// JDBC connection through MariaDB's driver, which also speaks to MySQL servers.
package com.huskehhh.mysql.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MySQL {
	private final String url;
	private final String user;
	private final String password;

	public MySQL(String hostname, String port, String database, String username, String password) {
		this.url = "jdbc:mariadb://" + hostname + ":" + port + "/" + database;
		this.user = username;
		this.password = password;
	}

	public Connection openConnection() throws SQLException, ClassNotFoundException {
		Class.forName("org.mariadb.jdbc.Driver");
		return DriverManager.getConnection(url, user, password);
	}
}
