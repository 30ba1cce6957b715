/*
 * Runs the web app from src/main/webapp in embedded Jetty on a free port, with GreenMail serving
 * SMTP and POP3 on its test ports, and drives it over HTTP as a browser would. Before each test
 * the mailboxes are emptied and the servlet is restarted on a temporary copy of the shared
 * configuration, so a test that appends or replaces settings leaves nothing behind. Letters go
 * straight into a mailbox, pages are read as UTF-8, and results are checked in the HTML and in
 * GreenMail's mailboxes.
 */
package com.lanbetra.webpop;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* What a user does with the servlet, through the web app as web.xml deploys it in Jetty,
   against GreenMail on the ports of WEB-INF/webpop.cfg */
class WebPopServletTest {

   static final String CFG_FILE = "src/main/webapp/WEB-INF/webpop.cfg";
   /**
    * SMTP_POP3 starts both servers; the configuration file must name the same ports, as
    * sendsToToAndCc shows with PORT1=3025.
    */
   static GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
   static Server server;
   static WebAppContext webapp;
   static String url;
   static String cfg;

   /**
    * A multipart letter with a preamble, a base64 HTML part holding script tags and an event
    * attribute, and a base64 attachment of all 256 byte values whose file name holds markup.
    */
   static final String ATTACHED = "From: Bob <bob@localhost>\r\nSubject: With file\r\n"
      + "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\npreamble\r\n--XX\r\n"
      + "Content-Type: text/html\r\nContent-Transfer-Encoding: base64\r\n\r\n"
      + Base64.getMimeEncoder().encodeToString("<b>Hi</b><script>alert(1)</script><script src=\"x.js\"></script><img src=x onerror=alert(2)>".getBytes()) + "\r\n--XX\r\n"
      + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
      + "Content-Disposition: attachment; filename=\"<b>bytes</b>.bin\"\r\n\r\n"
      + Base64.getMimeEncoder().encodeToString(allBytes()) + "\r\n--XX--\r\n";

   @BeforeAll
   static void start() throws Exception {
      // The work directory must exist, since a missing one makes the servlet report it; the logout
      // test looks for letter files below it.
      new File("/tmp/webpop").mkdirs();
      cfg = Files.readString(Path.of(CFG_FILE));
      greenMail.start();
      greenMail.setUser("alice@localhost", "alice", "secret");
      greenMail.setUser("bob@localhost", "bob", "secret");
      // Port 0 lets the system pick a free port, which is read back from the connector to build
      // the base address.
      server = new Server(0);
      webapp = new WebAppContext("src/main/webapp", "/");
      server.setHandler(webapp);
      server.start();
      url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/webpop";
   }

   @AfterAll
   static void stop() throws Exception {
      server.stop();
      greenMail.stop();
   }

   @BeforeEach
   void fresh() throws Exception {
      greenMail.purgeEmailFromAllMailboxes();
      configure(cfg);
   }

   /* Starts the servlet anew with the given configuration */
   static void configure(String text) throws Exception {
      // Stopping the holder, changing its config init parameter and starting it again makes the
      // servlet start over on the new file.
      Path file = Files.createTempFile("webpop", ".cfg");
      Files.writeString(file, text);
      ServletHolder holder = webapp.getServletHandler().getServlet("webpop");
      holder.stop();
      holder.setInitParameter("config", file.toString());
      holder.start();
   }

   /**
    * Every byte value, CR, LF, the dot and high bytes included, so any change on the way shows up.
    */
   static byte[] allBytes() {
      byte[] b = new byte[256];
      for (int i = 0; i < 256; i++) b[i] = (byte) i;
      return b;
   }

   static void deliver(String letter) throws Exception {
      // Delivered straight into the mailbox, with no SMTP on the way.
      greenMail.getUserManager().getUser("alice").deliver(GreenMailUtil.newMimeMessage(letter));
   }

   static void deliver(int n) throws Exception {
      for (int i = 1; i <= n; i++) deliver("From: bob@localhost\r\nSubject: Letter " + i + "\r\n\r\nText " + i + "\r\n");
   }

   static MimeMessage[] inbox(String email) {
      return greenMail.findReceivedMessages(u -> u.getEmail().equals(email), m -> true).toArray(MimeMessage[]::new);
   }

