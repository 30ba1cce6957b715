/*
 * Builds and sends one letter over SMTP. open connects; the setters and add methods collect
 * sender, recipients, headers, body lines and attachment paths; transmit runs the whole dialogue;
 * close quits. The message is built in memory, as plain text or as multipart/mixed with base64
 * attachments, and written in one piece after DATA.
 */
package com.lanbetra.webpop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.Vector;

/* Sends one letter through an SMTP relay: its text, the headers
   added and the files attached
*/
public class smtpMail {

   private Socket socket;
   private BufferedReader in;
   private OutputStream out;
   private String domain;
   private String from;
   private String to;
   /**
    * Kept apart from the headers so that its addresses also get RCPT commands; only the last Cc
    * header added counts.
    */
   private String cc="";
   private StringBuffer headers=new StringBuffer("");
   private StringBuffer data=new StringBuffer("");
   private Vector attachments=new Vector();

   /* Connects, 1 on success
   */
   public int open(String host, int port) {
      try {
         socket=new Socket(host, port);
         in=new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
         out=socket.getOutputStream();
         if (answer(null)==220) return 1;
      } catch (Exception e) {}
      close();
      return 0;
   }

   public void setDomain(String domain) {
      this.domain=domain;
   }

   public void setFrom(String from) {
      this.from=from;
   }

   /* One or more recipients separated by commas
   */
   public void setTo(String to) {
      this.to=to;
   }

   public void addHeader(String name, String value) {
      headers.append(name+": "+value+"\r\n");
      if (name.equalsIgnoreCase("Cc")) cc=value;
   }

   /* Appends text to the body, ending on a line of its own
   */
   public void addData(String s) {
      data.append(s+"\r\n");
   }

   public void addAttachment(String path, String name) {
      attachments.addElement(new String[] {path, name});
   }

   public void transmit() {

      String boundary="=_"+System.currentTimeMillis();
      String text="Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"+data;
      StringBuffer s=new StringBuffer("From: "+from+"\r\nTo: "+to+"\r\nDate: "+
            DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())+"\r\n"+
            headers+"MIME-Version: 1.0\r\n");
      String a[];

      try {
         answer("HELO "+domain);
         answer("MAIL FROM:<"+address(from)+">");
         // Recipients come from To and Cc together, and a blank token gives an empty address that
         // is skipped; only the DATA reply decides whether sending goes on, and it must be 354.
         for (StringTokenizer t=new StringTokenizer(to+","+cc, ","); t.hasMoreTokens(); ) {
            String rcpt=address(t.nextToken());
            if (rcpt.length()>0) answer("RCPT TO:<"+rcpt+">");
         }
         if (answer("DATA")!=354) return;

         if (attachments.size()==0) {
            s.append(text);
         } else {
            s.append("Content-Type: multipart/mixed; boundary=\""+boundary+"\"\r\n\r\n");
            s.append("--"+boundary+"\r\n"+text);
            for (int i=0; i<attachments.size(); i++) {
               a=(String[]) attachments.elementAt(i);
               // Each file is read whole when transmit runs, and its given name is used both as
               // the type's name and as the disposition's filename.
               s.append("--"+boundary+"\r\nContent-Type: application/octet-stream; name=\""+a[1]+
                     "\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\""+a[1]+
                     "\"\r\n\r\n"+Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Paths.get(a[0])))+"\r\n");
            }
            s.append("--"+boundary+"--\r\n");
         }
         // CRLF line ends, and a dot doubled at the start of a line
         write(s.toString().replaceAll("\r?\n", "\r\n").replace("\r\n.", "\r\n.."));
         // The text already ends with CRLF, so this dot sits on a line of its own and ends the
         // data.
         answer(".");
      } catch (Exception e) {}
   }

   public void close() {
      try {
         answer("QUIT");
      } catch (Exception e) {}
      try {
         socket.close();
      } catch (Exception e) {}
   }

   /* The address of "Name <address>"
   */
   private String address(String s) {
      int i, j;
      // "Name <box>" gives box; text with no > after the < is only trimmed.
      if (((i=s.indexOf('<'))>=0) && ((j=s.indexOf('>', i))>i)) return s.substring(i+1, j);
      return s.trim();
   }

   private void write(String s) throws IOException {
      // UTF-8 matches the charset declared for the text part.
      out.write(s.getBytes(StandardCharsets.UTF_8));
      out.flush();
   }

   /* Sends a command, then reads the reply and gives its code
   */
   private int answer(String command) throws IOException {
      String line;
      if (command!=null) write(command+"\r\n");
      while (((line=in.readLine())!=null) && (line.length()>3) && (line.charAt(3)=='-'));
      return Integer.parseInt(line.substring(0, 3));
   }
}
