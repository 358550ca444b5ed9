package cl.welderel.admcmr.data;

import cl.welderel.admcmr.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ADMGFRSACrypt
{

	/**
	 * Reads VALOR of the CONFIG_PARAM row named nombre, from the database given by the system
	 * properties admcmr.db.url, admcmr.db.user and admcmr.db.password. The caller puts the JDBC
	 * driver on the classpath. Throws when no row has that name.
	 */
	public static String getConfigParam(String nombre) throws Exception
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			con = DriverManager.getConnection(System.getProperty("admcmr.db.url"), System.getProperty("admcmr.db.user"), System.getProperty("admcmr.db.password"));
			// nombre is bound as a parameter, so it is never parsed as SQL.
			ps = con.prepareStatement("SELECT VALOR FROM CONFIG_PARAM WHERE NOMBRE = ?");
			ps.setString(1, nombre);
			rs = ps.executeQuery();
			// A missing row throws with the parameter name in the message.
			if (!rs.next())
			{
				throw new Exception(new StringBuffer().append("getConfigParam: no existe el parametro ").append(nombre).toString());
			}
			return rs.getString("VALOR");
		}
		finally
		{
			// Closes in reverse order of opening; a close failure is only logged, so it never
			// replaces the returned value or the query's exception.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (ps != null)
				{
					ps.close();
				}
				if (con != null)
				{
					con.close();
				}
			}
			catch (SQLException e)
			{
				Log.error(new StringBuffer().append("getConfigParam: ").append(e.getMessage()).toString());
			}
		}
	}

}
