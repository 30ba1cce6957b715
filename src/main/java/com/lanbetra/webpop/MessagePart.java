/*
 * Records where a stored letter's part lies and how it is encoded, as Letter fills them in while
 * parsing; Letter reads encoding and charset directly through package access.
 */
package com.lanbetra.webpop;

/* One part of a stored letter: where its encoded body lies in the
   letter's file and how it is encoded
*/
public class MessagePart {

   private String fileName;
   /**
    * first and last are inclusive offsets into the letter's text, so last is first-1 for an empty
    * body.
    */
   private long first;
   private long last;
   String encoding;
   String charset;

   MessagePart(String fileName, long first, long last, String encoding, String charset) {
      this.fileName=fileName;
      this.first=first;
      this.last=last;
      this.encoding=encoding;
      this.charset=charset;
   }

   /* 1 for an attachment (a part with a file name), 0 for text
   */
   public int getType() {
      return (fileName==null) ? 0 : 1;
   }

   public String getFileName() {
      return fileName;
   }

   /* Offsets of the first and the last byte of the encoded body
   */
   public long getFirst() {
      return first;
   }

   public long getLast() {
      return last;
   }
}
