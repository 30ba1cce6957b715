/*
 * Serves a webmail front end: every request enters doPost, which picks an action code from the
 * query string or a posted field and either renders one HTML page as a string or streams an
 * attachment. Configuration is read once in init into the static cfg map. Each logged-in user gets
 * a Hashtable in the static sess map, keyed by a generated id that every link and form carries
 * back in the query string. Mailbox access goes through Mbox and Letter, sending goes through
 * smtpMail, and uploads are stored as files in a per-session folder under the configured work
 * directory. A session must be created by the login step before any other action works, and idle
 * sessions are evicted lazily on later requests.
 */
package com.lanbetra.webpop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * One servlet instance serves all users; per-user state lives in the sess map, not in instance
 * fields, so every request thread works on the same static maps.
 */
public class WebPopServlet extends HttpServlet {
   /* Constants
   */
   private static final String VERSION        = "ver. 2.1";
   private static final String CPR            = "&copy; <a href=\"mailto:info@examplevendor.example\">ExampleVendor</a> 2000-2005 ";
   
   /* Default configuration file Keywords
   */
   private static final String MAILHOST       = "MAILHOST";
   /**
    * Configuration keys; readTemplateFile upper-cases each key before storing it, so the file may
    * use any case. The Reply, Forward and New buttons appear only when RELAY and PORT1 are both
    * present.
    */
   private static final String RELAY          = "RELAY"; 
   private static final String PORT           = "PORT";
   private static final String PORT1          = "PORT1";
   private static final String DOMAIN         = "DOMAIN";
   private static final String TITLE          = "TITLE"; 
   private static final String LOGIN_SCRIPT   = "LOGIN"; 
   private static final String BGCOLOR        = "BGCOLOR"; 
   private static final String BGCOMMAND      = "BGCOMMAND";  
   private static final String FGCOLOR        = "FGCOLOR";
   /**
    * The face value is looked up under the key FASE, so the configuration file must spell it that
    * way.
    */
   private static final String FACE           = "FASE";
   private static final String SIZE           = "SIZE";
   /**
    * The work directory must be listable when the configuration is read, or it is dropped and
    * every request shows the configuration error; it holds one subfolder per session id.
    */
   private static final String DIR            = "DIR";
   private static final String PAGE           = "PAGE";
   /**
    * Receives the configuration file's last-modified time as a decimal string after a successful
    * read.
    */
   private static final String EDITED         = "EDT";
   private static final String ENCODING       = "ENCODING";
   /**
    * Names a file whose lines are copied verbatim as a banner at the top of most pages.
    */
   private static final String HEAD           = "HEAD";
   /**
    * One value with several roles: the config switch for the attachment controls ("1" shows them),
    * the session key of the attachment map, the action code of the attachment popup and the name
    * of both select elements. The popup's JavaScript spells the field name literally, so this
    * value must stay ATTACH.
    */
   private static final String ATTACH         = "ATTACH";
   /**
    * When set to "1", text parts are passed through prepareHTML instead of being escaped.
    */
   private static final String HTML           = "HTML";  
   /**
    * Name of the servlet init parameter that gives the configuration file path; without it cfg
    * stays empty and checkConfiguration rejects every request.
    */
   private static final String CONFIG_FILE    = "config";
   
   /* Default values for keys missing in the configuration file
   */
   private static final String DEFDOMAIN = "localhost";
   private static final String DEFPORT    = "110"; 
   private static final String DEFPORT1   = "25";
   private static final String DEFENCODING = "ISO-8859-1";
   /**
    * Default number of letters per page on the main screen.
    */
   private static final String DEFPAGE     = "20";  
   private static final String DEFTITLE  = "WebPOP";
   private static final String DEFBGCOLOR = "#FFFFFF";
   private static final String DEFFGCOLOR = "#000000";
   private static final String DEFBGCOMMAND = "#A9A9A9";
   private static final String DEFATTACH = "1";
   private static final String DEFHTML    = "0";

   /* After inserting / removing any attachments the server creates
      the form with a select of <select size="n"> size      
   */
   private static final String NO_ATTACHMENTS = "--no attachments--"; 
   /**
    * Sets the visible rows of both attachment selects and the most options doClose copies back
    * into the compose form.
    */
   private static final int  MAX_ATTACHMENTS  = 5;   
   
   /* Some keywords for client-server interaction
   */
   private static final String ACTION      = "a1"; // Action identifier
   /**
    * These codes are request parameter names, and several (ID, MBOX, TIME, CURRENT, LAST, LETTER)
    * are also keys in each session map, so a value given a second purpose would collide.
    */
   private static final String ID          = "a2"; // Session identifier
   private static final String LOGIN       = "a3"; // Login request
   private static final String LOGOUT      = "a4"; // Logout request
   private static final String INIT        = "a5"; // Init status request
   private static final String MBOX        = "a6"; // mailbox
   private static final String TIME        = "a7"; // Time of last access   
   private static final String REFRESH     = "a8"; // Refresh status request 
   private static final String FICT        = "a9";
   private static final String NEW         = "a10"; // Send a new mail request   
   private static final String READ        = "a11";
   private static final String TO          = "a12"; // To
   private static final String SUBJECT     = "a13"; // Subject
   private static final String MSG         = "a14"; // Text of the message
   private static final String SEND        = "a15"; // Send an email
   private static final String CURRENT     = "a17"; // Current number of letter in the mailbox (user selected)
   private static final String LAST        = "a18"; // Last letter number in the mailbox
   private static final String LETTER      = "a19"; // current letter under view
   private static final String READLETTER  = "a21"; // To read letter   
   private static final String NEXTLETTER  = "a22"; // Moving right (latest to oldest)   
   private static final String PREVLETTER  = "a23"; // Moving left   
   private static final String DELETELETTER= "a24"; // Deleting a letter
   private static final String REPLYLETTER = "a27"; // Replying
   private static final String FORWARDLETTER="a28"; // Forwarding
   private static final String MAINPAGE    = "a29"; // Main page
   private static final String NEXTPAGE    = "a30"; // Next page   
   private static final String DELETE      = "a31"; // Delete button
   private static final String CC          = "a32"; // Cc.
   private static final String CANCEL      = "a33"; // Cancel
   private static final String NUM         = "a34"; // Additional numeric value
   private static final String ATTACHMENT  = "a35"; // Download the attachment   
   
   /**
    * Form field names of the login page; a request carrying both of them switches doPost to INIT
    * whatever a1 says. USER is also the session key of the login name, which becomes the local
    * part of the sender address.
    */
   private static final String USER        = "usr"; // User field   
   private static final String PASSWORD    = "pwd"; // Password field   
   
   /* Default line separator
   */
   private static String NEWLINE   ="\n";
   /**
    * Both values are replaced in init by the JVM's line and file separators; NEWLINE is also what
    * prepareString splits on and what uploadFile uses to size the trailing line break.
    */
   private static String separator ="/";   
     
   /* What is the maximum lenght of from / subject fields shown
      with all responses.
   */   
   private static final int MAX_FROM    = 20;
   private static final int MAX_SUBJECT = 30;
   /**
    * Number of random decimal digits that getId appends to the millisecond count.
    */
   private static final int HOW_LONG    = 20; 

   /* Object to synchronize session id generation
   */   
   private static Object SessionIdLock = new Object();
   
   /* If the session is inactive for more than 30 minuts -
      the map can be cleared   
   */   
   private static final long LIMIT     = 1800000;

   /* Well-known variables
   */      
   private ServletContext context;
   
   /* Cfg and Sess are shared between all sessions associated with
      the servlet. Sess - map of map of session attributes
      Cfg - map of configuration parameters (they would be never
      changed in the runtime - they are used us read-only
   */ 
   private static Hashtable cfg;
   /**
    * Maps session id to that user's Hashtable. Entries are added only by initScreen and removed by
    * logout or clearSessions, and code that reads several keys of one session together locks on
    * that session Hashtable.
    */
   private static Hashtable sess;
   
   /* Reading initialization parameters 
    */
   public void init(ServletConfig config) throws ServletException {
       String s;
       super.init(config);  
       
       context=config.getServletContext();
       
       NEWLINE   =System.getProperty("line.separator");   
       separator =System.getProperty("file.separator");   
       
       // The maps are static but rebuilt here, so any later init call on this class discards all
       // existing sessions.
       cfg=new Hashtable();
       sess=new Hashtable();
       
       // The configuration must be read before the directory is cleared, because DIR comes from
       // it; clearing at startup removes session folders and uploads left from an earlier run.
       if ((s=getInitParameter(CONFIG_FILE))!=null) {
          readTemplateFile(s, cfg);
       }
       if ((s=(String)cfg.get(DIR))!=null) {
          clearDirectory(s);
       }
       
   }  
         
    
   /* doGet() is calling doPost()
   */ 
   public void doGet(HttpServletRequest req, HttpServletResponse res) 
                throws ServletException, IOException {
     // GET and POST share one handler, because links issue GETs and forms issue POSTs.
     doPost(req, res);
   }
   
