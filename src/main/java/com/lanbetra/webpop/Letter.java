/*
 * Reads one stored letter file whole as ISO-8859-1, so each character stands for one byte and
 * string offsets equal file offsets. It splits the text into upper-cased headers and a flat,
 * ordered list of MessagePart ranges. Nested multiparts are walked recursively, but only leaf
 * parts are kept, each holding where its still-encoded body lies. getPart reads the file again and
 * decodes one range when asked, while openFile, readLine and the offset accessors give a caller a
 * line cursor over the same text; readLine returns null until openFile has run.
 */
package com.lanbetra.webpop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* One letter stored by Mbox as a file: its headers, its parts, and
   the file read line by line for the download of an attachment
*/
public class Letter {

   private static final String NEWLINE = System.getProperty("line.separator");

   private File file;
   private Hashtable headers;
   private Vector parts;
   private String text;        // the file, while it is open
   private long offset;
   int number;                 // number of the letter in the mailbox

   Letter(File file, int number) throws IOException {
      String s;
      this.file=file;
      this.number=number;
      headers=new Hashtable();
      parts=new Vector();
      // Parsing fills both tables before the constructor returns; only the top-level headers land
      // in headers, since nested parts get tables of their own.
      parse(s=read(), 0, s.length(), headers);
   }

   public String getFrom() {
      return (String) headers.get("FROM");
   }

   public String getSubject() {
      return (String) headers.get("SUBJECT");
   }

   public String getDate() {
      return (String) headers.get("DATE");
   }

   /* Size in K
   */
   public int getSize() {
      // One is always added, so 500 bytes gives 0+1 = 1 and exactly 1024 bytes gives 2.
      return (int) (file.length()/1024+1);
   }

   public Vector getParts() {
      return parts;
   }

   /* The text of part i, decoded, its lines joined with NEWLINE
   */
   public String getPart(int i) {

      MessagePart part=(MessagePart) parts.elementAt(i);
      String encoding=(part.encoding==null) ? "" : part.encoding.toLowerCase();
      String s;
      byte b[];

      try {
         // Offsets that do not fit the text just read give an empty string instead of an
         // exception.
         s=read().substring((int) part.getFirst(), (int) part.getLast()+1);
      } catch (Exception e) {
         return "";
      }
      if (encoding.equals("base64")) {
         b=Base64.getMimeDecoder().decode(s);
      } else if (encoding.equals("quoted-printable")) {
         b=decodeQuoted(s);
      } else {
         // Unencoded text turns back into its original bytes, since read decoded them as
         // ISO-8859-1.
         b=s.getBytes(StandardCharsets.ISO_8859_1);
      }
      try {
         // A missing or unsupported charset name makes this constructor throw, and the bytes fall
         // back to ISO-8859-1.
         s=new String(b, part.charset);
      } catch (Exception e) {
         s=new String(b, StandardCharsets.ISO_8859_1);
      }
      return s.replaceAll("\r?\n", NEWLINE);
   }

   public void openFile() throws IOException {
      text=read();
      offset=0;
   }

   public void closeFile() {
      text=null;
   }

   public long getFileOffset() {
      return offset;
   }

   public void setFileOffset(long offset) {
      this.offset=offset;
   }

   /* The next line of the open file with its line end, null at the end
   */
   public String readLine() {
      int i;
      // With text "ab\ncd" the first call gives "ab\n" and offset 3, the second finds no newline
      // and gives the rest, "cd", and the third gives null at offset 5.
      if ((text==null) || (offset>=text.length())) return null;
      if ((i=text.indexOf('\n', (int) offset))<0) i=text.length()-1;
      String line=text.substring((int) offset, i+1);
      offset=i+1;
      return line;
   }

   /* One line of base64 decoded to byte values 0..255
   */
   public int[] readMime(String line) {
      byte b[]=Base64.getMimeDecoder().decode(line);
      int data[]=new int[b.length];
      for (int i=0; i<b.length; i++) data[i]=b[i] & 0xFF;
      return data;
   }

   private String read() throws IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
   }

   /* Reads the headers of the entity between start and end into h, then
      its body: a part, or for a multipart one each of its parts
   */
   private void parse(String s, int start, int end, Hashtable h) {

      String line;
      String name=null;
      String type;
      String boundary;
      int i=start, j, from=-1;

      // The first empty line ends the headers and leaves i at the start of the body; without one,
      // every line is a header and the body is empty.
      while (i<end) {
         line=s.substring(i, j=next(s, i, end)).replaceAll("[\r\n]+$", "");
         i=j;
         if (line.length()==0) break;
         // A folded line joins the last header with one space; a repeated header name replaces the
         // earlier value, and a line with no colon after its first character is ignored.
         if (Character.isWhitespace(line.charAt(0))) {
            if (name!=null) h.put(name, h.get(name)+" "+line.trim());
         } else if ((j=line.indexOf(':'))>0) {
            name=line.substring(0, j).trim().toUpperCase();
            h.put(name, line.substring(j+1).trim());
         }
      }

      type=(String) h.get("CONTENT-TYPE");
      // Anything that is not multipart with a boundary becomes one part running from i to end-1,
      // named by the Content-Disposition filename, or else by the Content-Type name.
      if (((boundary=param(type, "boundary"))==null) || (!type.toLowerCase().startsWith("multipart/"))) {
         if ((name=param((String) h.get("CONTENT-DISPOSITION"), "filename"))==null) {
            name=param(type, "name");
         }
         parts.addElement(new MessagePart(name, i, end-1,
                  (String) h.get("CONTENT-TRANSFER-ENCODING"), param(type, "charset")));
         return;
      }
      boundary="--"+boundary;
      // Text before the first boundary is skipped because from is still -1; the closing boundary
      // also matches the plain prefix, so it ends the last part and then stops the loop.
      for (; i<end; i=j) {
         j=next(s, i, end);
         if (s.startsWith(boundary, i)) {
            // The line end before a boundary belongs to the boundary
            if (from>=0) parse(s, from, Math.max(from, s.startsWith("\r\n", i-2) ? i-2 : i-1), new Hashtable());
            if (s.startsWith(boundary+"--", i)) break;
            from=j;
         }
      }
   }

   /* Where the line that starts at i ends, its line end included
   */
   private int next(String s, int i, int end) {
      int j=s.indexOf('\n', i);
      return ((j<0) || (j>=end)) ? end : j+1;
   }

   /* A parameter of a header value, as boundary in Content-Type
   */
   private String param(String value, String name) {
      Matcher m;
      if (value==null) return null;
      // Requiring a semicolon or whitespace before the name keeps "name" from matching inside
      // "filename"; the value stops at a quote or semicolon, so boundary="XX" gives XX.
      if (!(m=Pattern.compile("(?i)[;\\s]"+name+"\\s*=\\s*\"?([^\";]*)").matcher(value)).find()) return null;
      return m.group(1).trim();
   }

   private byte[] decodeQuoted(String s) {
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      int ch;
      // Soft line breaks are removed first, so "so=\r\nft" becomes "soft".
      s=s.replaceAll("=[ \t]*\r?\n", "");
      for (int i=0; i<s.length(); i++) {
         ch=s.charAt(i);
         // "=E9" becomes byte 0xE9; an = without two hex digits after it is written as it is, and
         // every other character is written as its low byte.
         if ((ch=='=') && (i+3<=s.length())) {
            try {
               ch=Integer.parseInt(s.substring(i+1, i+3), 16);
               i+=2;
            } catch (Exception e) {}
         }
         out.write(ch);
      }
      return out.toByteArray();
   }
}
