/*
 * Seeds two accounts in the cams MariaDB database, starts Tomcat from the tomcat directory, then
 * signs in over HTTP Basic authentication and checks both the response code and the rows the
 * sign-in left in ExternalUser and LoginState. The static connection and Catalina instance are
 * shared by every test, so start must run before any test and stop after all of them.
 */
package edu.mit.touchstone.cams.login;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Catalina;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  Signs in through Tomcat, with the realm as conf/server.xml joins it, against the cams database
 */
public class CamsDataSourceRealmTest
{

  private static Connection db;

  private static Catalina catalina;

  private static final String FAILURES = "SELECT numFailedAttempts FROM ExternalUser WHERE emailAddress = ?";

  @BeforeClass
  public static void start () throws Exception
  {
    db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/cams", "cams", "cams");
    update("DELETE FROM ExternalUser WHERE emailAddress LIKE ?", "%@realm.test");
    addAccount("ann@realm.test", false);
    addAccount("bob@realm.test", true);
    // Catalina takes its configuration, including conf/server.xml, from catalina.base, so this
    // must be set before the instance is created and started.
    System.setProperty("catalina.base", new File("tomcat").getAbsolutePath());
    catalina = new Catalina();
    catalina.start();
  }

  @AfterClass
  public static void stop () throws Exception
  {
    catalina.stop();
    db.close();
  }

  private static void addAccount (String email, boolean deactivated) throws Exception
  {
    // The email doubles as the salt, and MariaDB hashes salt then password, so the realm must
    // compare SHA1 of that concatenation.
    update("INSERT INTO Password (encryptedPassword, salt) VALUES (SHA1(CONCAT(?, ?)), ?)", email, "secret", email);
    update("INSERT INTO LoginState () VALUES ()");
    // LAST_INSERT_ID() still holds the LoginState id because the subquery inserts nothing, while
    // MAX(id) takes the newest Password row.
    update("INSERT INTO ExternalUser (emailAddress, deactivated, password_id, loginstateId)"
        + " VALUES (?, ?, (SELECT MAX(id) FROM Password), LAST_INSERT_ID())", email, deactivated);
  }

  private static void update (String sql, Object... values) throws Exception
  {
    PreparedStatement stmt = db.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      // JDBC parameters are 1-based, so values[0] binds to the first placeholder.
      stmt.setObject(i + 1, values[i]);
    }
    stmt.executeUpdate();
  }

  private static String query (String sql, String email) throws Exception
  {
    PreparedStatement stmt = db.prepareStatement(sql);
    stmt.setString(1, email);
    ResultSet rs = stmt.executeQuery();
    // Gives the first column of the first row, or null when no row matches.
    return rs.next() ? rs.getString(1) : null;
  }

  private static int signIn (String email, String password) throws Exception
  {
    HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/index.html").openConnection();
    String token = Base64.getEncoder().encodeToString((email + ":" + password).getBytes("UTF-8"));
    http.setRequestProperty("Authorization", "Basic " + token);
    // Sends the request; a 401 comes back as a code here rather than an exception.
    return http.getResponseCode();
  }

  @Test
  public void rightPasswordSignsInAndWritesLoginState () throws Exception
  {
    // The mixed-case address must still match the lower-case row.
    assertEquals(200, signIn("Ann@Realm.Test", "secret"));
    assertEquals("Password", query("SELECT loginMechanism FROM LoginState, ExternalUser WHERE LoginState.id = loginstateId"
        + " AND lastLogon IS NOT NULL AND emailAddress = ?", "ann@realm.test"));
  }

  @Test
  public void wrongPasswordCountsAFailure () throws Exception
  {
    // The count is read first because no test resets it and test order is not fixed.
    int before = Integer.parseInt(query(FAILURES, "ann@realm.test"));
    assertEquals(401, signIn("ann@realm.test", "wrong"));
    assertEquals(String.valueOf(before + 1), query(FAILURES + " AND lastFailedOn IS NOT NULL", "ann@realm.test"));
  }

  @Test
  public void deactivatedAndUnknownAccountsAreRefused () throws Exception
  {
    assertEquals(401, signIn("bob@realm.test", "secret"));
    assertEquals(401, signIn("nobody@realm.test", "secret"));
    assertEquals("0", query(FAILURES, "bob@realm.test"));
  }
}