   /* doPost takes action request and produces the appropriate response.
    */ 
   public void doPost(HttpServletRequest req, HttpServletResponse res)
               throws ServletException, IOException {
   
      String  s;
      String  sessId;
      Hashtable session;
      String  urlname=null;      
      PrintWriter out;
      String msg;
      String actionInstr;
      int len;
      String user;
      String password;      
      
      // Any query string is stripped, so urlname is the bare servlet URL from which every
      // generated link and form action is built.
      urlname=HttpUtils.getRequestURL(req).toString();      
      if ((len=urlname.indexOf("?"))>0) {
         urlname=urlname.substring(0, len);
      }
   
      // Session id, part number and link actions are read from the raw query string, because every
      // form posts to url?a2=id and links put a1 in the query.
      s=req.getQueryString();   
      
      // A missing work directory or mail host stops every request here with a short error page,
      // before any action is looked at.
      if ((msg=checkConfiguration(cfg)).length()!=0) {        
        res.setContentType("text/html");
        out=res.getWriter();
        out.println("<html>");
        out.println("<br><br><br>&nbsp;");
        out.println("<p>"+msg+"</p>");
        out.println("<p>"+CPR+VERSION+"</p>");
        out.println("</html>");
        out.flush();
        out.close();
        return;        
      }
      
      // Links carry the action in the query string, while form buttons set the hidden a1 field
      // through doIt, so the posted parameter is only the fallback. A request with no action at
      // all gets the login page.
      if ((actionInstr=getFromQuery(s, ACTION+"="))
             .length()==0) {
        actionInstr=req.getParameter(ACTION);          
      }
                  
      if (actionInstr==null) {
         actionInstr=LOGIN;
      }
      
      /* See if the request was actually generated from
         the login form. Only user and password parameters are
         passed. In such cases the equation actionInstr=INIT 
         is valid.
      */
      user=req.getParameter(USER);
      password=req.getParameter(PASSWORD);

      if ((user!=null) && (password!=null)) {
          actionInstr=INIT;
      }
         
      /* A special case for attachment download.
         Do not create html instead just direct a binary stream to the output.         
      */
      if (actionInstr.equals(ATTACHMENT)) 
      {  sessId=getFromQuery(s, ID+"="); 
         String part=getFromQuery(s, NUM+"="); 
         // This path returns before getWriter is called, because downloadFile writes through
         // getOutputStream and one response cannot use both.
         downloadFile(urlname, sessId, part, req, res);
         return;
      }
                  
      res.setContentType("text/html");                
      out=res.getWriter();
        
      if (actionInstr.equals(LOGIN))  {
         out.println(loginScreen(urlname));         
      } 
      else if (actionInstr.equals(INIT)) {
         out.println(initScreen(urlname, user, password));
      }
      else {   
         sessId=getFromQuery(s, ID+"="); 
         // Expired sessions are evicted before the lookup, so a session idle past LIMIT is already
         // gone here and the user lands on the login page.
         clearSessions();
         session=(Hashtable) sess.get(sessId);
         // ATTACH is let through with no session because attachScreen answers that case itself
         // with a short message.
         if ((session==null) &&
            (!actionInstr.equals(ATTACH))) {
           out.println(loginScreen(urlname));         
         } 
         else if (actionInstr.equals(NEXTPAGE)) {
           // NUM is the highest letter number of the requested page, taken from the Prev or Next
           // link.
           out.println(nextPageScreen(session, urlname, getFromQuery(s, NUM+"=")));          
         }
         else if ((actionInstr.equals(REFRESH)) ||
                  (actionInstr.equals(CANCEL))) {
           // Cancel from the compose or read page also deletes pending uploads before the
           // refreshed list is shown.
           clearAttachments(session);
           out.println(refreshScreen(session, urlname));
         }
         else if (actionInstr.equals(LOGOUT)) {      
             // Logout empties the session folder, closes the mailbox and drops the session, all
             // under the session lock.
             synchronized(session) {
                 Mbox box=(Mbox) session.get(MBOX); 
                 clearDirectory(box.getDir());
                 box.close();    
                 sess.remove(sessId);            
             }
             out.println(loginScreen(urlname));         
         }
         else if (actionInstr.equals(DELETE)) {
           out.println(deleteLetters(req, urlname, sessId));
         }
         else if (actionInstr.equals(NEW)) {
           clearAttachments(session);
           // A new message always starts with no attachments.
           out.println(newScreen(urlname, sessId, null, false));
         }
         else if (actionInstr.equals(SEND)) {
           out.println(sendScreen(session, urlname, req));
         }
         else if (actionInstr.equals(READLETTER)) {
           out.println(readScreen(session, urlname, getFromQuery(s, NUM+"=")));
         }
         else if (actionInstr.equals(DELETELETTER)) {
           out.println(deleteLetter(session, urlname));
         }
         else if (actionInstr.equals(REPLYLETTER)) {
           clearAttachments(session);
           // Reply and forward reuse the letter last opened by readScreen; when no LETTER is
           // stored, newScreen draws an empty form.
           out.println(newScreen(urlname, sessId, (Letter) session.get(LETTER), false));
         }
         else if (actionInstr.equals(FORWARDLETTER)) {
           clearAttachments(session);
           out.println(newScreen(urlname, sessId, (Letter) session.get(LETTER), true));
         }    
         else if (actionInstr.equals(ATTACH)) {
           // NUM selects the popup step: 1 stores an upload, 2 removes an entry, and anything else
           // only draws the list.
           out.println(attachScreen(req, urlname, sessId, getFromQuery(s, NUM+"=")));
         }
         else { 
           out.println(loginScreen(urlname));            
         }
      }
      out.flush();
      out.close();
       
   }

   /**
    * Renders the attachment popup after first applying the step named by partRequest, so the list
    * drawn always reflects the change. Uploads go into DIR/sessionId and are recorded in the
    * session's ATTACH map as original file name to stored path; a second upload with the same
    * original name replaces the map entry.
    */
   private String attachScreen (HttpServletRequest req, String baseUrl,
             String sessionId, String partRequest) throws IOException {

      StringBuffer s=new StringBuffer("");      
      String font=getFont(cfg);  
      String key;             
      Hashtable attach;
      Hashtable session;
      
      // The session is looked up again by id because doPost passes no session here.
      session=(Hashtable) sess.get(sessionId); 
      if (session==null) {
         s.append("<html>Please, login again</html>");
         return s.toString();
      }
      
      // partRequest is never null, because getFromQuery returns an empty string when NUM is
      // absent.
      if (partRequest.equals("1")) {
         String flist[]=uploadFile(req, 
         (String)cfg.get(DIR)+separator+sessionId);
         if (session!=null) {
         if ((attach=(Hashtable)session.get(ATTACH))==null) {
             attach=new Hashtable();
             session.put(ATTACH, attach);
         }
             attach.put(flist[0], flist[1]);
         }
      }   
      
      // Step 2 removes the map entry named by the posted option value; the stored file itself is
      // not deleted here.
      if (partRequest.equals("2")) {
         attach=(Hashtable) session.get(ATTACH);
         String todel=req.getParameter(ATTACH);           
         if (attach!=null) {
            if (todel!=null) attach.remove(todel);
         }
      }           
      
      s.append("<html>\n");                                
      s.append("<head>\n");
      s.append("<title>Add/Remove attachments</title>\n");
      s.append("</head>\n");
      s.append("<body bgcolor=\""+cfg.get(BGCOLOR)+"\">\n");
      s.append(getAttachJavaScript()+NEWLINE);        
      s.append(font+NEWLINE);
      s.append("<table width=\"100%\" border=\"0\">\n");     
      // The first form, forms[0] to the popup script, posts the chosen file as multipart data to
      // step 1; doAdd submits it only when a file has been chosen.
      s.append("<tr><form method=\"post\" enctype=\"multipart/form-data\""+      
            " action=\""+
            baseUrl+"?"+ACTION+"="+ATTACH+"&"
            +ID+"="+sessionId+"&"+NUM+"=1"+
            "\"><td nowrap>"+font+
            "<input type=\"file\" size=\"20\" name=\"fname\"></font></td><td nowrap>"+font+
            "<input type=\"button\" value=\" Add\" onClick=\"doAdd();\"></font></td></form></tr>\n");
      // The second form, forms[1] to the popup script, wraps the select and posts the selected
      // option to step 2.
      s.append("<tr><form method=\"post\""+      
            " action=\""+
            baseUrl+"?"+ACTION+"="+ATTACH+"&"
            +ID+"="+sessionId+"&"+NUM+"=2"+
            "\"><td nowrap colspan=2>"+font+"&nbsp;</font></td></tr>\n");
      s.append("<tr><td nowrap valign=top>"+font);
      // Option values are the original file names, which doDelete posts back and step 2 uses as
      // the map key; the label shows the name without its path.
      s.append("<select name=\""+ATTACH+"\" size=\""+MAX_ATTACHMENTS+"\">");               
      if (session==null) {
          s.append("<option value=\"0\">"+NO_ATTACHMENTS+"</option>");               
      } else if ((attach=(Hashtable)session.get(ATTACH))==null) { 
          s.append("<option value=\"0\">"+NO_ATTACHMENTS+"</option>");               
      } else if (attach.size()==0) {
          s.append("<option value=\"0\">"+NO_ATTACHMENTS+"</option>");               
      } else {
          for (Enumeration e=attach.keys() ; e.hasMoreElements() ;)  {
            key=(String) e.nextElement();
            s.append("<option value=\""+key+"\">"+
              shortName(key)+"</option>\n");               
         }
      }
      s.append("</select></font></td>");
      s.append("<td nowrap valign=top>"+font+
           "<input type=\"button\" value=\" Del \" onClick=\"doDelete();\"><br><br>"+
          "<input type=\"button\" value=\"Done\" onClick=\"doClose();\""+
          "></font></td></form></tr>\n");
      s.append("</table>\n");
      s.append("</form>\n");            
      s.append("</font>\n");          
      s.append("</body>\n");  
      s.append("</html>\n");            
      return s.toString();     
   }
   