   static byte[] send(String query, String type, String body) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + (query == null ? "" : "?" + query)));
      // ISO-8859-1 turns each character into one byte, so a body built from allBytes uploads all
      // 256 values unchanged.
      if (body != null) request.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body, ISO_8859_1));
      return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
   }

   static String page(String query) throws Exception {
      return new String(send(query, null, null), UTF_8);
   }

   static String post(String query, String form) throws Exception {
      return new String(send(query, "application/x-www-form-urlencoded", form), UTF_8);
   }

   static String login() throws Exception {
      // A right password gives a page whose a2 number later requests pass back; it also names the
      // letter directory, as logoutDropsSessionAndFiles shows.
      Matcher m = Pattern.compile("a2=(\\d+)").matcher(post(null, "usr=alice&pwd=secret"));
      assertTrue(m.find());
      return m.group(1);
   }

   static void assertOnlyLetter2Left() throws Exception {
      MimeMessage[] left = inbox("alice@localhost");
      assertEquals(1, left.length);
      assertEquals("Letter 2", left[0].getSubject());
   }

   static void assertLoginForm(String page) {
      assertTrue(page.contains("name=\"usr\"") && page.contains("name=\"pwd\""), page);
      // A missing Messages: count tells the login form apart from the list page.
      assertFalse(page.contains("Messages:"));
   }

   // The login page and the configuration check

   @Test
   void loginPage() throws Exception {
      assertLoginForm(page(null));
      // The a1=a3 request, sent with no session, must give the same form.
      assertLoginForm(page("a1=a3"));
   }

   @Test
   void loginAndBannerFilesFromConfig() throws Exception {
      Path banner = Files.writeString(Files.createTempFile("head", ".html"), "<i>Our banner</i>");
      // The configured HEAD file appears above the login fields, and a LOGIN file replaces the
      // whole page.
      configure(cfg + "HEAD=" + banner + "\n");
      String page = page(null);
      assertTrue(page.indexOf("Our banner") < page.indexOf("name=\"usr\""), page);
      Path login = Files.writeString(Files.createTempFile("login", ".html"), "<p>Own login page</p>");
      configure(cfg + "LOGIN=" + login + "\n");
      assertEquals("<p>Own login page</p>", page(null).trim());
   }

   @Test
   void configurationCheck() throws Exception {
      configure(cfg + "DIR=/no/such/directory\n");
      assertTrue(page(null).contains("Can not read work directory"));
      // With no MAILHOST left in the file, logging in must report that no mail host was found.
      configure(cfg.replace("MAILHOST", "#"));
      assertTrue(post(null, "usr=alice&pwd=secret").contains("Can not detect mailhost"));
   }

   // The reading side

   @Test
   void loginListsNewestFirst() throws Exception {
      deliver(2);
      // Header values holding markup must be shown escaped.
      deliver("From: <b>Bob</b>\r\nDate: <i>Monday</i>\r\nSubject: <u>Hi</u>\r\n\r\nText\r\n");
      String page = post(null, "usr=alice&pwd=secret");
      assertTrue(page.contains("Messages:3"));
      for (String header : new String[] {"&lt;b&gt;Bob&lt;/b&gt;", "&lt;i&gt;Monday&lt;/i&gt;", "&lt;u&gt;Hi&lt;/u&gt;"}) {
         assertTrue(page.contains(header), header);
      }
      assertTrue(page.indexOf("Letter 2") < page.indexOf("Letter 1"));
      // A short letter rounds up to 1K, as Letter.getSize counts it.
      assertTrue(page.contains(">1K</a>"));
      assertLoginForm(post(null, "usr=alice&pwd=wrong"));
   }

   @Test
   void pagesThroughTheList() throws Exception {
      configure(cfg + "PAGE=2\n");
      deliver(3);
      String id = login();
      // With PAGE=2 and three letters, the a34=3 page holds letters 3 and 2 and links to a34=1 as
      // Next; that page holds letter 1 and links back to a34=3.
      String first = page("a1=a30&a2=" + id + "&a34=3");
      assertTrue(first.contains("Letter 3") && first.contains("Letter 2") && !first.contains("Letter 1"));
      assertTrue(first.contains("a1=a30&a2=" + id + "&a34=1\">Next"));
      String second = page("a1=a30&a2=" + id + "&a34=1");
      assertTrue(second.contains("Letter 1") && !second.contains("Letter 2"));
      assertTrue(second.contains("a34=3\">Prev"));
   }

   @Test
   void refreshAndCancelShowNewMail() throws Exception {
      deliver(1);
      String id = login();
      // A letter that arrives after login must show in the count after both a1=a8 and a1=a33.
      deliver(1);
      assertTrue(page("a1=a8&a2=" + id).contains("Messages:2"));
      deliver(1);
      assertTrue(page("a1=a33&a2=" + id).contains("Messages:3"));
   }

   @Test
   void readsTextPartsEscapedAndDecoded() throws Exception {
      // A quoted-printable ISO-8859-1 body with a soft break, markup and a line that starts with a
      // dot, which the server doubles and Mbox undoes; the folded Subject must come out joined by
      // one space.
      deliver("From: Bob <bob@localhost>\r\nDate: Mon, 7 Dec 2026 10:00:00 GMT\r\nSubject: Caf\r\n  and more\r\n"
         + "Content-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
         + "Caf=E9 <b>& so=\r\nft\r\n.line two\r\n");
      String id = login();
      String page = page("a1=a21&a2=" + id + "&a34=1");
      assertTrue(page.contains("<b>From:</b>Bob &lt;bob@localhost&gt;<br>"), page);
      assertTrue(page.contains("<b>Date:</b>Mon, 7 Dec 2026 10:00:00 GMT<br>"));
      assertTrue(page.contains("<b>Subject:</b>Caf and more<br>"));
      // =E9 decodes to é, "so=\r\nft" joins to soft, and each line end becomes <br> with a
      // newline.
      assertTrue(page.contains("Caf\u00e9 &lt;b&gt;&amp; soft<br>\n.line two<br>"), page);
   }

   @Test
   void readsMultipartWithAttachmentLinkAndHtml() throws Exception {
      deliver(ATTACHED);
      String id = login();
      String page = page("a1=a21&a2=" + id + "&a34=1");
      assertTrue(page.contains("&lt;b&gt;Hi&lt;/b&gt;"), page);
      // The preamble before the first boundary is never a part; the attachment link shows its
      // escaped file name and (1K).
      assertFalse(page.contains("preamble"));
      assertTrue(page.contains("a1=a35&a34=1\">&lt;b&gt;bytes&lt;/b&gt;.bin&nbsp;(1K)</a>"), page);
      configure(cfg + "HTML=1\n");
      id = login();
      page = page("a1=a21&a2=" + id + "&a34=1");
      // With HTML=1 the HTML part is shown as markup, but script tags and onerror come back with a
      // z in front.
      assertTrue(page.contains("<b>Hi</b><zScript>alert(1)</zScript><zScript src=\"x.js\"></zScript><img src=x zonerror=alert(2)>"), page);
   }

   @Test
   void downloadsAttachmentBytes() throws Exception {
      deliver(ATTACHED);
      String id = login();
      // The letter is opened first, as a user would before following the link; the download must
      // then give back exactly the 256 bytes.
      page("a1=a21&a2=" + id + "&a34=1");
      assertArrayEquals(allBytes(), send("a1=a35&a2=" + id + "&a34=1", null, null));
   }

   @Test
   void deletesTheLetterRead() throws Exception {
      deliver(2);
      String id = login();
      page("a1=a21&a2=" + id + "&a34=1");
      // Deleting letter 1 after reading it must leave one letter in the count and only Letter 2 in
      // the mailbox.
      assertTrue(post("a2=" + id, "a1=a24").contains("Messages:1"));
      assertOnlyLetter2Left();
   }

   @Test
   void deletesSelectedLetters() throws Exception {
      deliver(3);
      String id = login();
      // The _1 and _3 fields select letters 1 and 3 for deletion.
      assertTrue(post("a2=" + id, "a1=a31&_1=on&_3=on").contains("Messages:1"));
      assertOnlyLetter2Left();
   }

   @Test
   void logoutDropsSessionAndFiles() throws Exception {
      deliver(1);
      String id = login();
      // Login stores each letter as a file named by its number in a directory named by the a2
      // value; logout must empty that directory and end the session.
      assertTrue(new File("/tmp/webpop/" + id, "1").exists());
      assertLoginForm(post("a2=" + id, "a1=a4"));
      assertEquals(0, new File("/tmp/webpop/" + id).list().length);
      assertLoginForm(page("a1=a8&a2=" + id));
   }

   @Test
   void idleSessionIsDropped() throws Exception {
      String id = login();
      // Reflection reaches the servlet's private static sess table; setting the session's a7 entry
      // to 1800001 ms ago, just past thirty minutes, must make the next request drop the session.
      Field sess = WebPopServlet.class.getDeclaredField("sess");
      sess.setAccessible(true);
      Hashtable session = (Hashtable) ((Hashtable) sess.get(null)).get(id);
      session.put("a7", System.currentTimeMillis() - 1800001);
      assertLoginForm(page("a1=a8&a2=" + id));
      assertNull(((Hashtable) sess.get(null)).get(id));
   }

   // The sending side

   @Test
   void newLetterForm() throws Exception {
      String page = page("a1=a10&a2=" + login());
      for (String field : new String[] {"name=\"a12\"", "name=\"a13\"", "name=\"a32\"", "<textarea name=\"a14\"", "--no attachments--"}) {
         assertTrue(page.contains(field), field);
      }
      // ATTACH=0 in the configuration removes the attachment list from the form.
      configure(cfg + "ATTACH=0\n");
      assertFalse(page("a1=a10&a2=" + login()).contains("--no attachments--"));
   }

   @Test
   void sendsToToAndCc() throws Exception {
      // The body holds a line of a single dot, which must reach both the To and the Cc recipient
      // intact after smtpMail doubles and the receiver undoes it.
      String letter = "a1=a15&a28=0&a12=bob@localhost&a32=carol@localhost&a13=Greeting&a14=Hello+Bob%0D%0A.%0D%0Aafter";
      // PORT1=1 points sending at port 1, so the page must say the letter was not sent and nothing
      // may arrive.
      configure(cfg.replace("PORT1=3025", "PORT1=1"));
      assertTrue(post("a2=" + login(), letter).contains("the letter was not sent"));
      assertEquals(0, inbox("bob@localhost").length);
      configure(cfg);
      assertTrue(post("a2=" + login(), letter).contains("Messages:0"));
      for (String to : new String[] {"bob@localhost", "carol@localhost"}) {
         MimeMessage[] got = inbox(to);
         assertEquals(1, got.length, to);
         assertEquals("alice@localhost", got[0].getFrom()[0].toString());
         assertEquals("Greeting", got[0].getSubject());
         assertTrue(GreenMailUtil.getBody(got[0]).contains("Hello Bob\r\n.\r\nafter"));
      }
   }

   @Test
   void attachesFilesToTheLetter() throws Exception {
      String id = login();
      assertTrue(page("a1=ATTACH&a2=" + id).contains("--no attachments--"));
      String data = new String(allBytes(), ISO_8859_1);
      for (String name : new String[] {"one.bin", "two.bin"}) {
         // Two files are uploaded as multipart form data and one.bin is then removed, so the
         // letter must carry the text part and two.bin with its bytes unchanged.
         send("a1=ATTACH&a2=" + id + "&a34=1", "multipart/form-data; boundary=BB",
            "--BB\r\nContent-Disposition: form-data; name=\"fname\"; filename=\"" + name + "\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n" + data + "\r\n--BB--\r\n");
      }
      String list = post("a1=ATTACH&a2=" + id + "&a34=2", "ATTACH=one.bin");
      assertTrue(list.contains(">two.bin</option>") && !list.contains("one.bin"), list);
      post("a2=" + id, "a1=a15&a28=0&a12=bob@localhost&a32=&a13=Files&a14=See");
      MimeMultipart parts = (MimeMultipart) inbox("bob@localhost")[0].getContent();
      assertEquals(2, parts.getCount());
      assertEquals("two.bin", parts.getBodyPart(1).getFileName());
      assertArrayEquals(allBytes(), parts.getBodyPart(1).getInputStream().readAllBytes());
   }

   @Test
   void repliesToTheLetterRead() throws Exception {
      deliver("From: Bob <bob@localhost>\r\nSubject: Question\r\n\r\nline one\r\nline two\r\n");
      String id = login();
      page("a1=a21&a2=" + id + "&a34=1");
      String form = post("a2=" + id, "a1=a27");
      // The reply form takes the sender, escaped, as recipient, puts Re: before the subject and
      // quotes each line with >.
      assertTrue(form.contains("name=\"a12\" value=\"Bob &lt;bob@localhost&gt;\""), form);
      assertTrue(form.contains("value=\"Re:Question\""));
      assertTrue(form.contains(">line one\n>line two"), form);
      post("a2=" + id, "a1=a15&a28=0&a12=Bob+%3Cbob@localhost%3E&a32=&a13=Re:Question&a14=Answer");
      assertEquals("Re:Question", inbox("bob@localhost")[0].getSubject());
   }

   @Test
   void forwardsTheLetterRead() throws Exception {
      deliver("From: Bob <bob@localhost>\r\nDate: Mon, 7 Dec 2026 10:00:00 GMT\r\nSubject: News\r\n\r\nOriginal text\r\n");
      String id = login();
      page("a1=a21&a2=" + id + "&a34=1");
      assertTrue(post("a2=" + id, "a1=a28").contains("value=\"Fwd:News\""));
      // With a28=1 the sent letter must hold the new text, a dashed line, and the original Date,
      // From, Subject and body.
      post("a2=" + id, "a1=a15&a28=1&a12=carol@localhost&a32=&a13=Fwd:News&a14=See+below");
      String body = GreenMailUtil.getBody(inbox("carol@localhost")[0]);
      assertTrue(body.contains("See below\r\n-------------------------------------\r\nDate:Mon, 7 Dec 2026 10:00:00 GMT\r\n"
         + "From:Bob <bob@localhost>\r\nSubject:News\r\n\r\nOriginal text"), body);
   }
}
