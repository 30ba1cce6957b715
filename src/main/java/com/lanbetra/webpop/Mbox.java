/*
 * Speaks POP3 over a plain socket for one mailbox. Set user, password, host, port and directory,
 * call open, then size, getLetter and delete, and close last. Each command is one CRLF-ended line,
 * answered by a status line read byte by byte; getLetter copies a letter's lines into a file named
 * by its number and hands that file to Letter.
 */
package com.lanbetra.webpop;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/* A POP3 mailbox: the connection of one user, kept in the user's
   session. The letters read are stored as files in its directory.
*/
public class Mbox {

   private String user;
   private String pass;
   private String host;
   private int port;
   private String dir;
   private Socket socket;
   private InputStream in;
   private OutputStream out;

   public void setUser(String user) {
      this.user=user;
   }

   public void setPass(String pass) {
      this.pass=pass;
   }

   public void setHost(String host) {
      this.host=host;
   }

   public void setPort(int port) {
      this.port=port;
   }

   public void setDir(String dir) {
      this.dir=dir;
   }

   public String getDir() {
      return dir;
   }

   /* Connects and logs in, true on success
   */
   public boolean open() {
      try {
         socket=new Socket(host, port);
         in=new BufferedInputStream(socket.getInputStream());
         out=socket.getOutputStream();
         // The greeting, USER and PASS must each answer +OK; any other reply or an I/O error
         // closes the connection and gives false.
         if (answer(null).startsWith("+OK") &&
             answer("USER "+user).startsWith("+OK") &&
             answer("PASS "+pass).startsWith("+OK")) {
            return true;
         }
      } catch (Exception e) {}
      close();
      return false;
   }

   /* Number of letters, negative when it can not be read
   */
   public int size() {
      String s;
      try {
         if ((s=answer("STAT")).startsWith("+OK")) {
            // A reply "+OK 3 1200" gives 3, its second word.
            return Integer.parseInt(s.split(" ")[1]);
         }
      } catch (Exception e) {}
      return -1;
   }

   /* Stores letter n in the directory and reads it, null when it fails
   */
   public Letter getLetter(int n) {
      String line;
      // A letter with the same number overwrites the file stored before.
      File file=new File(dir, String.valueOf(n));
      try {
         if (!answer("RETR "+n).startsWith("+OK")) return null;
         OutputStream f=new FileOutputStream(file);
         // The reply ends at a line holding only a dot; a leading dot the server doubled on other
         // lines is removed, and each line is written back with CRLF.
         while (!(line=readLine()).equals(".")) {
            if (line.startsWith(".")) line=line.substring(1);
            f.write((line+"\r\n").getBytes(StandardCharsets.ISO_8859_1));
         }
         f.close();
         return new Letter(file, n);
      } catch (Exception e) {
         return null;
      }
   }

   public void delete(int n) {
      try {
         answer("DELE "+n);
      } catch (Exception e) {}
   }

   public void delete(Letter letter) {
      delete(letter.number);
   }

   /* Quits, so that the deletions take effect
   */
   public void close() {
      // Repeated calls, or a call after a failed open, return at once on the null socket.
      if (socket==null) return;
      try {
         answer("QUIT");
      } catch (Exception e) {}
      try {
         socket.close();
      } catch (Exception e) {}
      socket=null;
   }

   private String answer(String command) throws IOException {
      if (command!=null) {
         out.write((command+"\r\n").getBytes(StandardCharsets.ISO_8859_1));
         out.flush();
      }
      return readLine();
   }

   private String readLine() throws IOException {
      StringBuffer s=new StringBuffer("");
      int ch;
      // Each byte becomes one char and carriage returns are dropped; the end of the stream before
      // a newline throws.
      while ((ch=in.read())!='\n') {
         if (ch<0) throw new IOException("Connection closed");
         if (ch!='\r') s.append((char) ch);
      }
      return s.toString();
   }
}