   /**
    * Streams one part of the letter last opened in readScreen; partRequest is the part's index in
    * letter.getParts(), as written into the download link. The part's lines are read from the
    * letter's file, starting at its first offset and stopping once the offset passes its last, and
    * readMime turns each line into byte values that are written one at a time.
    */
   private void downloadFile(String baseUrl, String sessionId, 
           String partRequest, HttpServletRequest req, HttpServletResponse res)
               throws IOException {   
   
      int i, n;      
      Hashtable session;
      Mbox box;
      Letter letter;
      MessagePart part;
      
      session=(Hashtable) sess.get(sessionId);        
      n=Integer.parseInt(partRequest);
      
      if (session==null) {  
        res.sendRedirect(baseUrl);
        return;
      }
      
      // Only the lookups are locked; the streaming below runs outside the session lock.
      synchronized(session) {
          box=(Mbox) session.get(MBOX); 
          letter=(Letter) session.get(LETTER);
      }
      
      // With no mailbox or no opened letter, the browser is redirected to the bare URL, which
      // shows the login page.
      if ((box==null) || (letter==null)) {
        res.sendRedirect(baseUrl);
        return;
      }   
      
      part=((MessagePart)letter.getParts().elementAt(n));
      OutputStream httpOut = res.getOutputStream();                     
      // Headers are set before any byte is written, because they cannot change once output has
      // started.
      setBinaryHeader(part.getFileName(), req, res);  
      letter.openFile();   
      // closeFile runs in finally, so the letter file is closed even when writing to the client
      // fails partway.
      try {
         letter.setFileOffset(part.getFirst());      
         String textLine;
         // A line is read whenever the current offset is at or before getLast, so the line that
         // starts at getLast is still included.
         while ((letter.getFileOffset()<=part.getLast()) && ((textLine=letter.readLine())!=null)) {
               int data[]=letter.readMime(textLine);
               for (i=0; i<data.length; i++) httpOut.write(data[i]); 
         }
      } finally {
         letter.closeFile();         
      }
      httpOut.flush();
      httpOut.close();    
      return;  
   }
      
