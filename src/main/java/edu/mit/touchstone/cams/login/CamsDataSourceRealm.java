/*
 * Authenticates logins for a Tomcat DataSourceRealm against an account database. authenticate
 * lower-cases the username, reads the stored password hash and salt, and checks the credentials
 * with SHA1DigestUtil. On a match it records the success and returns a GenericPrincipal holding
 * the fixed role list from getRoles; on a mismatch it records the failure and returns null. All
 * three SQL strings are built in start(), so start must run before any authentication, or the
 * statements are prepared from null.
 */
package edu.mit.touchstone.cams.login;

import edu.mit.touchstone.cams.helper.SHA1DigestUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.DataSourceRealm;
import org.apache.catalina.realm.GenericPrincipal;

/**
 *  SSO DB Realm
 */
public class CamsDataSourceRealm extends DataSourceRealm

{

  protected String saltCol = "salt";

  /**
   * SELECT that returns the hash in column 1 and the salt in column 2 for a single email-address
   * parameter; set in start().
   */
  private String preparedCredentials = null;

  /**
   * UPDATE statements for the login outcome, each bound to the username as their only parameter;
   * set in start().
   */
  private String preparedSuccess = null;

  private String preparedFailure = null;

  public String getSaltCol ()
  {
    return saltCol;
  }

  public void setSaltCol (String saltCol)
  {
    this.containerLog.info("settin saltCol to " + saltCol);
    this.saltCol = saltCol;
  }

  /**
   * Return the Principal associated with the specified username and
   * credentials, if there is one; otherwise return <code>null</code>.
   *
   * @param username Username of the Principal to look up
   * @param credentials Password or other credentials to use in
   *  authenticating this username
   */
  protected Principal authenticate (Connection dbConnection, String username, String credentials)
      throws SQLException
  {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    String encryptedPassword = null;
    String salt = null;
    username = username.toLowerCase();

    try {
      stmt = this.prepareStatementByUsername(dbConnection, this.preparedCredentials, username);
      rs = stmt.executeQuery();
      // Only the first matching row is read; with no row, both values stay null and the null check
      // below returns null.
      if (rs.next()) {
        encryptedPassword = rs.getString(1);
        salt = rs.getString(2);
      }
    } catch (SQLException e) {
      containerLog.error("Exception retrieving credentials for " + username, e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        containerLog.error("Exception retrieving credentials for " + username, e);
      }
    }
    // A missing account or a missing salt returns null without touching the failure counter.
    if (encryptedPassword == null || salt == null) {
      return null;
    }
    if (this.containerLog.isTraceEnabled()) {
      this.containerLog
          .trace("retrieved encryptedPassword and salt for user " + username);
    }

    boolean validated = false;
    try {
      // Any exception from the hash check is treated as a failed login; the failure is not
      // recorded.
      validated = (new SHA1DigestUtil()).checkPasswordHash(credentials, encryptedPassword, salt);
    } catch (Exception e) {
      containerLog.error("Exception checking password hash", e);
      return null;
    }
    if (validated) {
      containerLog.info("Successful password authentication by user " + username);
      // The success is recorded before the roles are read; the principal keeps the original
      // credentials string.
      setSuccess(dbConnection, username);
      ArrayList<String> list = getRoles(dbConnection, username);
      return new GenericPrincipal(this, username, credentials, list);
    }
    containerLog.warn("Password authentication FAILURE by user " + username);
    setFailure(dbConnection, username);
    return null;
  }

  /**
   * Ignores both arguments and returns a new one-element list on every call.
   */
  protected ArrayList<String> getRoles (Connection dbConnection, String username)
  {
    // we only deal with "person" roles at this point.

    return new ArrayList<String>(Arrays.asList("person"));
  }

  protected void setSuccess (Connection dbConnection, String username)
  {
    int count = updateLoginState(dbConnection, this.preparedSuccess, username);
    // A count other than 1 is only logged, for example 0 when the update threw or no active
    // account matched.
    if (count != 1) {
      containerLog.warn("Updated " + count + " rows setting success for " + username);
    }
  }

  protected void setFailure (Connection dbConnection, String username)
  {
    int count = updateLoginState(dbConnection, this.preparedFailure, username);
    if (count != 1) {
      containerLog.warn("Updated " + count + " rows setting failure for " + username);
    }
  }

  /**
   * Returns the number of rows updated, or 0 when preparing or executing throws, because the
   * exception is logged and swallowed.
   */
  protected int updateLoginState (Connection dbConnection, String sql, String username)
  {
    PreparedStatement stmt = null;
    int count = 0;
    try {
      stmt = this.prepareStatementByUsername(dbConnection, sql, username);
      count = stmt.executeUpdate();
    } catch (SQLException e) {
      containerLog.error("SQL exception updating state", e);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        containerLog.error("SQL exception closing in updating state", e);
      }
    }
    return count;
  }

  /**
   * Binds the username to parameter 1; each SQL string built in start has exactly one placeholder.
   * The caller must close the returned statement.
   */
  private PreparedStatement prepareStatementByUsername (Connection dbConnection, String sql, String username)
      throws SQLException
  {
    PreparedStatement stmt = dbConnection.prepareStatement(sql);
    stmt.setString(1, username);
    return stmt;
  }

  @Override
  public void start () throws LifecycleException
  {
    // The base realm lifecycle runs first; the SQL strings are assigned only if it does not throw.
    super.start();
    StringBuffer temp = new StringBuffer("SELECT ");
    // Joins each account to its password row and skips deleted or deactivated accounts.
    temp.append("t1.encryptedPassword, t1.salt from Password t1, ExternalUser t2 where t2.emailAddress = ? and ");
    temp.append("!t2.deleted and !t2.deactivated and t1.id = t2.password_id");
    this.preparedCredentials = temp.toString();

    temp = new StringBuffer("UPDATE ");
    // Stamps the login time and mechanism on the LoginState row linked through loginstateId.
    temp.append("LoginState, ExternalUser");
    temp.append(" SET LoginState.lastLogon = CURRENT_TIMESTAMP, ");
    temp.append("LoginState.loginMechanism = 'Password' ");
    temp.append(" WHERE ExternalUser.emailAddress = ?");
    temp.append(" AND LoginState.id = ExternalUser.loginstateId");
    temp.append(" AND !ExternalUser.deleted");
    temp.append(" AND !ExternalUser.deactivated");
    this.preparedSuccess = temp.toString();

    temp = new StringBuffer("UPDATE ");
    // Stamps the failure time and adds one to the account's failed-attempt count.
    temp.append("ExternalUser");
    temp.append(" SET lastFailedOn = CURRENT_TIMESTAMP, ");
    temp.append("numFailedAttempts = numFailedAttempts + 1 ");
    temp.append(" WHERE ");
    temp.append("emailAddress");
    temp.append(" = ?");
    temp.append(" AND !deleted");
    temp.append(" AND !deactivated");
    this.preparedFailure = temp.toString();
  }
}