   /**
    * Builds the login page in code or, when LOGIN names a template file, by copying that file line
    * by line. A template must post fields named usr and pwd for doPost to switch to INIT.
    */
   private String loginScreen(String baseUrl) {
   
      BufferedReader in;
      StringBuffer s=new StringBuffer("");
      String string;
      String font=getFont(cfg);  
      String template;
   
      if ((template=(String)cfg.get(LOGIN_SCRIPT))==null) {
         
         s.append("<html>\n");
         s.append("<head>\n");
         s.append("<title>"+cfg.get(TITLE)+"</title>\n");
         s.append("</head>\n");
         s.append("<body bgcolor=\""+cfg.get(BGCOLOR)+"\">\n");
         s.append(font+NEWLINE);
         if ((string=(String)cfg.get(HEAD))!=null) {
         s.append(getBanner(string));
         }      
         s.append("<br><center><h1>"+cfg.get(TITLE)+"</center></h1>\n");
         s.append("<form method=\"post\" action=\""+baseUrl+"\">\n");
         s.append("<center><table border=0>\n");    
         s.append("<tr><td nowrap align=right>"+font+"User:</font></td><td nowrap align=left>"+
            font+
            "<input type=\"text\" name=\""+USER+"\"></font></td></tr>\n");
         s.append("<tr><td nowrap align=right>"+font+"Password:</font></td><td nowrap align=left>"+
            font+
            "<input type=\"password\" name=\""+PASSWORD+"\"></font></td></tr>\n");    
         s.append("<tr><td nowrap align=right>"+font+"&nbsp;</font></td><td nowrap align=left>"+
            font+
            "<input type=\"submit\" value=\"Login\"></font></td></tr>\n");              
         s.append("</table></center>\n");          
         s.append("</form>\n");
         s.append("<br><br>"+CPR+VERSION);         
         s.append("</font>\n");    
         s.append("</body>\n");
         s.append("</html>\n");
         
      } else { 
         
         try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(template))));
            while ((string=in.readLine())!=null) {
                s.append(string+NEWLINE);
            }
            in.close();
         } catch (Exception e) {         
            s.append("<html>\n");   
            s.append("<br>Can not read login form "+template+NEWLINE);
            s.append("</html>\n");
         }  
         
      }      
      
      return s.toString(); 
   }
         
   /**
    * Logs in by opening a new Mbox with the posted credentials and the configured MAILHOST and
    * PORT; if it fails, the login page comes back and no session is created. On success it creates
    * the session folder, stores the session under a fresh id and shows the page of
    * highest-numbered letters.
    */
   private String initScreen(String baseUrl, String user, String password) {
         
      Mbox box;
      int l;
      Hashtable session;
      String id=getId();
      
      box=new Mbox();
      box.setUser(user);
      box.setPass(password);
      box.setHost((String)cfg.get(MAILHOST));
      // Once MAILHOST has passed checkConfiguration, readTemplateFile has run and PORT holds a
      // positive integer, so this parse does not fail.
      box.setPort(Integer.parseInt((String)cfg.get(PORT)));
      if (!box.open()) {
         return loginScreen(baseUrl);
      } 
      box.setDir((String)cfg.get(DIR)+separator+id);
      try {
         // The folder is named after the session id, so uploads of different sessions never share
         // a path; a failed mkdir is ignored.
         File dir=new File((String)cfg.get(DIR), id);
         dir.mkdir();  
      } catch (Exception e) {}   
      
      session=new Hashtable();      
      
      session.put(ID, id);          
      session.put(MBOX, box);
      session.put(USER, user);
      // CURRENT and LAST both start at the mailbox size, which showMainScreen treats as the
      // highest letter number.
      l=box.size();
      session.put(CURRENT, new Integer(l)); 
      session.put(LAST, new Integer(l));       
      
      // Mark time of last access
      session.put(TIME, new Long(System.currentTimeMillis()));
      
      clearSessions();
      
      sess.put(id, session);
      
      // A negative size sends the user back to login; the session is already in sess and stays
      // there until clearSessions evicts it.
      if (l<0) {              
        return loginScreen(baseUrl);
      }  
      
      return showMainScreen(id, baseUrl, l, l);      
   }   
   
   /**
    * Reconnects the mailbox by closing and reopening it, then resets CURRENT and LAST to the new
    * size and drops LETTER, so reply, forward and download need a fresh read. Example: a reopened
    * box reporting 11 letters gives l=11 and a main page headed by letter 11.
    */
   private String refreshScreen(Hashtable session, String url) {
   
      Mbox box;
      String id;
      int l=0;
      boolean ok;
      
      synchronized(session) {
        session.remove(TIME);
        session.put(TIME, new Long(System.currentTimeMillis()));      
        box=(Mbox) session.get(MBOX);
        id=(String) session.get(ID);
        box.close();
        if ((ok=box.open())==true) {
             l=box.size();
        }
        session.remove(CURRENT);
        session.put(CURRENT, new Integer(l));       
        session.remove(LAST);
        session.put(LAST, new Integer(l));
        session.remove(LETTER);
      }
      
      // ok is read outside the lock; when the reopen fails, l stays 0 and the login page is
      // returned.
      if ( (!ok) || (l<0) ) {
         return loginScreen(url);        
      }
      
      return showMainScreen(id, url, l, l);      
   }
                          
   /**
    * LAST, not a fresh count, is used as the total, so paging keeps the numbering from the last
    * refresh; last is the top letter number of the page named in the Prev or Next link.
    */
   private String nextPageScreen(Hashtable session, String url, String last) {
   
      String id=(String) session.get(ID);
      int l=((Integer) session.get(LAST)).intValue();
      
      return showMainScreen(id, url, l, Integer.parseInt(last));      
   }
    
   /**
    * Deletes the letter last opened in readScreen, if there is one, and then refreshes; with no
    * LETTER it only refreshes.
    */
   private String deleteLetter(Hashtable session, String url) {
   
      Mbox box;
      Letter letter;
      
      synchronized(session) {
          box=(Mbox) session.get(MBOX); 
          letter=(Letter) session.get(LETTER);         
          if (letter!=null) box.delete(letter);
          session.remove(LETTER);          
      }      
      return refreshScreen(session, url);
   } 
   
   /**
    * Each checked box arrives as a parameter named _ followed by the letter number, as written by
    * getLetters, and every other parameter is skipped by its first character. Example: with boxes
    * _7 and _9 checked, box.delete is called for 7 and 9 in enumeration order and the list is then
    * refreshed.
    */
   private String deleteLetters(HttpServletRequest req, String url, String sessId) {
   
      String flag;
      Mbox box;
      Hashtable session;
      Enumeration e=req.getParameterNames() ;      
      session=(Hashtable) sess.get(sessId); 
      if (session==null) return loginScreen(url);  
      box=(Mbox) session.get(MBOX); 
      
      while (e.hasMoreElements()) {
        flag=(String)e.nextElement();
        if (flag.charAt(0)=='_') {
            synchronized(session) {
                box.delete(Integer.parseInt(flag.substring(1)));
            }
        }    
      }
      
      return refreshScreen(session, url);
   }   
      
   /**
    * Builds the compose form. A null letter gives an empty form; a letter with forward false fills
    * in a reply; forward true only sets the Fwd subject, because sendMail appends the original
    * text. The hidden FORWARDLETTER field carries that choice back to sendScreen.
    */
   private String newScreen(String baseUrl, String sessionId, Letter letter, 
           boolean forward) {
   
      StringBuffer s=new StringBuffer("");      
      String font=getFont(cfg);
      String string;
      
      s.append("<html>\n");         
      s.append("<head>\n");
      s.append("<title>"+cfg.get(TITLE)+"</title>\n");
      s.append("</head>\n");
      s.append("<body bgcolor=\""+cfg.get(BGCOLOR)+"\">\n");    
      s.append(getJavaScript(baseUrl, sessionId, true)+NEWLINE);    
      s.append(getStyle()+NEWLINE);
      s.append(font+NEWLINE);     
      if ((string=(String)cfg.get(HEAD))!=null) {
         s.append(getBanner(string));
      }
      s.append("<br>&nbsp;\n");
      
      s.append("<form name=\"mf\" method=\"post\" action=\""+baseUrl+"?"+
         ID+"="+sessionId+"\">\n");    
      s.append("<table cols=2 border=0>\n");
      s.append("<tr><td nowrap align=right>"+font+"To:</font></td><td nowrap align=left>"+
          font+
          "<input type=\"text\" name=\""+TO+"\"");
          // A reply is addressed to the original sender; a forward leaves To empty.
          if ((letter!=null) && (!forward)) s.append(" value=\""+prepareString(letter.getFrom(), false)+"\"");
          s.append(" size=\"50\"></font></td></tr>\n");
      s.append("<tr><td nowrap align=right>"+font+"Subject:</font></td><td nowrap align=left>"+
          font+
          "<input type=\"text\" name=\""+SUBJECT+"\"");
         if (letter!=null) {
             if (!forward) s.append(" value=\"Re:"+prepareString(letter.getSubject(), false)+"\"");
             else s.append(" value=\"Fwd:"+prepareString(letter.getSubject(), false)+"\"");  
         }
          s.append(" size=\"50\"></font></td></tr>\n");
      s.append("<tr><td nowrap align=right>"+font+"Cc:</font></td><td nowrap align=left>"+
          font+
          "<input type=\"text\" name=\""+CC+"\" size=\"50\"></font></td></tr>\n");
          
      s.append("<tr><td nowrap align=right>"+font+"&nbsp;</font></td><td nowrap>"+
          font+
          "&nbsp;</font></td></tr>\n");    
      s.append("</table>\n");
      s.append("<table cols=2 border=0 width=\"100%\">\n");
      
      
      s.append("<tr><td nowrap colspan=2>"+
          font+
          "<textarea name=\""+
          MSG+"\" rows=\"16\" cols=\"74\">");
      // A reply quotes every part that is not type 1, and prepareString in plain-text mode
      // prefixes each non-empty line with >.
      if ((letter!=null) && (!forward)) {       
         Vector parts;
         if ((parts=letter.getParts())!=null) {          
           for (int i=0; i<parts.size(); i++) {
              if (((MessagePart) parts.elementAt(i)).getType()!=1) {
                  s.append(NEWLINE+NEWLINE+prepareString(letter.getPart(i), true)+NEWLINE);
              }              
           } 
         }
      }      
      s.append("</textarea></font></td></tr>\n");
      
      s.append("<tr><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+
        font+"&nbsp;</font></td></tr>\n");         
      
      // ATTACH always has a value in cfg after readTemplateFile, defaulting to "1".
      if (((String)cfg.get(ATTACH)).equals("1"))
      {

            s.append("<tr><td nowrap valign=top align=left>"+
                 font+
                 "<input type=\"button\" value=\"Add/Remove\" onClick=\"doAttach();\"></font></td>"
                 +"<td nowrap valign=top align=right>"+
                 font);
            // The select starts with the placeholder and MAX_ATTACHMENTS blank options, so doClose
            // in the popup has slots to overwrite by index.
            s.append("<select name=\""+ATTACH+"\" size="+MAX_ATTACHMENTS+">\n");               
            s.append("<option value=\"0\">"+NO_ATTACHMENTS+"</option>\n"); 
            for (int i=1; i<=MAX_ATTACHMENTS; i++) {
                s.append("<option> </option>\n"); 
            }
            s.append("</select></font></td></tr>\n");    
      }
      
      s.append("<tr><td nowrap>"+font+"&nbsp;</font></td><td nowrap>"+
        font+"&nbsp;</font></td></tr>\n");     
 
      s.append("<tr><td nowrap colspan=2 align=center>"+
          font+
          "<input type=\"button\" value=\"Send\" onClick=\"doIt('"+
          SEND+"');\">&nbsp;&nbsp;<input type=\"button\" value=\"Cancel\" onClick=\"doIt('"+
          CANCEL+"');\"></font></td></tr>\n");    
       
  
      s.append("</table>\n");
      // doIt fills this hidden field before submitting, which turns the Send and Cancel buttons
      // into a1 values.
      s.append("<input type=\"hidden\" name=\""+ACTION+"\">\n");    
      if (!forward)  s.append("<input type=\"hidden\" name=\""+FORWARDLETTER+"\" value=\"0\">\n"); 
      else s.append("<input type=\"hidden\" name=\""+FORWARDLETTER+"\" value=\"1\">\n"); 
      return s.toString();      
   }   

   /**
    * Shows one letter; letterNum must parse to a positive number, or the login page is returned.
    * The session's CURRENT is set to that number, and the fetched letter becomes LETTER, the
    * target of later delete, reply, forward and download requests. Type 1 parts are collected as
    * download links after the text; other parts are escaped, or passed through prepareHTML when
    * HTML is "1".
    */
   private String readScreen(Hashtable session, String url, String letterNum) {
   
      String font=getFont(cfg);  
      StringBuffer s=new StringBuffer("");
      Mbox box;
      Letter letter;
      int curr;
      int last;
      MessagePart part;
      boolean showhtml=((String)cfg.get(HTML)).equals("1");  
      String sessId;
      String string;
      
      curr=-1;
      try {
        curr=Integer.parseInt(letterNum);
      } catch (Exception e) {}
      if (curr<=0) return loginScreen(url);  
      
      synchronized(session) {
        session.remove(TIME);
        session.put(TIME, new Long(System.currentTimeMillis()));      
        sessId=(String)session.get(ID);
        box=(Mbox) session.get(MBOX);
        session.remove(CURRENT);
        session.put(CURRENT, new Integer(curr));     
        last=((Integer) session.get(LAST)).intValue();       
      }
      
      // The letter is fetched outside the lock; a null result leaves any earlier LETTER in place
      // and produces the error page below.
      letter=box.getLetter(curr);   
      
      if (letter!=null) {
        synchronized (session) {
            session.remove(LETTER);
            session.put(LETTER, letter);
        }
         
      }      
            
      s.append("<html>\n");         
      s.append("<head>\n");
      s.append("<title>"+cfg.get(TITLE)+"</title>\n");
      s.append("</head>\n");
      s.append("<body bgcolor=\""+cfg.get(BGCOLOR)+"\">\n");
      s.append(getStyle()+NEWLINE);
      s.append(getJavaScript(url, sessId, false)+NEWLINE);
      s.append(font+NEWLINE);      
      if ((string=(String)cfg.get(HEAD))!=null) {
         s.append(getBanner(string));
      }
       
      if (letter==null) {        
         s.append("<br>Could not read letter\n"); 
         s.append("</font></body></html>\n");
         return s.toString();
      }  
      
      s.append("<br>&nbsp;\n");
      
      s.append("<form name=\"mf\" method=\"post\" action=\""+url+"?"+
               ID+"="+sessId+"\">\n");    
      
      s.append("<table width=\"100%\" border=0 cellspacing=0>\n");    
      s.append("<tr bgcolor=\""+cfg.get(BGCOMMAND)+"\">");
      
      s.append("<td nowrap>"+font+
          "<input type=\"button\" value=\"Delete\" onClick=\"doIt('"+
          DELETELETTER+"');\"></font></td>");
      // Reply and Forward are offered only when both RELAY and PORT1 are configured.
      if (!((cfg.get(RELAY)==null) || (cfg.get(PORT1)==null)))  {
         s.append("<td nowrap>"+font+
          "<input type=\"button\" value=\"Reply\" onClick=\"doIt('"+
          REPLYLETTER+"');\">&nbsp;&nbsp;");
          s.append("<input type=\"button\" value=\"Forward\" onClick=\"doIt('"+
          FORWARDLETTER+"');\"></font></td>");
      }    
      s.append("<td nowrap align=right>"+font+
          "<input type=\"button\" value=\"Back\" onClick=\"doIt('"+
          CANCEL+"');\"></font></td>\n");     
      s.append("</tr>\n");               
      s.append("</table>\n");
      s.append("<input type=\"hidden\" name=\""+ACTION+"\">\n");    
      s.append("</form>\n");
      s.append("<br>\n");
      
      s.append("<b>From:</b>"+prepareString(letter.getFrom(), false)+"<br>\n");      
      s.append("<b>Date:</b>"+prepareString(letter.getDate(), false)+"<br>\n");
      s.append("<b>Subject:</b>"+prepareString(letter.getSubject(), false)+"<br>\n");      
      s.append("<br>&nbsp;\n");          
    
      String attachments="";
      
      Vector parts;
      if ((parts=letter.getParts())!=null) {      
        for (int p=0; p<parts.size(); p++) {
           part=(MessagePart) parts.elementAt(p); 
           // Download links carry the part index p as NUM, and downloadFile uses it to pick the
           // same part.
           if (part.getType()==1) {
                // The size in K is the offset span times 3/4096, plus one so it is never zero.
                // Example: a span of 8192 gives 24576/4096 = 6, shown as 7K.
                attachments  +=
                "<br><b><a href=\""+url+"?"+ID+"="+sessId+
                "&"+ACTION+"="+ATTACHMENT+ "&"+
                NUM+"="+p+"\">"+prepareString(part.getFileName(), false)+"&nbsp;("+
                (int) ((part.getLast()-part.getFirst())*3/4096+1)+
                "K)</a></b>\n";                     
               
           } else {
                if (showhtml) {
                    s.append("<br><br>"+prepareHTML(letter.getPart(p)));
                } else {
                    s.append("<br><br>"+prepareString(letter.getPart(p), false));
                }
                s.append(NEWLINE);            
           }
        } 
      }
      
      // Attachment links always follow all text parts, wherever they sit in the letter.
      if (attachments.length()>0) s.append(attachments+NEWLINE);
      s.append("<br><br>"+CPR+VERSION);         
      s.append("</font></body></html>\n");
      
      return s.toString();           
      
   }   
   
   /**
    * Reads the hidden FORWARDLETTER field written by newScreen: "0" sends a new message or reply,
    * and any other value forwards LETTER. If the relay cannot be reached, a page with a back link
    * is returned and the attachments are kept; on success the list is refreshed.
    */
   private String sendScreen(Hashtable session, String url, HttpServletRequest req) {
 
      String op=req.getParameter(FORWARDLETTER);   
      
      boolean sent;
      if (op.equals("0")) { 
         sent=sendMail(session, url, false, req);        
      } else {
         sent=sendMail(session, url, true, req);        
      }
      if (!sent) {
         return "<html>\n<br><br><br>&nbsp;\n<p>Can not connect to the relay, the letter was not sent</p>\n"+
                "<p><a href=\"javascript:history.back()\">Back</a></p>\n</html>\n";
      }
      return refreshScreen(session, url);          
   }   
 
   /**
    * Returns false only when the relay cannot be opened. The sender is the login name at DOMAIN.
    * The body is the notice line plus the typed text, then for forwards a header block and the
    * original type 0 parts, and then one attachment for each ATTACH entry.
    */
   private boolean sendMail(Hashtable session, String url, boolean forward, HttpServletRequest req)  {
  
      int port;      
      String msgData;      
      String string, from;      
      String encoding, headerEncoding;
      smtpMail smtp;
      Letter letter=null;
      Hashtable attach;
      String key;

      headerEncoding=req.getCharacterEncoding();      
      encoding=(String) cfg.get(ENCODING);            
      // With the default ENCODING of ISO-8859-1 and no request encoding, decodeString turns each
      // field back into the same text.
      string=decodeString(req.getParameter(TO), headerEncoding, encoding);
      String cc=decodeString(req.getParameter(CC), headerEncoding, encoding);          
      String subject=decodeString(req.getParameter(SUBJECT), headerEncoding, encoding);      
      msgData=decodeString(req.getParameter(MSG), headerEncoding, encoding);   
      
      port=Integer.parseInt((String)cfg.get(PORT1));
      synchronized(session) {
        session.remove(TIME);
        session.put(TIME, new Long(System.currentTimeMillis()));                
        // The login name and the forwarded letter are read under the session lock, together with
        // the TIME update.
        from=session.get(USER)+"@"+cfg.get(DOMAIN);  
        if (forward) letter=(Letter) session.get(LETTER);              
      }      
            
      smtp=new smtpMail();
      
      // open returning 1 is the only success value; any other result returns before a header is
      // set, which keeps the uploads for another try.
      if (smtp.open((String)cfg.get(RELAY), port)==1) {
        smtp.setDomain((String) cfg.get(DOMAIN));
        smtp.setFrom(from);
        smtp.setTo(string);
        // An empty Cc field adds no header.
        if (cc.length()>0) {
          smtp.addHeader("Cc", cc);
        }        
        smtp.addHeader("Subject", subject);
        smtp.addData("Transferred with a trial version of WebPop "+CPR+VERSION+NEWLINE+msgData);        
        
         if (forward) {
          if (letter!=null) {
              MessagePart part;
              String msgText="-------------------------------------\nDate:"+
                letter.getDate()+NEWLINE;
              if ((string=letter.getFrom())!=null) {                   
                  msgText+="From:"+string+NEWLINE;        
              }
              if ((string=letter.getSubject())!=null) {                    
                  msgText+="Subject:"+string+NEWLINE;
              }
              msgText=msgText+NEWLINE;
              Vector parts;
              if ((parts=letter.getParts())!=null) {
                for (int p=0; p<parts.size(); p++){
                    part=(MessagePart) parts.elementAt(p); 
                    // Only parts of type 0 are copied into the forward; the original's type 1
                    // attachments are not carried over.
                    if (part.getType()==0) {    
                        msgText=msgText+letter.getPart(p)+NEWLINE;
                    }
               }
            }        
            smtp.addData(msgText);
          }    
         }       
         if ((attach=(Hashtable) session.get(ATTACH))!=null) { 
            for (Enumeration k=attach.keys() ; k.hasMoreElements() ;)  {
                key=(String) k.nextElement();
                // The stored path supplies the file content, and the original name, cut to its
                // last path element, names the attachment.
                smtp.addAttachment((String)attach.get(key), shortName(key));
            }    
         }
        smtp.transmit(); 
        smtp.close();           
      } else {
        return false;  // the attachments stay for another try
      }
      // Success deletes the uploaded files, so the next message starts with none.
      clearAttachments(session);
      session.remove(ATTACH);
      return true;
   }
   
   /**
    * Draws one page of the letter list. total is the displayed count and decides whether
    * higher-numbered pages exist; max is this page's top letter number; letters max down to
    * max-PAGE+1 are listed, never below 1. Example with total 45 and PAGE 20: max 45 shows 45 to
    * 26 with Next to 25; max 25 shows 25 to 6 with Prev to 45 and Next to 5; max 5 shows 5 to 1
    * with only Prev.
    */
   private String showMainScreen(String  sessId, String  url, 
               int total, int max) {

      StringBuffer s=new StringBuffer("");      
      String font=getFont(cfg);   
      int step=Integer.parseInt((String)cfg.get(PAGE));
      String string;
           
      s.append("<html>\n");
      s.append("<head>\n");
      s.append("<title>"+cfg.get(TITLE)+"</title>\n");
      s.append("</head>\n");
      s.append("<body bgcolor=\""+cfg.get(BGCOLOR)+"\">\n");
      s.append(getStyle()+NEWLINE);
      s.append(getJavaScript(url, sessId, false)+NEWLINE);
      s.append(font+NEWLINE);
      
      if ((string=(String)cfg.get(HEAD))!=null) {
         s.append(getBanner(string));
      }
      
      s.append("<br>&nbsp;\n");
      s.append("<form name=\"mf\" method=\"post\" action=\""+url+"?"+
               ID+"="+sessId+"\">\n");    
      
      s.append("<table cols=5 width=\"100%\" border=0 cellspacing=0>\n");    
      s.append("<tr bgcolor=\""+cfg.get(BGCOMMAND)+"\">");
      s.append("<td nowrap>"+font+"Messages:"+total+"</font></td>");  
      s.append("<td nowrap>"+font+
          "<input type=\"button\" value=\"Refresh\" onClick=\"doIt('"+
          REFRESH+"');\"></font></td>"); 
      
      // The New button needs an outgoing relay; otherwise an empty cell keeps the five columns
      // aligned.
      if (!((cfg.get(RELAY)==null) || (cfg.get(PORT1)==null)))  {
         s.append("<td nowrap>"+font+
          "<input type=\"button\" value=\"New\" onClick=\"doIt('"+
          NEW+"');\"></font></td>");     
      } else {
         s.append("<td nowrap>"+font+"&nbsp;</font></td>"); 
      }
      
      s.append("<td nowrap>"+font+
          "<input type=\"button\" value=\"Delete selected\" onClick=\"doIt('"+
          DELETE+"');\"></font></td>");          
      s.append("<td nowrap align=right>"+font+
          "<input type=\"button\" value=\"Logout\" onClick=\"doIt('"+
          LOGOUT+"');\"></font></td>");    
      s.append("</tr>\n");               
      s.append("<tr><td nowrap colpsan=5>"+font+"&nbsp;</font></td>\n");            
      s.append("</table>\n");
      
      // An empty mailbox shows only the command bar.
      if (total>0) {
           s.append("<table cols=5 width=\"100%\" border=0>\n");
           int start;            
           if ((start=(max-step))<0) start=0;
           s.append(getLetters(sessId, url, font, max, start));            
           s.append("</table>\n");
           
           // The pager row appears only when some page lies above or below this one.
           if ( (max!=total) ||
                (start!=0) ) {
           s.append("<table width=\"100%\" border=\"0\"><tr>\n");      
           s.append("<tr><td>"+font+"&nbsp;</font></td></tr>\n");                   
           s.append("<td align=\"left\">"+font+"&copy; <a href=\"mailto:info@examplevendor.example\">ExampleVendor</a> 2000-2005 "+
              VERSION+"</font></td>");      
           s.append("<td align=\"right\">"+font);
           // Prev moves up one page to higher-numbered letters, and Next begins the following page
           // at start.
           if (max!=total) {   
                s.append("<a href=\""+url+"?"+
                  ACTION+"="+NEXTPAGE+"&"+
                  ID+"="+sessId+"&"+
                  NUM+"="+(max+step)+"\">Prev</a>");      
           }
           if (start!=0) {              
             s.append("&nbsp;&nbsp;<a href=\""+url+"?"+
                  ACTION+"="+NEXTPAGE+"&"+
                  ID+"="+sessId+"&"+
                  NUM+"="+start+"\">Next</a>");     
           }           
           s.append("</font></td></tr>\n");   
           s.append("</table>\n");
           }
           
       }
       
       s.append("<input type=\"hidden\" name=\""+ACTION+"\">\n");    
       s.append("</form>\n");

       s.append("</html>\n");
       return s.toString();
   }

   /**
    * Script for the attachment popup. forms[0] is the upload form and forms[1] the list form, in
    * the order attachScreen writes them. doClose copies up to MAX_ATTACHMENTS options, text and
    * value, by index into the ATTACH select of the opener's form mf and closes the popup, so the
    * compose page's form must keep the name mf.
    */
   private String getAttachJavaScript() {
   
      StringBuffer s=new StringBuffer("");
      
      s.append("<script language=\"JavaScript\">\n");  
      s.append("function doAdd()\n");
      s.append("{ if (document.forms[0].fname.value!='') { document.forms[0].submit(); }\n");
      s.append("}\n");
      s.append("function doDelete()\n");      
      s.append("{\n");
      s.append(" i=document.forms[1].ATTACH.options.selectedIndex;\n");      
      s.append(" if (i<0) { return false; }\n");            
      // Value 0 marks the placeholder option, which cannot be deleted.
      s.append(" if (document.forms[1].ATTACH.options[i].value=='0') { return false; }\n");
      s.append(" document.forms[1].submit();\n");            
      s.append("}\n");      
      s.append("function doClose()\n");      
      s.append("{\n");
      s.append(" var e;\n");      
      s.append(" i=opener.document.mf.ATTACH.options.length;\n");      
      s.append(" j=document.forms[1].ATTACH.options.length;\n"); 
      s.append(" if (j>"+MAX_ATTACHMENTS+") j="+MAX_ATTACHMENTS+";\n");            
      s.append(" for (i=0;i<j;i++)\n");      
      s.append(" { opener.document.mf.ATTACH.options[i].text=document.forms[1].ATTACH.options[i].text;\n");      
      s.append("   opener.document.mf.ATTACH.options[i].value=document.forms[1].ATTACH.options[i].value;\n");      
      s.append(" }\n");            
      s.append(" window.close(); \n");            
      s.append(" }\n");            
      s.append("</script>\n");
      return s.toString();
   }   
   
   /**
    * doIt requires the page's first form to contain a hidden a1 field, and every page that uses it
    * writes one. With add set, doAttach opens the attachment popup for this session in a window
    * named by a fresh getId value.
    */
   private String getJavaScript (String url, String id, boolean add) {
   
      StringBuffer s=new StringBuffer("");
      
      s.append("<script language=\"JavaScript\">\n");      
      s.append("function doIt(what)\n");
      s.append(" { document.forms[0]."+ACTION+".value=what;\n");
      s.append(" document.forms[0].submit(); }\n");
      if (add) {
          s.append("function doAttach()\n");
          s.append("{\n");
          s.append("window.open('"+url+"?"+ACTION+"="+ATTACH+"&"+ID+"="+id+"','"+
          getId()+"','"+
              "width=450,height=250,top=20,left=20,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes');\n");
          s.append("}\n");
      }
      s.append("</script>\n");            
      return s.toString();
   }      
    
   /**
    * Lists letters from max down to min+1, one row each, and skips numbers for which getLetter
    * returns null. The checkbox name _i is what deleteLetters parses, and every cell links to
    * READLETTER with NUM=i. It also refreshes TIME, so paging through the list keeps the session
    * alive.
    */
   private String getLetters(String sessId, String url, String font, int max, int min) {

      StringBuffer s=new StringBuffer("");
      Mbox box;
      Letter letter;
      Hashtable session;
      
      session=(Hashtable) sess.get(sessId); 
      if (session==null) return "";
      
      synchronized(session) {
        session.remove(TIME);
        session.put(TIME, new Long(System.currentTimeMillis()));            
        box=(Mbox) session.get(MBOX);        
      }
      
      for (int i=max; i>min; i--) {
          letter=box.getLetter(i); 
          if (letter!=null) {
              s.append("<tr>");
              s.append("<td nowrap valign=middle>"+font+
               "<input type=\"checkbox\" name=\"_"+i+"\"></td>");              
              s.append("<td nowrap>"+
                       font+
                       "<a href=\""+url+"?"+
                       ACTION+"="+READLETTER+"&"+
                       ID+"="+sessId+"&"+
                       NUM+"="+i+"\">"
                       +prepareString(formatString(letter.getFrom(), MAX_FROM), false)+
                       "</a></font></td>");  
              s.append("<td nowrap>"+
                       font+
                       "<a href=\""+url+"?"+
                       ACTION+"="+READLETTER+"&"+
                       ID+"="+sessId+"&"+
                       NUM+"="+i+"\">"
                       +prepareString(formatDate(letter.getDate()), false)+
                       "</a></font></td>");
                                                
              s.append("<td nowrap>"+
                       font+
                       "<a href=\""+url+"?"+
                       ACTION+"="+READLETTER+"&"+
                       ID+"="+sessId+"&"+
                       NUM+"="+i+"\">"+
                        prepareString(formatString(letter.getSubject(), MAX_SUBJECT), false)+"</a></font></td>");                                       
              s.append("<td nowrap>"+
                       font+
                       "<a href=\""+url+"?"+
                       ACTION+"="+READLETTER+"&"+
                       ID+"="+sessId+"&"+
                       NUM+"="+i+"\">"+
                       letter.getSize()+"K"+
                       "</a></font></td>");                                        
              s.append("</tr>\n");
          }
      } 

      return s.toString();
   }
       
   /**
    * Cuts the date at GMT and trims it: " 12:00:00 GMT" becomes "12:00:00". A date without GMT, or
    * one that starts with it, is returned whole.
    */
   private String formatDate(String s) {
      
      if (s==null) return "unknown";
      int len=s.indexOf("GMT");
      if (len<=0) return s;
      return s.substring(0, len).trim();
      
   }
   
    /* See if only a substring of s is needed
   */
   private String formatString(String s, int len) {
   
      // Example with len 20: a 25-character text becomes its first 20 characters plus "...", and a
      // 20-character text is returned unchanged.
      if (s==null) return "unknown";
      if (s.length()<=len) return s;     
      return s.substring(0, len)+"...";
   }   
   
   private String getStyle() {
       return "<style type=\"text/css\"> a {text-decoration : none} </style>" ;
   }      
       
   private String dummy() {
      
      return "<html>\n"+
             "<p>Not supported in the free version</p>\n"+
             "<p><a href=\"mailto:info@examplevendor.example\">info@examplevendor.example</a></p>\n"+
             "</html>\n";

   }
   
   public String getServletInfo() {
      return "A WebPopServlet servlet (c) ExampleVendor  mailto: info@examplevendor.example";
   }

   /**
    * Evicts sessions whose TIME is older than LIMIT and closes their mailboxes. At most 10 are
    * evicted per call, which bounds the work of one request; the rest wait for later calls. It
    * runs on every session-bound request and on each login.
    */
   private void clearSessions() {
      Enumeration e=sess.keys();      
      Hashtable session;
      String key;
      int stress=0;
      
      while ( (e.hasMoreElements()) && (stress<10) ) {
             key=(String)e.nextElement();           
             session=(Hashtable) sess.get(key);       
             // A session removed by another thread between keys() and this lookup is skipped.
             if (session==null) continue;
             synchronized(session) {               
                 Long timeLong=(Long)session.get(TIME);
                 long timeMillis=System.currentTimeMillis();             
                 // TIME is refreshed by refreshScreen, readScreen, getLetters and sendMail;
                 // composing and the attachment popup do not refresh it.
                 if (timeMillis-timeLong>LIMIT) {
                     stress++;
                     Mbox mbox=(Mbox)session.get(MBOX);
                     mbox.close();
                     sess.remove(key);
                 }
             }
      }
   }   
   
   /**
    * Returns the first problem as text, or an empty string when DIR and MAILHOST are both set;
    * doPost treats any non-empty result as fatal.
    */
   private String checkConfiguration(Hashtable config) {
   
      if (config.get(DIR)==null) return "Can not read work directory";
      if (config.get(MAILHOST)==null) return "Can not detect mailhost";
      return "";        
   }
   
   /**
    * Deletes everything below tmpDir, depth first, so each subfolder is emptied before its own
    * delete; tmpDir itself is kept. All failures, including a path that cannot be listed, are
    * swallowed.
    */
   private void clearDirectory(String tmpDir) {
      
      File f;
      String childs[];
      String curr;      
      
      try {
       if ((childs=lookupFile(tmpDir).list())==null) {
         return;
       }
       for (int i=0; i<childs.length; i++) {
         // The . and .. entries are skipped, so recursion never climbs back up or revisits the
         // same folder.
         if ((!(curr=childs[i]).equals(".")) && (!curr.equals(".."))) {
            f=new File (tmpDir, curr);
            if (f.isDirectory()) {
                clearDirectory(tmpDir+separator+curr);
            }             
            f.delete();
         }  
       }
      } catch (Exception e) {}
      return;    
   }
   
   /**
    * The id is the decimal millisecond count followed by HOW_LONG random digits from SecureRandom;
    * for example, a count of 1000 yields "1000" followed by 20 digits, 24 characters in all. These
    * ids name sessions, session folders, stored uploads and popup windows.
    */
   private String getId() {
     String result="";
     Random random;
     long millis;
     synchronized(SessionIdLock) {
        millis = System.currentTimeMillis();
        random = new SecureRandom();
        result=String.valueOf(millis);
        for (int i=1; i<=HOW_LONG; i++) { 
            result=result+random.nextInt(10);         
        }                
     }     
     return result;
   }   
   
   /**
    * Parses key=value lines into config, then validates the values and fills in defaults. A line
    * counts only if its first = is neither its first nor its last character and it does not start
    * with # or //. Example: " page = 25 " stores PAGE=25, while "DIR=" and "=x" are ignored. A
    * repeated key keeps its last value, and read errors are swallowed, leaving whatever was parsed
    * so far.
    */
   private void readTemplateFile(String fileName, Hashtable config) {
   
     String line;
     String key;
     BufferedReader in;
     int i;
     String s;
     
     try {
         in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));
         while ((line=in.readLine())!=null) {
           line=line.trim();
           if (line.length()>0) {
               if ( (((i=line.indexOf("="))>0) && (i<line.length()-1)) &&
                    (!((line.charAt(0)=='#') || (line.startsWith("//"))) )                ) {
                  key=line.substring(0, i).trim().toUpperCase();
                  line=line.substring(i+1).trim();
                  config.put(key, line);         
               }      
           }
         }
         in.close();     
         File file=lookupFile(fileName);
         config.put(EDITED, ""+file.lastModified());
     } catch (Exception e) {}  
     
     /* Some sanity checks */
     
     if ((s=(String)config.get(DIR))!=null) {
         // DIR must list as a directory; otherwise it is removed and checkConfiguration rejects
         // all requests.
         try {
             if (lookupFile(s).list()==null) {
              config.remove(DIR);     
             }
         } catch (Exception e) {
           config.remove(DIR);
         }
     }
     // Ports that are non-numeric or not positive are dropped, so the defaults below apply.
     if ((s=(String)config.get(PORT))!=null) {
         try {
             if (Integer.parseInt(s)<=0) {
              config.remove(PORT);     
             }
         } catch (Exception e) {
           config.remove(PORT);
         }
     }
     if ((s=(String)config.get(PORT1))!=null) {
         try {
             if (Integer.parseInt(s)<=0) {
               config.remove(PORT1);     
             }
         } catch (Exception e) {
           config.remove(PORT1);
         }
     }
     if ((s=(String)config.get(PAGE))==null) {    
      config.put(PAGE, DEFPAGE);     
     } else {
         // A negative or unparsable PAGE becomes 20, and 0 is kept as given.
         int l=-1;
         try {
           l=Integer.parseInt(s);
         } catch (Exception e) {}
         if (l<0) {
             config.remove(PAGE);
             config.put(PAGE, DEFPAGE);     
         }
     }    
     // An empty DOMAIN is treated as missing and replaced by localhost below.
     if (((s=(String)config.get(DOMAIN))!=null) &&
         (s.length()==0) ) {
              config.remove(DOMAIN);     
     }     
     // Defaults fill the port, display and encoding keys so later code can read them without null
     // checks; MAILHOST, RELAY, LOGIN, HEAD, FASE, SIZE and DIR get no default.
     if ((config.get(PORT))==null) {
              config.put(PORT, DEFPORT);     
     }
     if ((config.get(PORT1))==null) {
              config.put(PORT1, DEFPORT1);     
     }
     if ((config.get(DOMAIN))==null) {
              config.put(DOMAIN, DEFDOMAIN);     
     }    
     if ((config.get(TITLE))==null) {
              config.put(TITLE, DEFTITLE);     
     }        
     if ((config.get(BGCOLOR))==null) {
              config.put(BGCOLOR, DEFBGCOLOR);     
     }   
     if ((config.get(BGCOMMAND))==null) {
              config.put(BGCOMMAND, DEFBGCOMMAND);     
     }   
     if ((config.get(FGCOLOR))==null) {
              config.put(FGCOLOR, DEFFGCOLOR);     
     }  
     if ((config.get(ENCODING))==null) {
              config.put(ENCODING, DEFENCODING);     
     }          
     if ((config.get(ATTACH))==null) {
              config.put(ATTACH, DEFATTACH);     
     }          
     if ((config.get(HTML))==null) {
              config.put(HTML, DEFHTML);     
     }                  
     return;
   }      
   
   
   /**
    * Returns the text after the first occurrence of param, up to the next &, or an empty string
    * when the query is null or lacks param; nothing is URL-decoded. The match is a plain substring
    * search, which is why callers include the = in param. Example: query a1=a30&a2=77&a34=40 with
    * param a34= gives 40.
    */
   private String getFromQuery(String query, String param) {
   
      String sub;
      int indexparam;
      
      if (query==null) return "";
      if ((indexparam=query.indexOf(param))<0) return "";   
      sub=query.substring(indexparam+param.length());
      int endparam;
      if ((endparam=sub.indexOf("&"))<0) {
         return sub;
      } else {
         return sub.substring(0, endparam);   
      }
   }
      
   /**
    * Renames event-handler attributes and script tags in an HTML part, so those names no longer
    * appear as written. Each loop walks from and its case-folded twin upper in step, copying text
    * up to a match and then emitting the renamed tag. Example: <p>a<script>x</script> becomes
    * <p>a<zScript>x</script> after the first loop and <p>a<zScript>x</zScript> after the second.
    */
   private String prepareHTML(String from) {
   
      int i;
      String upper;
      StringBuffer s=new StringBuffer("");      
      
      // Event handler attributes are renamed as script tags are
      from=from.replaceAll("(?i)([\\s/\"'])(on[a-z]+\\s*=)", "$1z$2");
      // Only the tag name is upper-cased, so that upper keeps the length of from
      upper=from.replaceAll("(?i)script", "SCRIPT");
      while ((i=upper.indexOf("<SCRIPT"))>=0)  {
        if (i!=0) s.append(from.substring(0, i));  
        s.append("<zScript");
        // When the match reaches the end of the text, nothing is left to copy.
        if ((i+7)>=upper.length()) {
            upper="";
            from="";            
            break;
        } else {
            from=from.substring(i+7);        
            upper=upper.substring(i+7);        
        }
      }     
      s.append(from);
      from=s.toString();   
      s.setLength(0);
      // upper is rebuilt from the new text because the first loop inserted characters and lengths
      // no longer match.
      upper=from.replaceAll("(?i)script", "SCRIPT");
      
      while ((i=upper.indexOf("</SCRIPT>"))>=0)  {
        if (i!=0) s.append(from.substring(0, i));  
        s.append("</zScript>");
        if ((i+9)>=upper.length()) {
            upper="";
            from="";            
            break;
        } else {
            from=from.substring(i+9);        
            upper=upper.substring(i+9);        
        }
      }     
      s.append(from);    
      
      return s.toString();
      
   }
   /**
    * Escapes the five HTML-special characters and then rewrites line breaks. For display
    * (plainText false), each NEWLINE becomes <br> plus NEWLINE; for quoting (plainText true), each
    * non-empty line gets a leading > and empty lines stay bare. With NEWLINE as \n: "a\nb" becomes
    * "a<br>\nb" for display and ">a\n>b" for quoting, and "x<y" becomes "x&lt;y". Null or empty
    * input gives an empty string.
    */
   private String prepareString(String from, boolean plainText) {
   
      String s;
      int    i;   
      StringBuffer result;
      char   ch;
      
      result = new StringBuffer();           
      if (from==null) return "";
      if (from.length()==0) return "";
      
      for (i=0; i<from.length(); i++) {
         ch=from.charAt(i);
         if (ch=='>') result.append("&gt;");
         else
         if (ch=='<') result.append("&lt;");
         else         
         if (ch=='&') result.append("&amp;");
         else
         if (ch=='"') result.append("&quot;");
         else   
         if (ch=='\'') result.append("&apos;");         
         else {
           result.append(ch);     
         }
      }
      
      from=result.toString();   
      s="";
      while ((i=from.indexOf(NEWLINE))>=0) {
          if (i==0) {

            if (!plainText) s=s+"<br>";  
            s=s+NEWLINE;
            if (from.equals(NEWLINE)) {
               from="";
            } else {
               from=from.substring(NEWLINE.length());   
            }  
            continue;
          }
          if (plainText) s=s+">";
          s=s+from.substring(0, i);
          if (!plainText) s=s+"<br>";
          s=s+NEWLINE;  

          if ((i+NEWLINE.length())>=from.length()) {
             from="";
          } else {
             from=from.substring(i+NEWLINE.length()); 
          }  
      }
      
      if (plainText) s=s+">";
      return s+from;
   }    
   
   
   /**
    * Marks the response as a file download named fName, always with inline disposition; a
    * user-agent containing MSIE gets its own content type, and all other browsers get
    * application/octet-stream.
    */
   private void setBinaryHeader(String fName, HttpServletRequest req, HttpServletResponse res) {
   
      String agent=req.getHeader("user-agent");
      if ((agent!=null) && (agent.indexOf("MSIE")>=0)) {
         res.setContentType("application/x-muj-typ");         
         res.setHeader("Content-Disposition","inline;filename="+fName);
      } 
      else {         
         res.setContentType("application/octet-stream");
         res.setHeader("Content-Disposition","inline;filename="+fName);
      }
      
      return;
   
   }
   
   /**
    * Opens a font tag from FGCOLOR and the optional FASE and SIZE values; every caller closes it
    * with </font>.
    */
   private String getFont(Hashtable config) {
   
       String result;
       String s;
       
       result="<font color=\""+config.get(FGCOLOR)+"\"";
       if ((s=(String)config.get(FACE))!=null) {
           result+=" face=\""+s+"\"";
       }
       if ((s=(String)config.get(SIZE))!=null) {
           result+=" size=\""+s+"\"";
       }
       return result+">";
   }   
   
   /**
    * Turns the string back into bytes with headerEncoding, or with ISO-8859-1 when the request
    * names none, and reads those bytes again with encoding. Example: the two UTF-8 bytes of é,
    * decoded as ISO-8859-1, give two characters, which turn back into the same two bytes and read
    * as é under UTF-8. Any failure returns s unchanged.
    */
   private String decodeString(String s, String headerEncoding, String encoding) {

       String result;
       
       try {
          result = new String(s.getBytes(headerEncoding==null?DEFENCODING:headerEncoding), encoding);
       } catch (Exception e) { 
          result=s;
       }
       return result; 
   }
   
   /**
    * Copies the file verbatim, so it may contain HTML, and adds a <br>; a missing or unreadable
    * file yields an empty string.
    */
   private String getBanner(String fileName) {
       BufferedReader in;
       String s;
       StringBuffer res;
       res = new StringBuffer("");
       try {
         in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));          
         while ((s=in.readLine())!=null) {
           res.append(s);
           res.append(NEWLINE);
         }
         in.close(); 
         res.append("<br>\n");
       } catch (Exception e) {}  
       return res.toString();     
   }   
   
   /**
    * Keeps the text after the last /, or failing that after the last \, ignoring a separator at
    * position 0 or at the very end. Examples: C:\docs\a.txt gives a.txt, dir/a.txt gives a.txt,
    * and /a.txt stays /a.txt.
    */
   private String shortName(String s) {
      int slash;
      if ((slash=s.lastIndexOf("/"))<=0 || slash==s.length()-1) {
         if ((slash=s.lastIndexOf("\\"))<=0 || slash==s.length()-1) {
             return s;
         }
      } 
      return s.substring(slash+1);
   }  
   
   /**
    * Deletes each stored upload named in the session's ATTACH map, ignoring failures one file at a
    * time, and then drops the map.
    */
   private void clearAttachments(Hashtable session) {
   
     Hashtable attach=(Hashtable) session.get(ATTACH);
     String fName;

     if (attach==null) return;
     for (Enumeration e=attach.keys() ; e.hasMoreElements() ;)  {
         try {
           fName=(String) e.nextElement();
           File file=lookupFile((String)attach.get(fName)); 
           if (file!=null) file.delete();
         } catch (Exception ex) {}
     } 
     session.remove(ATTACH);
     return;
   }

   /** The function stores the file sent and returns 
    * origname and its position in the filesystem
    */
   private String[] uploadFile(HttpServletRequest request, String tmpDir) throws IOException {
    
       // Parses the multipart body by hand and keeps only the first file part. It skips to the
       // first header line containing filename=, takes the quoted name, skips the Content-Type and
       // blank lines, then copies body lines into a new file in tmpDir, named by getId, until a
       // line starts with the boundary. The line break just before the boundary is trimmed off.
       String    line;
       String    nextLine = null;
       int       i;
       FileOutputStream out;        
       String    currName;
       ServletInputStream in = request.getInputStream();  
       byte[]    bin1 = new byte[4096];
       byte[]    bin2 = new byte[4096];    
       int       len1Arr[] = new int[1];
       int       len2Arr[] = new int[1];            
       String    encoding=request.getCharacterEncoding(); 
       String    result[] = {"", ""};
       File      file;      
     
       String totype = request.getContentType();
     
       // totype becomes -- followed by the boundary, which is how each delimiter line starts.
       if ((i=totype.indexOf("boundary="))!=-1) {
           totype="--"+totype.substring(i+9);
       }

       while ((line=readLine(bin1, len1Arr, in, encoding))!=null) {
           if ((i=line.indexOf("filename="))<0) continue;                
           // Skips filename= and its opening quote, 10 characters, then cuts at the closing quote:
           // filename="a.txt" gives a.txt.
           line = line.substring(i+10);
           if ((i=line.indexOf("\""))>0) {
             line = line.substring(0, i);
           } 
           break;
       } 
     
       result[0]=line;
       currName = getId();
     
       // Consumes the part's Content-Type line and the blank line after it; when there is no
       // Content-Type, the one line read is taken as the blank line.
       if ((line=readLine(bin1, len1Arr, in, encoding)).indexOf("Content-Type")>=0) {
           line=readLine(bin1, len1Arr, in, encoding);        
       }     
     
       file=new File (tmpDir, currName);
       out = new FileOutputStream(file);
     
       // Lines are read in pairs so the last line before the boundary can be written without its line break
       while (((line=readLine(bin1, len1Arr, in, encoding))!=null) &&
              ((line.indexOf(totype)!=0) || (bin1[0]!='-'))) {
          if (nextLine!=null) {
               out.write(bin2, 0, len2Arr[0]);
               out.flush();
          }     
          nextLine=readLine(bin2, len2Arr, in, encoding);
          if ((nextLine==null) || ((nextLine.indexOf(totype)==0) && (bin2[0]=='-'))) {
               break;
          }
          out.write(bin1, 0, len1Arr[0]);
          out.flush();
       } 
       int howmuch;
       // howmuch times NEWLINE.length() is 2 for either platform separator, the CR LF that ends
       // the last body line. Example: a last line "abc\r\n" of 5 bytes is written as its first 3.
       if (NEWLINE.length()==1) howmuch=2; else howmuch=1;
       // Whichever buffer holds the last unwritten body line is written here; the other one holds
       // the boundary, starts with -, and is skipped.
       if ((nextLine!=null) && (bin2[0]!='-') && (len2Arr[0]>NEWLINE.length()*howmuch))
           out.write(bin2, 0, len2Arr[0]-NEWLINE.length()*howmuch);            
       if ((line!=null) && (bin1[0]!='-') && (len1Arr[0]>NEWLINE.length()*howmuch))
           out.write(bin1, 0, len1Arr[0]-NEWLINE.length()*howmuch);            
       out.close();

       // The stored path uses the same tmpDir and separator, so clearAttachments can find and
       // delete the file later.
       result[1]=tmpDir+separator+currName;
       return result;
   }   
   
   /**
    * Reads one line, or at most buf.length bytes when the line is longer, into buf, and reports
    * the byte count through len[0] so callers can write the raw bytes; the decoded string is used
    * only for matching. Returns null at end of stream and on any read or decoding error.
    */
   private String readLine(byte[] buf, int[] len, ServletInputStream in, String encoding) {
      try {
        len[0] = in.readLine(buf, 0, buf.length); 
        if (len[0]==-1) return null;
      } catch (IOException ex) {
        return null;
      }

      try {
        if (encoding==null) 
            return new String(buf, 0, len[0]);
        else {
            return new String(buf, 0, len[0], encoding);
        }
      } catch (Exception e) {
        return null;
      }
 
   }   
   
  /**
   * Absolute paths are used as given; relative ones are resolved from the web application's root
   * directory as reported by the servlet context.
   */
  private File lookupFile(String filename) {

     File f=new File(filename); 

     if (f.isAbsolute()) {
         return f;
     }
     return new File(context.getRealPath("/"), filename);
      
   }      
}
